/*
 * Decides whether this index fieldset depends on a data source by checking both its index and
 * related index path expressions. The page-only constructor generates an id, sets type index and
 * leaves both expressions null; the metadata constructor reads them from attributes. Both end with
 * setPageElementKey, after the id or metadata fields are set.
 */
package com.quatator.pagebuilder;

import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.RandomGUID;

import org.jdom2.Element;

/**
 * A page element holding an index and a related index, both given as element path expressions.
 * 
 */
public class IndexPageElement extends BasePageElement {

  private final String relatedIndex;
  private final String index;

  public IndexPageElement(Page owningPage) {
    super(owningPage);
    id = RandomGUID.generateGUID(1);
    type = "index";
    templateName = "INDEX_FIELDSET";
    relatedIndex = null;
    index = null;
    setPageElementKey();
  }

  public IndexPageElement(final Element pageElementMetaData, Page owningPage) {
    super(pageElementMetaData, owningPage);
    relatedIndex = pageElementMetaData.getAttributeValue("relatedIndex");
    templateName = "INDEX_FIELDSET";
    index = pageElementMetaData.getAttributeValue("index");
    setPageElementKey();
  }

  public String getRelatedIndex() {
    return relatedIndex;
  }

  public String getIndex() {
    return index;
  }

  public boolean dependsOn(final String dataSource) {
    return isDependentOn(dataSource, getRelatedIndex()) || isDependentOn(dataSource, getIndex());
  }

  private boolean isDependentOn(final String dataSource, String value) {
    if (value == null) {
      return false;
    }
    final ElementPathExpression xPath = new ElementPathExpression(value);

    // Substring match against both the predicate-free hierarchy and the full expression, so a
    // source name found in either form counts; a null expression never matches.
    return (xPath.getExpressionWithOnlyElementHierarchy().contains(dataSource))
        || (xPath.getExpressionWithAllPredicates().contains(dataSource));

  }
}
