package com.quatator.shared.utils;

import com.quatator.logging.LoggingManager;
import com.quatator.rest.forwardwriter.ForwardWriterFactory;
import com.quatator.rest.forwardwriter.IForwardWriter;
import com.quatator.shared.APException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;

/**
 * Helper constructing JSON payloads for the MultiResultTable plugin.
 * Clients use the helper by adding relevant information and calling getTableJSON()
 * to receive a JSON payload which can be passed to the MultiResultTable to construct its data contents.
 *
 * NOTE:  Clients must call getTableJSON() for the information to be validated and properly committed.
 */
public class MultiResultTableHelper {

    /**
     * One logger per package, shared by all instances.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(MultiResultTableHelper.class.getPackage().getName());

    //json string constant values
    private static final String GENERAL = "general";
    private static final String HEADER = "header";
    private static final String BODY = "body";
    private static final String BUTTONS = "buttons";
    private static final String TITLE = "title";
    private static final String SELECTABLE = "selectable";
    private static final String SUPPORTS_FILTERING = "supports_filtering";
    private static final String SUPPORTS_SORTING = "supports_sorting";
    private static final String SHOW_FILTERS = "show_filters";
    private static final String AUTO_SAVE = "auto_save";
    private static final String REMOVE_X_CLOSE = "remove_x_close";
    private static final String MESSAGE = "message";
    private static final String DEFAULT_SORT_ORDER = "sort_order";
    /**
     * The JSON key is "emptyTo", not the constant's name.
     */
    private static final String EMPTY_SORT = "emptyTo";
    private static final String ALLOW_NONSTANDARD_CLOSE = "allow_nonstandard_close";
    private static final String EVENT_FIELD_ID = "event_field_id";

    private static final String LABEL = "label";
    private static final String WIDTH = "width";
    private static final String FIELD_ID = "uniqueId";
    private static final String SORTABLE = "sortable";
    private static final String FILTERABLE = "filterable";
    private static final String HIDDEN = "hidden";
    private static final String DATA_ALIGNMENT = "data_alignment";

    /**
     * Buttons send their label under the same "value" key that data cells use for their value.
     */
    private static final String BTN_LABEL = "value";
    private static final String ONCLICK = "onclick";
    private static final String RANK = "rank";
    /**
     * These public keys match the properties of MultiResultDataInformation, so other code can
     * refer to cell fields by name.
     */
    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String VALUE = "value";
    public static final String HREF = "href";
    /**
     * Applied whenever addHeader is given a null width.
     */
    private static final String DEFAULT_WIDTH = "100px";

    /**
     * Header information holder.
     */
    private static class HeaderInfo {
        private String label;
        private String associatedFieldId;
        private String width;
        private boolean sortable;
        private boolean hidden;
        private boolean filterable;
        /**
         * Left null when no alignment is given; the writer then omits data_alignment.
         */
        private ALIGNMENT alignment;
    }

    /**
     * Button information holder
     */
    private static class ButtonInfo {
        private String label;
        private String onClickHandler;
        private BUTTON_TYPE type;
        private BUTTON_RANK rank;
    }

    /**
     * Class for holding sort order information.
     */
    private static class SortOrderInfo {
        private int columnIndex;
        private SORT_ORDER order;
    }

    /**
     * Button rank enumeration.
     */
    public static enum BUTTON_RANK {
        PRIMARY("primary"),
        SECONDARY("secondary");

        private String value;

        BUTTON_RANK(String value) {
            this.value = value;
        }
    }

    /**
     * Button type enumeration.
     */
    public static enum BUTTON_TYPE {
        SAVE("save"),
        CANCEL("cancel");

        private String value;

        BUTTON_TYPE(String value) {
            this.value = value;
        }
    }

    /**
     * Sort order enumeration.
     */
    public static enum SORT_ORDER {
        /**
         * The number, not the enum name, is written as the second element of each sort pair.
         */
        ASCENDING(0),
        DESCENDING(1);

        private int value;

        SORT_ORDER(int value) {
            this.value = value;
        }
    }

    /**
     * Column alignment enumeration.
     */
    public static enum ALIGNMENT {
        LEFT("left"),
        RIGHT("right"),
        CENTER("center");

        private String value;

        ALIGNMENT(String value) {
            this.value = value;
        }
    }

    /**
     * Type enumeration for types which can be used with a record entry in the multi-search.
     */
    public static enum DATA_TYPE {
        TEXT("text"),
        RADIO("radio"),
        CHECKBOX("checkbox"),
        LINK("link"),
        BUTTON("button");

        private String value;

        DATA_TYPE(String value) {
            this.value = value;
        }
    }

    /**
     * Empty sort type enumeration for values which can be passed to MRT's "emptyTo" sort setting.
     */
    public static enum EMPTY_SORT_TYPE {
        BOTTOM("bottom"),
        TOP("top"),
        ZERO("zero");

        private String value;

        EMPTY_SORT_TYPE(String value) {
            this.value = value;
        }
    }




    /**
     * Map containing all general information.
     */
    private Map<String, Object> generalInformation = new HashMap<String, Object>();

    /**
     * Array containing all header information objects
     */
    private List<HeaderInfo> headerInformation = new ArrayList<HeaderInfo>();

    /**
     * List containing all data information.
     */
    private List<List<MultiResultDataInformation>> dataValues = new ArrayList<List<MultiResultDataInformation>>();

    /**
     * Array containing all button information
     */
    private List<ButtonInfo> buttonInformation = new ArrayList<ButtonInfo>();

    /**
     * List containing all default sort order information
     */
    private List<SortOrderInfo> defaultSortOrder = new ArrayList<SortOrderInfo>();


    /**
     * Constructor - Initialized all storage objects
     */
    public MultiResultTableHelper() {
        // Defaults written unless overridden: auto-save, selectable, sorting and non-standard
        // close are on; filtering and filter display are off.
        generalInformation.put(AUTO_SAVE, Boolean.TRUE);
        generalInformation.put(SELECTABLE, true);
        generalInformation.put(SUPPORTS_FILTERING, false);
        generalInformation.put(SUPPORTS_SORTING, true);
        generalInformation.put(SHOW_FILTERS, false);
        generalInformation.put(ALLOW_NONSTANDARD_CLOSE, true);
    }

    /**
     * Sets the title for the lighbox.
     *
     * @param title - the input title
     */
    public void setLightboxTitle(String title) {
        generalInformation.put(TITLE, title);
    }

    /**
     * Sets the custom message to display if necessary.
     *
     * @param message - the message text to display if necessary.
     */
    public void setCustomMessage(String message) {
        generalInformation.put(MESSAGE, message);
    }

    /**
     * Sets an indication as to whether the overall table should behave as single or multi-select.
     * By default, this value is true (i.e. the table is multi-select)
     *
     * @param isSelectable - if true, the table can have multiple records selected.
     */
    public void setSelectable(boolean isSelectable) {
        generalInformation.put(SELECTABLE, isSelectable);
    }

    /**
     * Sets an indication as to whether the table should support filtering capability.
     *
     * @param supportsFiltering - if true, then the table will support filtering.  Otherwise, filtering will be disabled.
     * @param showFiltersOnDisplay - if true, the table will also show the filters on displays.
     */
    public void setSupportsFiltering(boolean supportsFiltering, boolean showFiltersOnDisplay) {
        generalInformation.put(SUPPORTS_FILTERING, supportsFiltering);
        generalInformation.put(SHOW_FILTERS, showFiltersOnDisplay);
    }

    /**
     * Sets an indication as to whether the table should support sorting when clicking on the table headers
     *
     * @param supportsSorting - if true, then the table headers will support sorting when clicked
     */
    public void setSupportsSorting(boolean supportsSorting) {
        generalInformation.put(SUPPORTS_SORTING, supportsSorting);
    }

    /**
     * Sets an indication as to whether the table should auto-save based on current selection(s) prior to exiting the multi-result dialog
     *
     * @param autoSave - if true, then the multi-result dialog will auto-save based on current selections upon a close event from the menu bar.
     */
    public void setAutoSave(boolean autoSave) {
        generalInformation.put(AUTO_SAVE, autoSave);
    }

    /**
     * Sets a field id which should receive an event when the lightbox is going to be displayed or closed
     *
     * @param fieldId - an id of the field to receive the event
     */
    public void setEventFieldId(String fieldId) {
        // A null id is ignored, so any previously set id is kept.
        if (fieldId != null) {
            generalInformation.put(EVENT_FIELD_ID, fieldId);
        }
    }

    /**
     * Marks the lightbox to be displayed without its "x" close control.
     */
    public void removeXClose() {
        generalInformation.put(REMOVE_X_CLOSE, true);
    }

    /**
     * Sets whether a non-standard close of the lightbox is allowed.
     *
     * @param trueFalse - whether or not to allow the lightbox close to trigger that same actions as the cancel (
     *                  regardless of how the lightbox was closed.  Default is true.
     */
    public void setAllowNonStandardClose(boolean trueFalse) {
        generalInformation.put(ALLOW_NONSTANDARD_CLOSE, trueFalse);
    }

    /**
     * Indicates where empty/undefined values should be placed regardless of if a sort direction is specified
     *
     * @param type - either "bottom", "top", or "zero" - indicating the location for undefined values.
     */
    public void setEmptySortOption(EMPTY_SORT_TYPE type) {
        // type must not be null; the enum's lowercase string is stored, not the constant.
        generalInformation.put(EMPTY_SORT, type.value);
    }

    /**
     * Adds a column header with default settings for the column.
     * Note: default settings include a width of 100px, sortable + filterable, not marked as hidden, and no explicit alignment.
     *
     * @see #addHeader(String, String, String, boolean, boolean, boolean, com.quatator.shared.utils.MultiResultTableHelper.ALIGNMENT)
     * @param label - text to display at the top of the column.
     */
    public void addHeader(String label) {
        // Defaults: no field id, 100px width, sortable, visible, filterable, no alignment.
        addHeader(label, null, null, true, false, true, null);
    }

    /**
     * Adds a column header with default settings for the column.
     * Note: default settings include a width of 100px, filterable, not marked as hidden, and no explicit alignment.
     *
     * @see #addHeader(String, String, String, boolean, boolean, boolean, com.quatator.shared.utils.MultiResultTableHelper.ALIGNMENT)
     * @param label - text to display at the top of the column.
     * @param sortable - if true, then this column will be sortable by the user.
     */
    public void addHeader(String label, boolean sortable) {
        addHeader(label, null, null, sortable, false, true, null);
    }

    /**
     * Adds a header value to the list.
     *
     * @param label - text to display at the top of the column.
     * @param associatedFieldId - An optional value to identify the field id for when columns are made visible
     *  or hidden.  This is required when the column does not have a label defined.
     * @param widthIn - A css pixel map to measure the width to the given column.  Default is 100px.
     * @param sortable - if true, then this column will be sortable by the user.
     * @param hidden - if true, then this column is not visible on table loads.
     * @param filterable - If true, table will show a text area above the respective column for filtering.
     * @param alignment - An optional value indicating how to align this column.
     */
    public void addHeader(String label, String associatedFieldId, String widthIn, boolean sortable, boolean hidden, boolean filterable, com.quatator.shared.utils.MultiResultTableHelper.ALIGNMENT alignment) {
        HeaderInfo header = new HeaderInfo();
        header.label = label;
        if (associatedFieldId != null) {
            header.associatedFieldId = associatedFieldId;
        }
        String width = widthIn;
        if (widthIn == null) {
            width = DEFAULT_WIDTH;
        }
        header.width = width;

        header.hidden = hidden;
        // Hidden columns keep sortable and filterable false whatever is passed, and the writer
        // omits both flags for them.
        if (!hidden) {
            header.sortable = sortable;
            header.filterable = filterable;
        }
        if (alignment != null) {
            header.alignment = alignment;
        }
        // Insertion order defines column indexes, which getColumnIndex* return and
        // addDefaultSortOrder expects.
        headerInformation.add(header);
    }

    /**
     * This function is used to retrieve the column index for a given associated field id.
     *
     * @param associatedFieldId - an id to identify
     * @return the column index if the field id is found.  -1 if not.
     */
    public int getColumnIndexByAssociatedFieldId(String associatedFieldId) {
        int index = -1;

        int size = headerInformation.size();
        // The first matching column wins, so a duplicate field id returns the earliest index.
        // Headers without a field id are skipped, and a null argument never matches.
        for (int i = 0; i < size; i++) {
            HeaderInfo header = headerInformation.get(i);
            if (header.associatedFieldId != null) {
                if (header.associatedFieldId.equals(associatedFieldId)) {
                    index = i;
                    break;
                }
            }

        }

        return index;
    }

    /**
     * This function is used to retrieve the column index for a given label.
     *
     * @param label - the label of the column to find.
     * @return the column index for the given label, or -1 if it does not exist.
     */
    public int getColumnIndexByLabel(String label) {
        int index = -1;

        int size = headerInformation.size();
        // The first matching column wins, so two columns labelled "Hidden" both resolve to the
        // earlier index.
        for (int i = 0; i < size; i++) {
            HeaderInfo header = headerInformation.get(i);
            if (header.label != null) {
                if (header.label.equals(label)) {
                    index = i;
                    break;
                }
            }

        }

        return index;
    }

    /**
     * Function used to add default sort order information
     *
     * @param columnIndex - the column index to be used for sorting
     * @param order - ascending or descending
     */
    public void addDefaultSortOrder(int columnIndex, SORT_ORDER order) {
        // columnIndex is not checked against the defined headers, and duplicate entries are kept.
        SortOrderInfo sortOrder = new SortOrderInfo();
        sortOrder.columnIndex = columnIndex;
        sortOrder.order = order;
        // Entries are written in call order, so the first call gives the primary sort key.
        defaultSortOrder.add(sortOrder);
    }

    /**
     * Adds a button to the table
     *
     * @param label - the text value of the button
     * @param onClickHandler - the function to be executed when clicked
     * @param type - either "cancel" or "save"
     * @param rank - either "primary" or "secondary"
     */
    public void addButton(String label, String onClickHandler, BUTTON_TYPE type, BUTTON_RANK rank) {
        // type and rank must be non-null; writeButtonInformation reads their value fields.
        ButtonInfo button = new ButtonInfo();
        button.label = label;
        button.onClickHandler = onClickHandler;
        button.type = type;
        button.rank = rank;
        buttonInformation.add(button);
    }

    /**
     * Adds data for a single row to the table.
     *
     * @param values - values for this given row.
     *
     * NOTE:  Values should be added in the same order as the corresponding headers were defined.
     */
    public void addRowData(List<String> values) {
        List<MultiResultDataInformation> valArray = new ArrayList<MultiResultDataInformation>();

        // Each string becomes a TEXT cell with no name or href; a null list throws
        // NullPointerException.
        for (String val : values) {
            valArray.add(new MultiResultDataInformation(DATA_TYPE.TEXT, val, null, null));
        }

        dataValues.add(valArray);
    }

    /**
     * Adds a title row data for a single row to the table.
     *
     * @param values - values for this given title row.
     *
     * NOTE:  Values should be added in the same order as the corresponding headers were defined.
     */
    public void addTitleRow(List<String> values) {
        List<MultiResultDataInformation> valArray = new ArrayList<MultiResultDataInformation>();

        for (String val : values) {
            valArray.add(new MultiResultDataInformation(DATA_TYPE.TEXT, val, null, null, true));
        }

        dataValues.add(valArray);
    }

    /**
     * Fully specified addRowData function which allows for a mixed set of types to be added to the row
     *
     * @param values - values for this given row.
     *
     * NOTE:  Values should be added in the same order as the corresponding headers were defined.
     */
    public void addRowDataWithType(List<MultiResultDataInformation> values) {
        // The caller's list is kept as is, so changes made to it before getTableJSON show up in
        // the output.
        dataValues.add(values);
    }

    /**
     * Function used to return the JSON string which can be translated by the MultiResultTable
     * to create the table and its contents.
     *
     * @return the JSON string which can be used to construct the contents of the MRT.
     */
    public String getTableJSON() throws APException {

        try {

            if (!generalInformation.containsKey(SELECTABLE)) {
                setSelectable(true);
            }

            // Only a presence marker; writeGeneralInformation rebuilds the pairs from
            // defaultSortOrder.
            if (!defaultSortOrder.isEmpty()) {
                generalInformation.put(DEFAULT_SORT_ORDER, defaultSortOrder);
            }


            // Output is buffered in memory and returned as a single string.
            IForwardWriter fw = ForwardWriterFactory.get().create( MediaType.APPLICATION_JSON_TYPE, new StringWriter());

            // This call order sets the order of the top-level fields: body, buttons, header, then
            // general.
            writeBodyInformation(fw);
            writeButtonInformation(fw);
            writeHeaderInformation(fw);
            writeGeneralInformation(fw);

            // Closing first ensures buffered output reaches the StringWriter before it is read.
            fw.close();
            return fw.getWriter().toString();

        } catch (IOException ioe) {
            // Writer failures are logged and rethrown as APException.
            LOGGER.severe("getTableJSON: " + ioe.getMessage());
            throw new APException(ioe);
        }
    }

    /**
     * Function used to populate the general information node of the MRT json.
     *
     * @param fw - the forward writer used to write information to the json
     */
    private void writeGeneralInformation(IForwardWriter fw) throws IOException {
        fw.writeStartEntity(GENERAL);
        if (generalInformation.containsKey(MESSAGE)) {
            fw.writeObjectField(MESSAGE, generalInformation.get(MESSAGE));
        }
        if (generalInformation.containsKey(TITLE)) {
            fw.writeObjectField(TITLE, generalInformation.get(TITLE));
        }
        if (generalInformation.containsKey(SHOW_FILTERS)) {
            fw.writeObjectField(SHOW_FILTERS, generalInformation.get(SHOW_FILTERS));
        }
        if (generalInformation.containsKey(SELECTABLE)) {
            fw.writeObjectField(SELECTABLE, generalInformation.get(SELECTABLE));
        }
        if (generalInformation.containsKey(SUPPORTS_SORTING)) {
            fw.writeObjectField(SUPPORTS_SORTING, generalInformation.get(SUPPORTS_SORTING));
        }
        if (generalInformation.containsKey(ALLOW_NONSTANDARD_CLOSE)) {
            fw.writeObjectField(ALLOW_NONSTANDARD_CLOSE, generalInformation.get(ALLOW_NONSTANDARD_CLOSE));
        }
        if (generalInformation.containsKey(EVENT_FIELD_ID)) {
            fw.writeObjectField(EVENT_FIELD_ID, generalInformation.get(EVENT_FIELD_ID));
        }
        if (generalInformation.containsKey(DEFAULT_SORT_ORDER)) {
            // Each entry becomes [columnIndex, order]; calls (5, DESCENDING) and (6, DESCENDING)
            // give [[5,1],[6,1]].
            List<List<Integer>> sortArray = new ArrayList<List<Integer>>();

            for (SortOrderInfo info : defaultSortOrder) {
                List<Integer> entry = new ArrayList<Integer>();
                entry.add(Integer.valueOf(info.columnIndex));
                entry.add(info.order.value);
                sortArray.add(entry);
            }

            // Converted to an array so it is written as a JSON array of pairs.
            fw.writeObjectField(DEFAULT_SORT_ORDER, sortArray.toArray());
        }
        if (generalInformation.containsKey(EMPTY_SORT)) {
            fw.writeObjectField(EMPTY_SORT, generalInformation.get(EMPTY_SORT));
        }
        if (generalInformation.containsKey(SUPPORTS_FILTERING)) {
            fw.writeObjectField(SUPPORTS_FILTERING, generalInformation.get(SUPPORTS_FILTERING));
        }
        if (generalInformation.containsKey(REMOVE_X_CLOSE)) {
            fw.writeObjectField(REMOVE_X_CLOSE, generalInformation.get(REMOVE_X_CLOSE));
        }
        if (generalInformation.containsKey(AUTO_SAVE)) {
            fw.writeObjectField(AUTO_SAVE, generalInformation.get(AUTO_SAVE));
        }

        fw.writeEndObject();
    }

    /**
     * Function used to populate the header information of the MRT json.
     *
     * @param fw - the forward writer used to write information to the json
     */
    private void writeHeaderInformation(IForwardWriter fw) throws IOException {
        fw.writeArrayFieldStart(HEADER);

        for (HeaderInfo info : headerInformation) {
            fw.writeStartObject();
            // A hidden column writes only hidden:true, width, label and field id, with no
            // filterable or sortable flags.
            if (info.alignment != null) {
                fw.writeObjectField(DATA_ALIGNMENT, info.alignment.value);
            }
            if (!info.hidden) {
                fw.writeObjectField(FILTERABLE, info.filterable);
            }
            fw.writeObjectField(HIDDEN, info.hidden);
            if (!info.hidden) {
                fw.writeObjectField(SORTABLE, info.sortable);
            }
            // addHeader always sets a width, so this check always passes for headers it created.
            if (info.width != null) {
                fw.writeObjectField(WIDTH, info.width);
            }
            fw.writeObjectField(LABEL, info.label);
            if (info.associatedFieldId != null) {
                fw.writeObjectField(FIELD_ID, info.associatedFieldId);
            }

            fw.writeEndObject();
        }

        fw.writeEndArray();
    }

    /**
     * Function used to populate the button information of the MRT json.
     *
     * @param fw - the forward writer used to write information to the json
     */
    private void writeButtonInformation(IForwardWriter fw) throws IOException {
        fw.writeArrayFieldStart(BUTTONS);

        for (ButtonInfo info : buttonInformation) {
            fw.writeStartObject();
            // All four button fields are written as strings in this fixed order.
            fw.writeStringField(RANK, info.rank.value);
            fw.writeStringField(BTN_LABEL, info.label);
            fw.writeStringField(ONCLICK, info.onClickHandler);
            fw.writeStringField(TYPE, info.type.value);
            fw.writeEndObject();
        }

        fw.writeEndArray();
    }

    /**
     * Function used to populate the data information of the MRT json.
     *
     * @param fw - the forward writer used to write information to the json
     */
    private void writeBodyInformation(IForwardWriter fw) throws IOException {
        // Written as an array of rows, each row an array of cell objects.
        fw.writeObjectField(BODY, dataValues.toArray());

    }

    /**
     * Test function used to verify that this class functions as intended.
     *
     * @param args - not used
     * @throws APException if the table JSON cannot be produced
     */
    public static void main(String[] args) throws APException {
        // Builds a sample table and prints its JSON to standard output.
        try {
            MultiResultTableHelper helper = new MultiResultTableHelper();

            helper.setLightboxTitle("Multi-Select Results");
            helper.setCustomMessage("This is a custom message.");
            helper.setSelectable(true);
            helper.setSupportsFiltering(true, true);
            helper.setAutoSave(false);
            helper.setEventFieldId("fieldId");
            helper.removeXClose();
            helper.setEmptySortOption(EMPTY_SORT_TYPE.TOP);

            helper.addHeader("Acct #", "stAcctNumber", "100px", false, false, false, ALIGNMENT.CENTER);
            helper.addHeader("First Name");
            helper.addHeader("Last Name", "stLastName", "100px", true, false, true, ALIGNMENT.LEFT);
            helper.addHeader("Address Line 1");
            helper.addHeader("Eff Date");
            helper.addHeader("Hidden", "stFirstName_system", null, false, true, false, null);
            helper.addHeader("Hidden", "stLastName_system", null, false, true, false, null);
            // Indexes are zero-based: after the seven headers above, 5 and 6 are the two hidden
            // "Hidden" columns.
            helper.addDefaultSortOrder(5, SORT_ORDER.DESCENDING);
            helper.addDefaultSortOrder(6, SORT_ORDER.DESCENDING);

            // One cell per header, in header order, covering every DATA_TYPE.
            MultiResultDataInformation[] vals = {
                new MultiResultDataInformation(DATA_TYPE.RADIO, "123", null, null),
                new MultiResultDataInformation(DATA_TYPE.LINK, "Jane", "name1", "http://google.com"),
                new MultiResultDataInformation(DATA_TYPE.CHECKBOX, "Smith",null,null),
                new MultiResultDataInformation(DATA_TYPE.BUTTON, "12 Example St",null,null),
                new MultiResultDataInformation(DATA_TYPE.TEXT, "1/1/2000",null,null),
                new MultiResultDataInformation(DATA_TYPE.TEXT, "Jane",null,null),
                new MultiResultDataInformation(DATA_TYPE.TEXT, "Smith",null,null),
            };


            helper.addRowDataWithType(Arrays.asList(vals));

            // Seven values to line up with the seven headers; each becomes a TEXT cell marked as a
            // title row.
            helper.addTitleRow(Arrays.asList("123", "John", "Doe", "12 Example St", "1/1/2000", "John", "Doe"));

            helper.addButton("Save", "saveSearchData", BUTTON_TYPE.SAVE, BUTTON_RANK.PRIMARY);
            helper.addButton("Exit", "exitSearchDialog", BUTTON_TYPE.CANCEL, BUTTON_RANK.SECONDARY);
            System.out.println(helper.getTableJSON());

        } catch( APException ape ) {
            LOGGER.severe("main(): " + ape.getMessage());
            throw ape;
        }
    }
}
