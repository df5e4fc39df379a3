package com.quatator.turnstile;

import com.quatator.api.snippet.pojo.Coordinate;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.html.elements.BaseElement;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents the snippet data retrieved from the Turnstile OCR. This POJO is used to parse the incoming snippet data from Turnstile
 *
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class SnippetData implements Serializable {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 9091425309595885881L;

    // Id for the snippet
    private String snippetId;

    // Field id for the associated external system field
    private String fieldIdRef;

    // Coordinates for the bounding box representation
    private Coordinate[] coordinates;

    // The confidence score
    private String confScore;

    // The associated file name in the snippet xml
    private String fileName;

    // The associated page number
    private String pageNumber;

    // The field this snippet is linked to
    private transient BaseElement referringField;

    public SnippetData() {

    }

    /**
     * Contructor
     * @param snippetData
     * @param snippetId
     */
    public SnippetData(APDataCollection snippetData, String snippetId) {

        ElementPathExpression exp = new ElementPathExpression("snippet[@id='" + snippetId +"']");

        int[] idArray = snippetData.normalizeXPathExpressionToIdArray(exp, null);

        this.confScore = snippetData.getFieldValue(ISnippetConstants.SNIPPET_CONF_SCORE, idArray, "");

        this.snippetId = snippetId;

        this.fileName = snippetData.getFieldValue(ISnippetConstants.SNIPPET_FILENAME, idArray, "");

        this.pageNumber = snippetData.getFieldValue(ISnippetConstants.SNIPPET_PAGENUM, idArray, "0");

        String cords = snippetData.getFieldValue(ISnippetConstants.SNIPPET_COORDS, idArray, null);

        if (coordinates == null) {
            coordinates = new Coordinate[1];
        }

        Coordinate cord = new Coordinate(cords);

        // This snippet does not have a confidence score. So lets scale the coordinate
        if (confScore == null || confScore.isEmpty()) {
            cord.scaleCoordinate();
        }

        coordinates[0] = cord;
    }

    /**
     * @return the snippetId
     */
    @XmlAttribute(name = "snippetId")
    @JsonProperty(value = "snippetId")
    public String getSnippetId() {
        return snippetId;
    }

    /**
     * @param snippetId the snippetId to set
     */
    public void setSnippetId(String snippetId) {
        this.snippetId = snippetId;
    }

    /**
     * @return the confScore
     */
    @XmlAttribute(name = "confScore")
    @JsonProperty(value = "confScore")
    public String getConfScore() {
        return confScore;
    }

    /**
     * @param confScore the confScore to set
     */
    public void setConfScore(String confScore) {
        this.confScore = confScore;
    }

    /**
     * @return the fieldIdRef
     */
    public String getFieldIdRef() {
        return fieldIdRef;
    }

    /**
     * @param fieldIdRef the fieldIdRef to set
     */
    public void setFieldIdRef(String fieldIdRef) {
        this.fieldIdRef = fieldIdRef;
    }

    /**
     * @return the coordinates
     */
    @JsonIgnore
    public Coordinate[] getCoordinates() {
        return coordinates;
    }

    /**
     * @param coordinates the coordinates to set
     */
    public void setCoordinates(Coordinate[] coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * @return the fileName
     */
    @XmlAttribute(name = "fileName")
    @JsonProperty(value = "fileName")
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the pageNumber
     */
    @XmlAttribute(name = "pageNumber")
    @JsonProperty(value = "pageNumber")
    public String getPageNumber() {
        return pageNumber;
    }

    /**
     * @param pageNumber the pageNumber to set
     */
    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * @return the referringField
     */
    @JsonIgnore
    public BaseElement getReferringField() {
        return referringField;
    }

    /**
     * @param referringField the referringField to set
     */
    public void setReferringField(BaseElement referringField) {
        this.referringField = referringField;
    }

}
