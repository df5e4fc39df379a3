package com.quatator.pdf.core;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.resource.ResourceException;
import com.quatator.webshared.IWebsharedConstants;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * A PageLayout lays out its fields by size, position, string value, and type, etcetera.
 * It is the definition for how fields will get placed within the page. Some fields
 * are used for presentation or for code, and some hold data from the application.
 */
public class PageLayout {

    /**
     * CLASS_NAME.
     */
    private static final String CLASS_NAME = PageLayout.class.getName();
    
    /**
     * fieldsOnPage.
     */
    private final Map<String, FieldDefinition> fieldsOnPage;
    /**
     * pageNum.
     */
    private final String pageNum; // basically also identifies this page instance.
    /**
     * pageId.
     */
    private final String pageId; // template that this page uses.
    
    /**
     * unitOfMeasure.
     */
    private UnitOfMeasure unitOfMeasure = UnitOfMeasure.INCHES;
    /**
     * origin.
     */
    private Origin origin = Origin.TOP_LEFT;
    /**
     * pageHeight.
     */
    private float pageHeight = 11;
    /**
     * transformationMatrixScale.
     */
    private float transformationMatrixScale = 1;
    
    
    /**
     * Constructor.
     *
     * @param pageElement a page child element.
     * @throws ResourceException
     *             as an error condition.
     */
    PageLayout(Element pageElement) throws ResourceException {
        pageNum = pageElement.getAttributeValue("pageNum");
        pageId = pageElement.getAttributeValue("pageId");

        
        // A missing or empty attribute keeps the default of 11. A value that does not parse as a
        // float also leaves the default in place.
        String height = pageElement.getAttributeValue("pageHeight");
        if (!BaseValidator.checkIsEmpty(height)) {
            try {
                this.pageHeight = Float.parseFloat(height);
            } catch (NumberFormatException e) {
            }
        }
        
        // Same rule as pageHeight: the default scale of 1 stays unless a parseable value is given.
        String scaleFactor = pageElement.getAttributeValue("scaleFactor");
        if (!BaseValidator.checkIsEmpty(scaleFactor)) {
            try {
                this.transformationMatrixScale = Float.parseFloat(scaleFactor);
            } catch (NumberFormatException e) {
            }
        }
        
        // Unit and origin are inherited from the nearest ancestor that declares them, so a page
        // may leave them to its enclosing element.
        setUnitOfMeasure(pageElement);
        setOrigin(pageElement);

        List<Element> fieldElements = pageElement.getChildren();
        int size = fieldElements.size();
        // LinkedHashMap keeps fields in XML order, and getFieldDefinitions and toString iterate in
        // that order. A duplicate name replaces the earlier definition but keeps the earlier
        // position.
        fieldsOnPage = new LinkedHashMap<String, FieldDefinition>(5 * size);
        try {
            for (Element fieldElement : fieldElements) {
                // Height, scale, unit and origin are all assigned above, before this loop. They
                // are therefore already in place when each FieldDefinition is handed this page.
                FieldDefinition fieldDefinition = new FieldDefinition(this, fieldElement);
                fieldsOnPage.put(fieldDefinition.getName(), fieldDefinition);
            }
        } catch (ResourceException apex) {
            // The page number is added so a bad entry can be traced to its page.
            throw new ResourceException(CLASS_NAME + ": bad field entry in page " + pageNum, apex);
        }
    } // ctor

    /**
     * setUnitOfMeasure.
     *
     * @param element
     */
    private void setUnitOfMeasure(Element element) {
        // Walks up the parent chain until some element carries the attribute.
        String unitOfMeasureAttrValue = element.getAttributeValue("unitOfMeasure");
        if (BaseValidator.checkIsEmpty(unitOfMeasureAttrValue)) {
           Element elm = element.getParentElement();
           if (elm != null) {
              setUnitOfMeasure(elm);
              return;
           }
        } 
        // Reached either with this element's own value, or with the root's empty value when no
        // element in the chain declares one.
        this.unitOfMeasure = UnitOfMeasure.acquire(unitOfMeasureAttrValue);
    }
    
    /**
     * setOrigin.
     *
     * @param element
     */
    private void setOrigin(Element element) {
        String originAttrValue = element.getAttributeValue("origin");
        if (BaseValidator.checkIsEmpty(originAttrValue)) {
           Element elm = element.getParentElement();
           if (elm != null) {
              setOrigin(elm);
              return;
           }
        } 
        this.origin = Origin.acquire(originAttrValue);
    }

    /**
     * Gets a specific field definition. Fast. Intended for field-
     * specific processing while processing the application data.
     *
     * @param fieldName
     * @return FieldDefinition
     */
    public FieldDefinition getFieldDefinition(String fieldName) {
        // Unlike a plain map lookup, an unknown name never yields null; it throws an unchecked
        // exception.
        FieldDefinition fieldDef = fieldsOnPage.get(fieldName);
        if (fieldDef == null) { // this means there is something missing in the mapping file, or incorrect coding. we must exit.
            throw new IllegalArgumentException(CLASS_NAME + ": no such field definition: " + fieldName);
        }
        return fieldDef;
    }

    /**
     * Typically, gets all the fields for iteratively and serially placing into PDF.
     *
     * @return Iterator
     */
    public Iterator<FieldDefinition> getFieldDefinitions() {
        // The iterator runs over the map's live values, so removing through it drops the field
        // from this page.
        Collection<FieldDefinition> values = fieldsOnPage.values();
        return values.iterator();
    }

    /**
     * Tells you the page number.
     *
     * @return String
     */
    public String getPageNum() {
        return pageNum;
    }

    /**
     * toString.
     *
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder stateAsString= new StringBuilder();
        Map.Entry<String, FieldDefinition> entry;
        FieldDefinition fieldDef;
        for (Iterator<Map.Entry<String, FieldDefinition>> fields = fieldsOnPage.entrySet().iterator(); fields.hasNext();) {
            entry = fields.next();
            fieldDef = entry.getValue();
            stateAsString.append(fieldDef);
            stateAsString.append(IWebsharedConstants.LINE_BREAK);
        }
        return stateAsString.toString();
    }
    
    /**
     * getUnitOfMeasure.
     * @return the unitOfMeasure
     */
    public UnitOfMeasure getUnitOfMeasure() {
        return unitOfMeasure;
    }
    
    
    /**
     * getOrigin.
     * @return the origin
     */
    public Origin getOrigin() {
        return origin;
    }
    
    
    /**
     * getPageId.
     * @return the pageId
     */
    public String getPageId() {
        return pageId;
    }
    
    /**
     * setPageHeight.
     * @param pageHeight1 sets the pageHeight
     */
    public void setPageHeight(float pageHeight1) {
        pageHeight = pageHeight1;
    }
    
    /**
     * getPageHeight.
     * @return the pageHeight
     */
    public float getPageHeight() {
        return pageHeight;
    }
    
    /**
     * setTransformationMatrixScale.
     * @param transformationMatrixScale1 sets the transformationMatrixScale
     */
    public void setTransformationMatrixScale(float transformationMatrixScale1) {
        transformationMatrixScale = transformationMatrixScale1;
    }
    
    /**
     * getTransformationMatrixScale.
     * @return the transformationMatrixScale
     */
    public float getTransformationMatrixScale() {
        return transformationMatrixScale;
    }
}
