package com.quatator.preconditions;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.visitor.EmptyAggregateRemover;
import com.quatator.fieldvalidation.validators.BaseValidator;

import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Removes empty aggregates from a XML document. This is an internal helper class.
 * <p>
 * Unlike the EmptyAggregateRemover, this version first checks to see if the aggregate has text. If not, then it performs a check on the attributes to see if there is
 * data that is implicitly meaningful. If an aggregate is considered legitimate due to having attributes with content, it is added into the set of non-empty
 * aggregates and thus kept.
 *
 */
final class PreserveAttributesEmptyAggregateRemover extends EmptyAggregateRemover {

    /**
     * Constructs a {@code PreserveAttributesEmptyAggregateRemover} instance.
     */
    public PreserveAttributesEmptyAggregateRemover() {
        super(1);
    }

    /**
     * False for an element without attributes. True at the first attribute whose value
     * BaseValidator.checkIsEmpty does not consider empty.
     */
    private boolean hasLegitimateAttributeData(Element element) {

        List<Attribute> attributes = element.getAttributes();
        for (Attribute attr : attributes) {
            // does attr have some content?
            String value = attr.getValue();
            if (!BaseValidator.checkIsEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean visit(APDataCollection acord, Element element, String path, APDOMMetaInfo fieldInfo) {
        // Text is trimmed, so whitespace-only text counts as empty. The element is kept if it has
        // text or at least one attribute value that is not empty.
        if (element.getTextTrim().length() > 0) {
            // Text lives here.
            nonEmptyAggregatesSet.add(element);
        } else if (hasLegitimateAttributeData(element)) {
            nonEmptyAggregatesSet.add(element);
        }
        // Returns true for every element, whether or not it was kept.
        return true;
    }
}
