package com.quatator.shared.utils;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A data structure containing information about a cell in the MultiResultTable.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MultiResultDataInformation {

    /**
     * The constructors always overwrite this default, so a null type argument leaves the type
     * null.
     */
    private MultiResultTableHelper.DATA_TYPE type = MultiResultTableHelper.DATA_TYPE.TEXT;
    private String value;
    private String name;
    /**
     * Declared as Object even though both constructors only accept a String.
     */
    private Object href;
    /**
     * Only the five-argument constructor sets this; the four-argument one always leaves it false.
     */
    private boolean isTitleRow = false;

    /**
     * Constructor.
     *
     * @param typeIn   the type of data for this entry.
     * @param valueIn  the string value for this entry.
     * @param nameIn   the name value for this entry (optional).
     * @param hrefIn   the href value for this entry (optional).
     */
    public MultiResultDataInformation(MultiResultTableHelper.DATA_TYPE typeIn, String valueIn,
                                      String nameIn, String hrefIn) {

        // With NON_NULL inclusion, a null name or href is left out of the serialized cell.
        this.type = typeIn;
        this.value = valueIn;
        this.name = nameIn;
        this.href = hrefIn;
    }

    /**
     * Constructor.
     *
     * @param typeIn     the type of data for this entry.
     * @param valueIn    the string value for this entry.
     * @param nameIn     the name value for this entry (optional).
     * @param hrefIn     the href value for this entry (optional).
     * @param isTitleRow flag to indicate a title row.
     */
    public MultiResultDataInformation(MultiResultTableHelper.DATA_TYPE typeIn, String valueIn,
                                      String nameIn, String hrefIn, boolean isTitleRow) {

        this.type = typeIn;
        this.value = valueIn;
        this.name = nameIn;
        this.href = hrefIn;
        this.isTitleRow = isTitleRow;
    }


    /**
     * @return the type
     */
    public MultiResultTableHelper.DATA_TYPE getType() {
        return type;
    }


    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }


    /**
     * @return the name
     */
    public String getName() {
        return name;
    }


    /**
     * @return the href
     */
    public Object getHref() {
        return href;
    }

    /**
     * @return the isTitleRow
     */
    public boolean isTitleRow() {
        return isTitleRow;
    }
}
