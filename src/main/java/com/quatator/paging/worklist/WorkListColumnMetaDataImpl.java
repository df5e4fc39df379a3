package com.quatator.paging.worklist;

import com.quatator.worklist.worklistcolumnview.IWorkListColumnView;

import java.util.List;

/** 
 *    
 * Class to encapsulate the column mapping functionality. The implementation is merely a pure pojo 
 * */
public class WorkListColumnMetaDataImpl implements IColumnMetaData 
{
	/**
	 * Written out as the "alignment" of each worklist JSON cell and as the styleClass XML
	 * attribute.
	 */
	private String  styleClass = null;
    private String  tableName = null;

    /**
     * WorkListHelper.getColumn matches a header against both the name and the alias, ignoring
     * case.
     */
    private String  columnName = null;

    private String  columnAlias = null;

    private String  format = null;

    private String  type = null;

    /**
     * All boolean flags start false, so a column is hidden, unfilterable and unsortable until it
     * is set otherwise.
     */
    private boolean isFilterEnabled;  

    /**
     * Backs isDisplayColumn and setDisplayColumn despite its name.
     */
    private boolean isColumnEnabled;

    private boolean isSortingEnabled;

    /**
     * Defaults to 0 until set and is emitted as the "number" attribute of the column metadata XML.
     */
    private int     columnNumber;

    /**
     * WorkListHelper.getIdentityColumn returns the first column in a list with this flag set.
     */
    private boolean isIdentityColumn;

    private String columnTitle;

    private boolean checkboxesRequired;
    
    /**
     * Stored as given, not copied, so later changes to the caller's list show through.
     */
    private List<String> columnValues;
    
    /**
     * The id of a code list associated with this column.
     */
    private int codeListId;
    
    /**
     * The name of the code list column associated with this column's values.
     */
    private String codeListColumn;
    
    /**
     * The display values associated to this column when dropdown display columns are set. 
     */
    private List<String> columnDisplayValues;
    
    /**
     * The work list column view information
     */
    private IWorkListColumnView workListColumnView;
    
    /**
     * Returns the column alias
     * 
     * @return columnAlias 
     */
    @Override
	public String getColumnAlias() {
        return columnAlias;
    }

    /**
     * Returns the stylesheet class to be applied to this column
     * 
     * @return stylesheet class
     */
    @Override
	public String getStyleClass() {
        return styleClass;
    }
    
    /**
     * Returns the name of the database column
     * 
     * @return columnName
     */
    @Override
	public String getColumnName() {
        return columnName;
    }

    /**
     * Returns the format
     * 
     * @return format 
     */
    @Override
	public String getFormat() {
        return format;
    }

    /**
     * Returns the table name
     * 
     * @return tableName 
     */
    @Override
	public String getTableName() {
        return tableName;
    }

    /**
     * Returns the type
     * 
     * @return type 
     */
    @Override
	public String getType() {
        return type;
    }

    /**
     * Returns true if this IWorkListColumnMetaData is a column that is required for display. 
     * Otherwise, it is only used for handling data during sorting and filtering.
     * 
     * @return the isDisplayColumn
     */
    @Override
	public boolean isDisplayColumn() {
        return isColumnEnabled;
    }

    /**
     * Returns true if this IWorkListColumnMetaData is a column that is required for user filtering. Otherwise, it is not allowed to 
     * be used for filtering operations.
     * 
     * @return isFilterEnabled
     */
    @Override
	public boolean isFilterEnabled() {
        return isFilterEnabled;
    }

    /**
     * Sets the column alias
     * 
     * @param columnAlias 
     */
    @Override
	public void setColumnAlias (String columnAlias) {
        this.columnAlias = columnAlias;
    }

    /**
     * Sets whether this column is to be displayed in the work item list
     * 
     * @param columnEnabled 
     */
    @Override
	public void setDisplayColumn (boolean columnEnabled) {
        this.isColumnEnabled = columnEnabled;
    }

    /**
     * Sets the column name
     * 
     * @param columnName 
     */
    @Override
	public void setColumnName (String columnName) {
        this.columnName = columnName;
    }

    /**
     * Sets whether this column is available for filtering
     * 
     * @param filterEnabled 
     */
    @Override
	public void setFilterEnabled (boolean filterEnabled) {
        isFilterEnabled = filterEnabled;
    }

    /**
     * Sets the format to use for display
     * 
     * @param format 
     */
    @Override
	public void setFormat (String format) {
        this.format = format;
    }

    /**
     * 
     * @param tableName 
     */
    @Override
	public void setTableName (String tableName) {
        this.tableName = tableName;
    }

    /** 
     * Sets the data type
     * 
     * @param type 
     */
    @Override
	public void setType (String type) {
        this.type = type;
    }

    /**
     * 
     * @return isSortingEnabled
     */
    @Override
	public boolean isSortingEnabled () {
        return isSortingEnabled;
    }

    /**
     * 
     * @return columnNumber
     */
    @Override
	public int getColumnNumber () {
        return columnNumber;
    }

    /**
     * 
     * @param columnNumber
     */
    @Override
	public void setColumnNumber (int columnNumber) {
        this.columnNumber = columnNumber;
    }

    /**
     * 
     * @param sortingEnabled
     */
    @Override
	public void setSortingEnabled (boolean sortingEnabled) {
        isSortingEnabled = sortingEnabled;
    }

    /**
     * Sets whether this column is an identity column
     * 
     * @param isIdentityColumn 
     */
    @Override
	public void setIdentityColumn (boolean isIdentityColumn) {
        this.isIdentityColumn = isIdentityColumn;
    }

    /**
     * Returns true if this is an identity column
     * 
     * @return isIdentityColumn
     */
    @Override
	public boolean isIdentityColumn () {
        return isIdentityColumn;
    }

    /**
     * 
     * @return object description
     */
    @Override
	public String toString()
    {
    	// One field per line, with null fields printed as "null". The code list fields, display
    	// values, column view and checkbox flag are not included.
    	StringBuilder out = new StringBuilder();
        
        out.append("tableName ==>" + tableName + "\n");
        out.append("columnName ==> " + columnName + "\n");
        out.append("columnAlias ==> " + columnAlias + "\n");
        out.append("columnTitle ==> " + columnTitle + "\n");
        out.append("format ==> " + format + "\n");
        out.append("type ==> " + type + "\n");
        out.append("styleClass ==> " + styleClass + "\n");
        out.append("isFilterEnabled ==> " + isFilterEnabled + "\n");
        out.append("isColumnEnabled ==> " + isColumnEnabled + "\n");
        out.append("isSortingEnabled ==> " + isSortingEnabled + "\n");
        out.append("columnNumber ==> " + columnNumber + "\n");
        out.append("isIdentityColumn ==> " + isIdentityColumn + "\n");
        out.append("columnValues ==> " + getColumnValues() + "\n");
        
        return out.toString();
    }

    /**
     * Obtains the Column title. If application localization is desired, this should be obtained
     * via the {@link com.quatator.locale.ResourceBundleManager#getString(String, String, String)
     * resource bundle manager}.
     * </br>
     * This data is pre-localized, server-side. 
     * 
     * @return  The title/aliased name of the column   
     */
    @Override
	public String getColumnTitle() {
        return columnTitle;
    }

    /**
     *  Sets the column title. The Column Title should be a localized (based on server-side locale) 
     *  title for the column as it would be displayed in the UI.
     *  
     * @param columnTitle - The title/aliased name of the column 
     */
    @Override
	public void setColumnTitle(String columnTitle) {
     
        this.columnTitle = columnTitle;
    }

    /**
     * Returns the column values for this IWorkListColumnMetaData. A list of possible 
     * column values is applicable during filtering in the case of a dropdown list for these values.
     * 
     * @return columnValues
     */
    @Override
	public List<String> getColumnValues() {
    	return columnValues;
    }

    /**
     * Sets the column values
     * 
     * @param columnValues 
     */
    @Override
	public void setColumnValues(List<String> columnValues) {
    	this.columnValues = columnValues;
    }

    /**
     * Returns true if checkboxes are required for the column. 
     * 
     * @return checkboxesRequired
     */
    @Override
	public boolean areCheckboxesRequired() {
    	return this.checkboxesRequired;
    }

    /**
     * Sets whether this column is to have checkboxes for multi-selection behavior
     * 
     * @param checkboxesRequired 
     */
    @Override
	public void setCheckboxesRequired(boolean checkboxesRequired) {
    	this.checkboxesRequired = checkboxesRequired;
    }

    /**
     * @return the id of the associated code list
     */
    @Override
	public int getCodeListId() {
        return codeListId;
    }

    /**
     * Sets the id of the associated code list for this work list column.
     * @param codeListId the id of the associated code list.
     */
    @Override
	public void setCodeListId(int codeListId) {
        this.codeListId = codeListId;
    }

    /**
     * @return the associated code list column
     */
    @Override
	public String getCodeListColumn() {
        return codeListColumn;
    }

    /**
     * Sets the associated code list column to be used for display values.
     * @param column the codelist column used as display values for a dropdown
     */
    @Override
	public void setCodeListColumn(String column) {
        this.codeListColumn = column;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getColumnDisplayValues() 
	{
		return columnDisplayValues;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setColumnDisplayValues(List<String> displayValues) 
	{
		this.columnDisplayValues = displayValues;
	}

	@Override
	public IWorkListColumnView getWorkListColumnView() 
	{
		return workListColumnView;
	}

	@Override
	public void setWorkListColumnView(IWorkListColumnView workListColumnView) 
	{
		this.workListColumnView = workListColumnView;
	}


	@Override
	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;		
	}
	
	
}
