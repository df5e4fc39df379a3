package com.quatator.html.elements;

import com.quatator.domXML.changemanagement.ModInfo;
import com.quatator.pagebuilder.Page;
import com.quatator.utils.TypeStringAssociation;

import java.util.ArrayList;
import java.util.List;

/**
 * This class corresponds to the 'row' template. It is responsible for accumulating all data about a
 * row (roster) element.
 */
public class RowElement extends BaseElement {

    private List<BaseElement>         content;
    private boolean                   rowNeedsVisiting;
    private boolean                   isRecoverable;
    private int                       actionCode;

    private final static String       HAS_CHANGED_STYLE              = "was-edited";
    private final static String       WAS_DELETED_STYLE              = "was-deleted";
    private final static String       WAS_ADDED_STYLE                = "was-added";
    private final static String       NEED_VISITING                  = "needs-visiting";
    private final static String       UNRECOVERABLE_STYLE            = "unrecoverable";

    // This table assists in the conversion of transaction action codes to
    // roster action styles.
    private final static TypeStringAssociation[] ACTION_TO_STYLE_CLASS_TBL = {
            new TypeStringAssociation(0, ""),
            new TypeStringAssociation(2, HAS_CHANGED_STYLE),
            new TypeStringAssociation(8, HAS_CHANGED_STYLE),
            new TypeStringAssociation(16, HAS_CHANGED_STYLE),
            new TypeStringAssociation(4, WAS_DELETED_STYLE),
            new TypeStringAssociation(1, WAS_ADDED_STYLE)
    };

    /**
     * Creates a row rendered with the given row template.
     * 
     * @param rowTemplateName the name of the row template.
     */
    public RowElement(final String rowTemplateName) {
        // set template name
        templateName = rowTemplateName;
        // Holds the data cells in column order, then one action cell; nothing here clears it, so
        // setCells is meant to run once per row.
        content = new ArrayList<BaseElement>();
    }

    /**
     * A value of true indicates that the row associated with this is NOT fully qualified and needs
     * visiting.
     * 
     * @param flag true if the row needs visiting.
     */
    public void setNeedsVisitingFlag(final boolean flag) {
        rowNeedsVisiting = flag;
    }

    /**
     * The default is false (not recoverable) however if the action code indicates a deletion
     * (actionCode = 4 ) then the recoverable flag determines if the row should be tagged with a
     * style signifying that deletion is un-recoverable or not.
     * 
     * @return the boolean which indicates the recoverability of a deleted row.
     */
    public boolean isRecoverable() {
        return isRecoverable;
    }

    /**
     * Sets the recoverability of row to false (NOT recoverable) or true (recoverable)
     * 
     * @param isRecoverable the boolean indicating if a row can be recovered or not.
     */
    public void setRecoverable(final boolean isRecoverable) {
        this.isRecoverable = isRecoverable;
    }

    /**
     * Using one of the transaction action codes, this method will set the current action code for
     * this row.
     * 
     * @param actionCode the action code for this row.
     */
    public void setActionCode(final int actionCode) {
        this.actionCode = actionCode;
    }

    /**
     * This guy constructs a set of CellElement instances for each of the columns/roster element
     * within this row template. This should be invoked once before the generateHTML method is
     * invoked.
     * 
     * @param workItemId the unique identifier for the transaction whose work item id's are
     * contained within the actionElements.
     * 
     * @param page page object that is associated with this row
     * @param unqualifiedSourceName the unqualified source name for the row
     * @param path the path specification for the row
     * @param theData the list of column values for each row.
     * @param actionElements The list of ActionElements that the action cell will contain
     * @param columns The list of columns this table contains.
     */
    public void setCells(final int workItemId, final Page page, final String unqualifiedSourceName,
            final String path, final List<String> theData,
            final List<ActionElement> actionElements, final List<ColumnElement> columns) {
        // One cell per data value; values beyond the column list get no truncation and no style
        // class.
        for (int ix = 0; ix < theData.size(); ix++) {
            final CellElement cellElement = new CellElement();
            cellElement.setElementName("");
            cellElement.setId("");
            cellElement.setLabel("");
            cellElement.setRequired(true);
            cellElement.setDefaultValue("");
            // truncate the value to the column's max length when a column exists for it
            String dataValue = theData.get(ix);
            if ((ix < columns.size()) && (dataValue != null)) {
                final ColumnElement column = columns.get(ix);
                // Cuts to the column's max length, e.g. a 14-character value under a max of 10
                // keeps its first 10 characters. Null values pass through unchanged.
                if (dataValue.length() > column.getMaxLength()) {
                    dataValue = dataValue.substring(0, column.getMaxLength());
                }
            }

            cellElement.setValue(dataValue);
            if (ix < columns.size()) {
                cellElement.setStyleClass(columns.get(ix).getStyleClass());
            }
            // Each cell's HTML is generated before the cell is stored; the row only prints it
            // later.
            cellElement.generateHTML();
            content.add(cellElement);
        }
        // The action cell always goes after the data cells, even when there are no actions.
        setActionCells(workItemId, page, unqualifiedSourceName, path, theData, actionElements,
                columns);
    }

    /**
     * This method is responsible for setting UP the cells within a row and the behavior for each of
     * the actions within the action field.
     * 
     * @param workItemId the id that uniquely identifies a work item
     * @param page page object that is associated with this row
     * @param unqualifiedSourceName the unqualified source name for the row
     * @param path the path specification for the row
     * @param theData the list of column values for each row
     * @param actionElements The list of ActionElements that the action cell will contain
     * @param columns The list of columns this table contains.
     */
    protected void setActionCells(final int workItemId, final Page page,
            final String unqualifiedSourceName, final String path, final List<String> theData,
            final List<ActionElement> actionElements, final List<ColumnElement> columns) {

        // reset each action element and bind it to this row.
        for (final ActionElement actionElement : actionElements) {
            // The same ActionElement instances are overwritten for every row, so their fields
            // reflect the most recent row.
            actionElement.setElementName("");
            actionElement.setId("");
            actionElement.setLabel("");
            actionElement.setRequired(true);
            actionElement.setDefaultValue("");
            actionElement.setPage(page);
            actionElement.setWorkItemId(workItemId);
            actionElement.setPath(path);
            actionElement.setUnqualifiedSourceName(unqualifiedSourceName);
            actionElement.setValue("");
        }

        // all the actionElements have to be collected here, because we want only 1 action cell
        final ActionCellElement currentCell = new ActionCellElement(actionElements, page
                .isReadOnly());
        // All actions share this one cell; the page's read-only flag goes with them.
        currentCell.generateHTML();
        content.add(currentCell);
    }

    /**
     * 
     * @param actionCode the action associated with this row.
     * @return the actual style class name associated with the action code.
     */

    private static String getRosterStyleClass(final int actionCode) {
        // An exact table match wins: 0 gives "", 1 added, 4 deleted, and 2, 8 or 16 edited.
        String styleClass = TypeStringAssociation.getDescription(ACTION_TO_STYLE_CLASS_TBL,
                actionCode);

        if (styleClass != null) {
            return styleClass;
        }

        // Codes not in the table that have the 0x10 bit set, e.g. 18 (16 plus 2), count as edited;
        // any other code gets no roster class.
        if ((actionCode & 0x10) > 0) {
            return HAS_CHANGED_STYLE;
        }

        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatator.html.elements.BaseElement#generateHTML()
     */
    @Override
    public void generateHTML() {
        // The template is reloaded on every call, and numberTemplateLines is reset to its size
        // before specialHandling reads it.
        templateLines = HTMLTemplateManager.getTemplate(templateName);
        numberTemplateLines = templateLines.size();
        for (int ix = 0; ix < numberTemplateLines; ix++) {

            String token = templateLines.get(ix);
            // A line that is exactly "@styleClass" is built from up to three space-separated
            // parts: needs-visiting, unrecoverable (action code 4 and not recoverable), and the
            // roster style. For example, a row that needs visiting with code 1 gives
            // "needs-visiting was-added".
            if (token.equals("@styleClass")) {

                final StringBuilder finalStyleClass = new StringBuilder("");
                boolean hasClass = false;

                if (rowNeedsVisiting) {
                    finalStyleClass.append(NEED_VISITING);
                    hasClass = true;
                }

                if ((actionCode == ModInfo.DELETED && !isRecoverable)) {
                    finalStyleClass.append(' ');
                    finalStyleClass.append(UNRECOVERABLE_STYLE);
                    hasClass = true;
                }

                final String styleClass = getRosterStyleClass(actionCode);

                if (styleClass == null) {
                    // With no parts at all, the line is blanked.
                    if (!hasClass) {
                        templateLines.set(ix, "");
                        continue;
                    }
                } else {
                    if (hasClass) {
                        finalStyleClass.append(' ');
                    }
                    finalStyleClass.append(styleClass);
                    hasClass = true;
                }

                if (hasClass) {
                    templateLines.set(ix, finalStyleClass.toString());
                }
            } else if ((token.length() > 0) && token.substring(0, 1).equals("@")) {
                substituteTokenWithData(token, ix);
            }
        }
        specialHandling();
    }

    @Override
    protected String replaceVariableInHtmlTemplate(final String variable) {
        // Every variable yields the concatenated HTML of all cells, whatever the token name.
        final StringBuilder sb = new StringBuilder(30);
        for (int ix = 0; ix < content.size(); ix++) {

            final BaseElement element = content.get(ix);

            sb.append(element.printHTML());

        }
        return sb.toString();
    }

    @Override
    protected void specialHandling() {
    }
}
