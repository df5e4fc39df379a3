package com.quatator.account.search;

import com.quatator.account.AccountManagementFeature;
import com.quatator.account.IAccountConstants.IndexField;
import com.quatator.account.search.ISolrSearchConstants.SearchType;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Abstract search connection handler
 * The provider url should be configured in application properties
 * 
 * 
 *
 */
public abstract class AbstractSearchHandler {
    
	
    /**
     * Provider url
     */
    
    protected static final String PROVIDER_URL = AppProperties.getAppProperties().getStringProperty("application.account.indexsearch.provider.baseurl",
                                                                                                    "http://localhost:8080/AgencyPortal/solr/account");
    /**
     * Url to index data
     */
    protected static final String UPDATE_URL =  PROVIDER_URL + "/update?";

    private static final Logger LOGGER = LoggingManager.getLogger(AbstractSearchHandler.class.getPackage().getName());


    
    
    /**
     * Create appropriate handler based on the request type
     * @param searchType - AUTOSEARCH, SEARCH or RECENTSEARCH
     * @return
     * @throws APException 
     */
    public static AbstractSearchHandler createHandler(String searchType) throws APException{
        SearchType type;
        try {
            type = Enum.valueOf(SearchType.class, searchType);
        } catch (RuntimeException e) {
            throw new APException("Invalid request type : "+searchType);
        }
        if (type == SearchType.AUTOSEARCH) {
            return new AutoSearchHandler();
        }
        else if (type == SearchType.SEARCH) {
            return new SearchHandler();
        }
        else if(type == SearchType.RECENTSEARCH){
            return new RecentActiveSearchHandler();
        }else{
        	//In the case of invalid type, so throw an exception
        	throw new APException("Invalid request type : "+searchType + ". Must be on of type "+ type.toString());
        }

    }

    /**
     * Method to process the request based on param values
     * @param params
     * @return
     * @throws APException 
     */    
    public abstract JSONObject processRequest(Map<String, String[]> params) throws APException;
    
    
   

    /**
     * Method to create search connection
     * @param urlStr
     * @param method
     * @return
     * @throws IOException
     */
    protected HttpURLConnection createSolrConnectionRequest(String urlStr, String method) throws IOException {
        LOGGER.info("Search URL: " + urlStr);
        URL url = new URL(urlStr);
        HttpURLConnection indexSrvConnection = (HttpURLConnection) url.openConnection();
        indexSrvConnection.setRequestMethod(method);
        indexSrvConnection.setDoOutput(true);
        indexSrvConnection.setDoInput(true);
        indexSrvConnection.setAllowUserInteraction(false);
        return indexSrvConnection;
    }
    
    /**
     * Return parameter string needed to append the url. If quotes set to true, parameter value will be surrounded by quotes
     * @param params
     * @param field
     * @param quotes
     * @param paramType
     * @param operator
     * @return
     */
    protected String getParam(Map<String,String[]> params, IndexField field, boolean quotes, String paramType, String operator){
    	String[] paramValues = params.get(field.getPortalField());
    	StringBuilder urlParam = new StringBuilder();
        if(paramValues != null){
            for (int i=0; i< paramValues.length; i++) {
            	String value = paramValues[i];
                if(value.length() > 0){
                    if(urlParam.length() > 0){
                    	if(i > 0)
                    		urlParam.append(operator);
                    }
                    if(value.charAt(0) == '-'){
                    	urlParam.append("-"+field.getSolrField()+":");
                    	urlParam.append(value.substring(1));
                    }else{
                	    urlParam.append(field.getSolrField());
	                    urlParam.append(":");
                        if(quotes)
	                        urlParam.append("\"");
	                    urlParam.append(value);
	                    if(quotes)
	                        urlParam.append("\"");
                    }
                }
            }
            if(paramType != null && urlParam.length() > 0)
        	    urlParam.insert(0, paramType);
        }
        return urlParam.toString();		
    }
    
    /**
     * Return security filter with group ids that belong to the user
     * @param securityProfile
     * @return
     * @throws UnsupportedEncodingException
     */
    protected String getSecurityFilter(ISecurityProfile securityProfile) throws UnsupportedEncodingException{
        
        //Build the filter only if group access is supported, otherwise return an empty string
        if(AccountManagementFeature.get().isSupportGroupAccess()){
	        IUserGroups userGroups = securityProfile.getUserGroups();
	        if(null != userGroups){
	            Set<Id> ids = userGroups.getUserGroupIds(securityProfile.getSubject().getPrincipal());
	            StringBuilder filter = new StringBuilder();
	            filter.append(IndexField.USERGROUP_FIELD.getSolrField());
	            filter.append(":(");
	            for(Iterator<Id> it = ids.iterator(); it.hasNext();){
	                filter.append(it.next());
	                if(it.hasNext())
	                    filter.append(" OR ");
	            }
	            filter.append(")");
	            StringBuffer queryFilter = new StringBuffer("&fq=");
	            queryFilter.append(URLEncoder.encode(filter.toString(), "UTF-8"));
	            return queryFilter.toString();
	        }
        }
        return "";
    }
    
    protected String[] buildSortParam(Map<String, String[]> params){
        String[] sort = params.get("sort");
        if(sort != null && sort[0].length() > 0){
        	//Use the "sort" param directly, split on " " into field and order
            return sort[0].split(" ");
        }
        return null;
    }

    /**
     * Build filter string
     * @param params
     * @return
     * @throws IOException 
     */
    protected String buildFilters(Map<String,String[]> params) throws IOException {
        String filter = getParam(params, IndexField.ACCOUNT_ID_FIELD, false, null, ISolrSearchConstants.OR_OP);
        String typefilter = getParam(params, IndexField.ACCOUNT_TYPE, false, null, ISolrSearchConstants.OR_OP);
        if(typefilter.length() == 0 && filter.length() > 0){
        	return filter;
        }else if(typefilter.length() > 0 && filter.length() == 0){
        	return typefilter;
        }else if(typefilter.length() > 0 && filter.length() > 0){
            filter += ISolrSearchConstants.AND_OP+typefilter;
            return filter;
        }        
        return null;
    }
        
    
}
