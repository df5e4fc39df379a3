package com.quatator.reporting;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Stores basic information about the initiating report: the validation report id, the parent id
 * (used to determine the calling/parent node), the type and the where clause snippet id.
 * 
 */
public class ReportInfo
{
    private String type;
    private String validationReportId;
    private String parentId;
    private String whereClauseSnippetId;

    /**
     * stores the rpt id and parent rpt id
     * 
     * @param e
     *            the element containing the rpt id and parent id
     */
    public ReportInfo(Element e) 
    {
        // JDOM returns null for an absent attribute, so any of the four fields may be null;
        // nothing here checks or defaults them.
        setValidationReportId(e.getAttributeValue("validationReportId"));
        setParentId(e.getAttributeValue("parentId"));
        setType(e.getAttributeValue("type"));
        setWhereClauseSnippetId(e.getAttributeValue("whereClauseSnippetId"));
    }

    /**
     * get the rpt id
     * 
     * @return the rpt id
     */
    public String getValidationReportId()
    {
        return validationReportId;
    }

    /**
     * set the rpt id
     * 
     * @param id
     *            the rpt id
     */
    public void setValidationReportId(String id)
    {
        this.validationReportId = id;
    }

    /**
     * get the parent id
     * 
     * @return the parent id
     */
    public String getParentId()
    {
        return parentId;
    }

    /**
     * set the parent id
     * 
     * @param parentId
     *            the parent id
     */
    public void setParentId(String parentId)
    {
        this.parentId = parentId;
    }

    /**
     * create an instance of this class for each "report" child of the given element.
     * 
     * @param e
     *            the element containing the report elements
     * @return the report info instances
     */
    public static List<ReportInfo> create(Element e)
    {
        // Only direct children named "report" are used. An element with no such children gives an
        // empty list, and the result keeps document order.
        List<Element> elements = e.getChildren("report");
        List<ReportInfo> list = new ArrayList<ReportInfo>(elements.size());

        for (Element reportElement : elements)
        {
            list.add(new ReportInfo(reportElement));
        }

        return list;
    }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    @Override
    public String toString() { return  "validationReportId: " + validationReportId + ", parent id: " + parentId + ", type: " + type; }
    public void setWhereClauseSnippetId(String whereClauseSnippetId) {
        this.whereClauseSnippetId = whereClauseSnippetId;
    }
    public String getWhereClauseSnippetId() {
        return whereClauseSnippetId;
    }
}
