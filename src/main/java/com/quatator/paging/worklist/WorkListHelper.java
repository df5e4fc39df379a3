package com.quatator.paging.worklist;

import com.quatator.factory.GenericFactory;
import com.quatator.id.Id;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.paging.ICell;
import com.quatator.paging.IHeader;
import com.quatator.paging.IPagingFactory;
import com.quatator.paging.IRow;
import com.quatator.paging.worklist.filter.ComparisonType;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.worklist.json.IWorkListMiscDataPopulator;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * 
 * Helper class for worklists
 */
public class WorkListHelper 
{
    /**
     * Property name for the intial buffer size. This is the page size.
     */
    public static final String WORKLIST_INITIAL_BUFFER_SIZE = "WORKLIST_INITIAL_BUFFER_SIZE";
    
    /**
     * Property name for the number of rows visible.
     */
    public static final String WORKLIST_NUMBER_OF_VISIBLE_ROWS = "WORKLIST_NUMBER_OF_VISIBLE_ROWS";
    /**
     * Property name for the worklist buffer size. This is the number os pages cached/buffered.
     */
    public static final String WORKLIST_BUFFER_SIZE = "WORKLIST_BUFFER_SIZE";
    
    /**
     * The name of the request attribute containing the work list view.
     */
    public static final String WORK_LIST_VIEW = "WORK_LIST_VIEW";
    
    /**
     * The name of the request parameter containing the work list view id.
     */
    public static final String WORK_LIST_VIEW_ID = "WORK_LIST_VIEW_ID";
    
    /**
     * The name of the request parameter containing the work list meta data.
     */
    public static final String WIP_META_DATA = "WORK_LIST_META_DATA";
    
    /**
     * The field name for the results object in the JSON for the response.
     */
    public static final String IResults = "IResults";

    public static final String ResultJSONString = "ResultJSONString";

    /**
     * Field name for the column metadata.
     */
    public static final String ColumnMetadata =  "ColumnMetadata";

    /**
     * Parameter name for the work item mode.
     */
    public static final String WORK_ITEM_MODE = "WORK_ITEM_MODE";
    
    /**
     * Parameter name for the list of available actions.
     */
    public static final String WORK_ITEM_ACTIONS =  "WORK_ITEM_ACTIONS";
    
    /**
     * The name of the request parameter containing the list of saved filters.
     */
    public static final String SAVED_FILTERS_LIST = "SAVED_FILTERS_LIST";
        
  
    /**
     * Transforms request parameters into a parameter object
     * @param factory the paging factory
     * @param request the request containing information for the list to return
     * @param response the response to be generated for the request
     * @return the list parameter object
     */
    public static IWorkListParameters getWorkListParameter( IPagingFactory factory, HttpServletRequest request, HttpServletResponse response ) {
            
        // Returns null if creating or filling the parameters throws. The error is logged, not
        // rethrown, so callers must check for null.
        IWorkListParameters workListParams = null;
        
        try {
            Map<String, String[]> parameterMap = request.getParameterMap();
            // The view name comes from a request attribute, not a request parameter.
            workListParams = getWorkListParameter(factory, (String) request.getAttribute(WORK_LIST_VIEW), new HTMLDataContainer(parameterMap));
            
            // Without a response no security profile is attached to the parameters.
            if (response != null) {
                ISecurityProfileManager profileManager = SecurityProfileManager.get();
                workListParams.setSecurityProfile(profileManager.acquire(request, response));
            }
                
        } catch ( Exception e ) {
                
            ExceptionLogger.log(e,  WorkListHelper.class, "getWorkListParameter");    
        }
        return workListParams;
    }
    
    /**
     * Transforms the given work list view and query parameters into a work list parameters object.
     * 
     * @param factory   the paging factory
     * @param workListView the work list view to retrieve data with.
     * @param parameters the parameter map to retrieve query parameters from.
     * @return the list parameter object
     */
    public static IWorkListParameters getWorkListParameter( IPagingFactory factory, String workListView, HTMLDataContainer parameters ) { 
        // Any parse failure below is logged and null is returned. For example, a non-numeric
        // pageSize yields null rather than parameters without sort, filter, view type and
        // account id.
        IWorkListParameters workListParams = null;
        
        try {
            workListParams = ( IWorkListParameters ) factory.createParameters();
            // The request value wins, then the WORKLIST_INITIAL_BUFFER_SIZE property, then "100".
            String pageSizeValue = parameters.getStringValue("pageSize",AppProperties.getAppProperties().getStringProperty(WORKLIST_INITIAL_BUFFER_SIZE,"100"));
                
            int pageSize = Integer.parseInt(pageSizeValue);
            workListParams.setPageSize(pageSize);
                
            // Defaults to 0. A negative value is passed on unchanged.
            String offSetValue = parameters.getStringValue("offSet","0");
            int offSet = Integer.parseInt(offSetValue);                
            workListParams.setOffset(offSet);
                
            String sortOrderValue = parameters.getStringValue("sortOrder",null);
                
            String columnNumberValue = parameters.getStringValue("columnNumber", null);
 
            // Only a numeric column and asc/desc are let into the order by clause.
            if ( sortOrderValue != null && columnNumberValue != null
                    && columnNumberValue.matches("\\d+")
                    && ( "asc".equalsIgnoreCase(sortOrderValue) || "desc".equalsIgnoreCase(sortOrderValue) ) ) {    
                // Uses SQL positional ordering and keeps the caller's case; for example,
                // columnNumber=3 and sortOrder=DESC give "order by 3 DESC".
                String sortCondition = "order by " + columnNumberValue + " " + sortOrderValue;
                workListParams.setSortCondition(sortCondition);
            }
                
            String workListFilterValue = parameters.getStringValue("WorkListFilter", null);
                
            // Without a WorkListFilter parameter the filter is left as the new parameters object
            // has it.
            if ( workListFilterValue != null ) {
                workListParams.setFilter(workListFilterValue);
            }
                
            // Null when the request carries no WORK_LIST_VIEW attribute.
            workListParams.setWorkListType(workListView);
            
            // Check if WORKITEMID exists. If not, loads accountId instead.
            String referenceAccountId = parameters.getStringValue("WORKITEMID");
            // WORKITEMID takes precedence. If both it and accountId are absent, the Id is built
            // from whatever accountId returned.
            if (StringUtilities.isEmpty(referenceAccountId)) {
            	// Try loading with accountId parameter.
                referenceAccountId = parameters.getStringValue("accountId");
            }
			workListParams.setReferenceAccountId( new Id(referenceAccountId));
            
        }catch(Exception e){
            ExceptionLogger.log(e,  WorkListHelper.class, "getWorkListParameter");    
            workListParams = null;
        }
        return workListParams;
    }
    
    /**
     * Gets a particular column from a column list by column name or alias.
     * 
     * @param list a list of column data
     * @param columnName    name of column to match
     * @return the matching IWorkListColumnMetaData
     */
    public static IColumnMetaData getColumn( List<IColumnMetaData> list , String columnName ) {
        // The first match in list order wins, and each column's name is tested before its alias. A
        // null list or no match is logged, not thrown, and null is returned, as it is for a null
        // columnName.
        try {
            for ( IColumnMetaData column : list ) {                
            	
                if ( column.getColumnName() != null && column.getColumnName().equalsIgnoreCase(columnName))
                    return column;
                if ( column.getColumnAlias() != null && column.getColumnAlias().equalsIgnoreCase(columnName))
                    return column;
            }        
        
        } catch ( Exception e  ) {
            ExceptionLogger.log(e,  WorkListHelper.class, "getColumn");
        }
        ExceptionLogger.log(new WorkListException("Cannot find columnname in ColumnMetaList ==>" + columnName),  WorkListHelper.class, "getColumn");
        return null;
    }

    /**
     * Returns true if the given column name is a reserved one, i.e. it ends with "_ap".
     * 
     * @param columnName the column name to validate.
     * @return true if the column is reserved
     */
    public static boolean isReservedColumn( String columnName ) { 
        // Case-insensitive, so "ID_AP" is reserved too. A null name throws NullPointerException.
        return columnName.toLowerCase().endsWith("_ap");
    }
    
    /**
     * Gets the identity column from a column list.
     * 
     * @param list a list of column data
     * @return the matching IWorkListColumnMetaData
     */
    public static IColumnMetaData getIdentityColumn( List<IColumnMetaData> list ) { 
        // The first identity column wins. A null list or no identity column is logged under
        // "getColumn" and yields null.
        try {
            for ( IColumnMetaData column : list ) {
                if ( column.isIdentityColumn() ) {
                    return column;
                }
            }        
        } catch ( Exception e  ) {
            ExceptionLogger.log(e,  WorkListHelper.class, "getColumn");
        }
        ExceptionLogger.log(new WorkListException("Cannot find a  IdentityColumn in ColumnMetaList ==>" + list),  WorkListHelper.class, "getColumn");
        return null;
    }
    
    /**
     * Translates a list results object to a JSON object for response data.
     * 
     * @param results the result set in the list
     * @param parameters the parameters used to generate the result set
     * @throws WorkListException if there is an error.
     * @return the JSON object.
     */
    public static JSONObject worklistJSONObject( IWorkListResults results, IWorkListParameters parameters ) throws WorkListException 
    {

    	// The watermarks bracket the rows returned. For example, offset 100 with 25 rows gives
    	// bufferHighWaterMark 100, row offsets 100 to 124 and bufferLowWaterMark 125.
    	JSONObject jsonOutput = new JSONObject();
        try 
        {
            List<IHeader> headers = results.getHeader();
            List<IRow> rows = results.getRows();
            List<IColumnMetaData> columnMetaData = results.getResultColumnMetadata();
            jsonOutput.put("numResults", results.getTotalRows() + "");
            int offSet = parameters.getOffSet();
            jsonOutput.put( "bufferHighWaterMark", parameters.getOffSet() + "");
            
            for ( IRow row : rows ) 
            {
                
                JSONObject jsonWorkItem = new JSONObject();
                Id rowId = row.getRowId();
                jsonWorkItem.put( "id", rowId.toString());
                // Post-increment, so the first row carries the starting offset.
                jsonWorkItem.put( "offSet", (offSet++) + "" );
                int index = 0;
                List <ICell> cells = row.getCellValues();
            
                for (ICell cell : cells ) 
                {
                    JSONObject jsonCell = new JSONObject();
                    // Cells are paired with headers by position. A row with more cells than
                    // headers throws, and the error is rethrown as a WorkListException.
                    IHeader header = headers.get( index++ );
                    IColumnMetaData column = getColumn( columnMetaData, header.getName());
            
                    // The index advances even for skipped cells, so later cells stay aligned with
                    // their headers.
                    if ( column != null && column.isDisplayColumn() ) 
                    {
                        // A null value is sent as the text "null", not as JSON null.
                        String value = cell.getValue() == null ? "null" : cell.getValue();
                        jsonCell.append("name", column.getColumnName());
                        jsonCell.append("alignment", column.getStyleClass());
                        jsonCell.append("value", value);
                        // JSONObject.append always stores a JSONArray, so each column key holds an
                        // array even for one value.
                        jsonWorkItem.append( column.getColumnName(), value );
                        jsonWorkItem.append( "orderedCell", jsonCell );
                    }
                }
        
                // "workItem" is likewise an array even for a single row, and is absent when there
                // are no rows.
                jsonOutput.append("workItem", jsonWorkItem);
            }  
        
            jsonOutput.put("bufferLowWaterMark", offSet + "");      
            
        	return jsonOutput;
        }
        catch ( Exception e ) 
        {
            ExceptionLogger.log(e,  WorkListHelper.class, "worklistJSONObject");
            throw new WorkListException(e);
        }
    }
    
    /**
     * Adds information to the provided worklist JSON data by means of a configurable work list data populator.
     * 
     * @param json JSON data to add information to
     * @throws WorkListException if the populator cannot be created.
     */
    
    public static void addMiscellaneousJSONData( JSONObject json ) throws WorkListException{
        AppProperties appProperties = AppProperties.getAppProperties();
        String populatorClassName = appProperties.getStringProperty("work_list_misc_data_populator", "com.quatator.worklist.json.WorkListMiscDataPopulator");
        IWorkListMiscDataPopulator dataPopulator = null;
        
        // @formatter:off
        try
        {
            dataPopulator = (IWorkListMiscDataPopulator) GenericFactory.create(populatorClassName);
        }
        catch(APException e)
        {
            ExceptionLogger.log(e, WorkListHelper.class, "addMiscellaneousJSONData");
            throw new WorkListException(e);
        }
        // @formatter:on
        
        dataPopulator.populateJSON(json);
    }
    
    
    /**
     * Create an XML string representing the column metadata.
     * 
     * @param results the result set in the list
     * @return the XML string.
     * @throws WorkListException if there is an errow while converting the column metadata.
     */
    public static String columnMetadataXmlString( IWorkListResults results ) throws WorkListException {
        return columnMetadataXmlString(results.getResultColumnMetadata());
    }
    
    /**
     * Create an XML string representing the column metadata.
     * 
     * @param columnMetaData the column meta data to convert.
     * @return the XML string.
     * @throws WorkListException if there is an errow while converting the column metadata.
     */
    public static String columnMetadataXmlString( List<IColumnMetaData> columnMetaData) throws WorkListException {    
        
        String output = "";
        
        try {
            
            Element DOMRoot = new Element("columns");
            Document outDocument = new Document( DOMRoot );
        
            Element DOMColumn = null;
            LinkedHashMap<String, String> attributeHashMap = null;
        
            for ( IColumnMetaData column : columnMetaData ) 
            {                
                    
                // A fresh LinkedHashMap per column keeps the attributes in the order they are put.
                attributeHashMap = new LinkedHashMap<String, String>();
                
                attributeHashMap.put("title", column.getColumnTitle());    // pre-localized column title
                attributeHashMap.put("name", column.getColumnName());
                attributeHashMap.put("number", Integer.toString(column.getColumnNumber()));
                attributeHashMap.put("type", column.getType());
                attributeHashMap.put("isIdentityColumn", Boolean.toString(column.isIdentityColumn()));
                attributeHashMap.put("sortEnabled", Boolean.toString(column.isSortingEnabled()));
                attributeHashMap.put("styleClass", column.getStyleClass());
                attributeHashMap.put("displayColumn", Boolean.toString(column.isDisplayColumn()));                

                DOMColumn = createElement("column", attributeHashMap );
                DOMRoot.addContent(DOMColumn);
            }
                
            XMLOutputter xmlOutPutter = new XMLOutputter();
            output = xmlOutPutter.outputString(outDocument);
        
        } catch ( Exception e ) {
            ExceptionLogger.log(e,  WorkListHelper.class, "columnMetadataXmlString");
            throw new WorkListException(e);
        }
        
        return output;
    }

    /**
     * Translates a list results object to a JSON string for response data. For further details
     * on what properties will be available in the JSON string, see the
     * worklistJSONObject(IWorkListResults, IWorkListParameters) method.
     * 
     * @param results the result set in the list
     * @param parameters the parameters used to generate the result set
     * @throws WorkListException if there is an errow while converting the list results.
     * @return the JSON string.
     */
    public static String listResultsToJSON( IWorkListResults results, IWorkListParameters parameters ) throws WorkListException{
        
        JSONObject output = worklistJSONObject (results, parameters);       
        
        try {
            // Runs after the rows are built and before the populator, so the populator receives
            // JSON that already contains account_id.
            output.put("account_id", parameters.getReferenceAccountId().asString());
        } catch ( JSONException e ) {
            ExceptionLogger.log(e,  WorkListHelper.class, "listResultsToJSON");
            throw new WorkListException("Unable to put reference account id in response data.", e);
        }
       
        // The populator changes the same JSON object in place.
        addMiscellaneousJSONData(output);

        return output.toString();
    }
    
    /**
     * Translates a list column metadata from a results object to a JSON string for response data. 
     * 
     * @param results the result set in the list
     * @return the JSON string.
     * @throws WorkListException if there is an errow while converting the list results.
     */
    public static String listColumnMetadataToJSON(IWorkListResults results) throws WorkListException {      
        
        String output = "";
        
        try {
        
            // org.json converts attribute text to typed values, so "number" becomes a number and
            // the flags become booleans. A single column element becomes an object rather than an
            // array.
            output = XML.toJSONObject(columnMetadataXmlString(results)).toString();
        
        } catch (JSONException e) {
            ExceptionLogger.log(e,  WorkListHelper.class, "listResultsToJSON");
            throw new WorkListException(e);
        }
        
        return output;
    }
    
    /**
     * Translates a list of column metadata to a JSON string for response data. 
     * 
     * @param columnMetaData the column meta data to translate
     * @return the JSON string.
     * @throws WorkListException if there is an errow while converting the list results.
     */
    public static String listColumnMetadataToJSON(List<IColumnMetaData> columnMetaData) throws WorkListException {
        
        String output = "";
        
        try {
        
            output = XML.toJSONObject(columnMetadataXmlString( columnMetaData )).toString();
        
        } catch (JSONException e) {
            ExceptionLogger.log(e,  WorkListHelper.class, "listResultsToJSON");
            throw new WorkListException(e);
        }
        
        return output;
    }
    
    
    /**
     * Attributes are set in map iteration order. A null map yields an element with no attributes.
     */
    private static Element createElement( String type, LinkedHashMap<String, String> attributes ) {
        
        Element out = new Element(type);    
    
        if ( attributes != null ) {
            Iterator<String> it = attributes.keySet().iterator();
            while(it.hasNext()) {
                String attr = it.next();
                String value = attributes.get(attr);
                out.setAttribute(attr, value);            
            }
        }
        return out;
    }
    
    /**
     * Looks up a key such as "operator.WorkList.Before" in the worklist bundle.
     */
    private static String getLocalizedOperatorTag(String propertySuffix)
    {
    	return ResourceBundleManager.get().getString(ILocaleConstants.WORKLIST_BUNDLE, "operator.WorkList." + propertySuffix, propertySuffix);
    }
    /**
     * Returns the supported filter operators for a given column type.
     * 
     * @param columnType the type of column to retrieve operators for.
     * @return a {@link LinkedHashMap} of filter operators and their comparator type.
     */
    public static Map<String, ComparisonType> getOperators(String columnType) {
        
        // Keyed by localized label, in the order the operators are added. Two labels that localize
        // to the same text leave only the later entry. An unknown or null type, or one differing
        // in case, yields an empty map.
        Map<String, ComparisonType> operators = new LinkedHashMap<>();
        
        if ("date".equals(columnType) || "timestamp".equals(columnType)) {
            
        	operators.put(getLocalizedOperatorTag("On"), ComparisonType.EQUAL);
        	operators.put(getLocalizedOperatorTag("Before"), ComparisonType.LESS_THAN);
        	operators.put(getLocalizedOperatorTag("After"), ComparisonType.GREATER_THAN);
        
        } else if ("string".equals(columnType)) {
            
        	operators.put(getLocalizedOperatorTag("Is"), ComparisonType.EQUAL);
        	operators.put(getLocalizedOperatorTag("Contains"), ComparisonType.LIKE);
        
        } else if ("numeric".equals(columnType)) {
            
        	operators.put(getLocalizedOperatorTag("Equals"), ComparisonType.EQUAL);
        	operators.put(getLocalizedOperatorTag("GreaterThan"), ComparisonType.GREATER_THAN);
        	operators.put(getLocalizedOperatorTag("LessThan"), ComparisonType.LESS_THAN);
        
        } else if ("boolean".equals(columnType)) {
            
        	operators.put(getLocalizedOperatorTag("Equals"), ComparisonType.EQUAL);
        }
        
        return operators;
    }
    
    /**
     * Returns the list type given the request parameters. If nothing is specified, it is defaulted to a work items list. 
     * 
     * @param request the http servlet request
     * @return the list type
     */
    public static String getWorkListType(HttpServletRequest request) {
        // A missing or empty WorkListType parameter falls back to this.
        String defaultWorkListType = "WorkItemsView";
        String workListType = request.getParameter("WorkListType");

        if (StringUtilities.isEmpty(workListType)) {
            workListType = defaultWorkListType;
        }

        return workListType;
    }
}
