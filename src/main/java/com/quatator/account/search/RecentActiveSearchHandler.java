/*
 * Serves recently used account lookups. processRequest puts the requested account ids, quoted and
 * joined by OR, into q, or falls back to id:*, which matches every document. It then adds an fq
 * built from account types and ids, an optional sort and row limit, and sends the query to the
 * shared Solr manager under the name account. An IOException is logged with the request map and
 * rethrown as APException.
 */
package com.quatator.account.search;

import com.quatator.account.IAccountConstants.IndexField;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.solr.manager.ISolrManager;
import com.quatator.solr.manager.SolrManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrQuery.ORDER;
import org.json.JSONObject;

/**
 * Search account for the following scenerios
 * 
 * 1. Most recently accessed account fetch using account id
 * 2. Most recently used accounts - all accounts, filtered by account type
 *
 */
public class RecentActiveSearchHandler extends AbstractSearchHandler{
    
    private static final Logger LOGGER = LoggingManager.getLogger(RecentActiveSearchHandler.class.getPackage().getName());

    
    @Override
    public JSONObject processRequest(Map<String, String[]> params) throws APException {
        
        try {
            SolrQuery solrQuery = new SolrQuery();
            solrQuery.add("wt", new String[]{"json"}); 
            StringBuffer searchParam = new StringBuffer();
            if(searchParam.length() == 0)
            	searchParam.append(getParam(params, IndexField.ACCOUNT_ID_FIELD, true, null, ISolrSearchConstants.OR_OP));
            
            if(searchParam.length() > 0)
                solrQuery.add("q", new String[]{searchParam.toString()});
            else
            	solrQuery.add("q", new String[]{"id:*"});

            
            String filters = buildFilters(params);
            // This class's buildFilters returns an empty string rather than null when no type or
            // id was sent, so a length check is enough.
            if(filters.length() > 0)
            	solrQuery.add("fq", new String[]{filters});
            String[] sortParam = buildSortParam(params);
            if(sortParam != null )
                solrQuery.setSort(sortParam[0], sortParam.length > 1 && sortParam[1].equals("desc") ? ORDER.desc : ORDER.asc);
            
            // Only the first rows value is used, passed through as given.
            String[] rows = params.get(ISolrSearchConstants.ROWS_FIELD);
            if(rows != null && rows[0].length()>0){
            	solrQuery.add(ISolrSearchConstants.ROWS_FIELD, new String[]{rows[0]});
            }
            
            // Make sure we find something
            // Filters can only be applied if q is defined so if not set the
            // filters as the query
            if (solrQuery.get("q") == null) {
                String fq = solrQuery.get("fq");
                solrQuery.remove("fq");
                solrQuery.add("q", new String[]{fq});
            }
            ISolrManager solrManager = SolrManager.getSolrManager();
            return solrManager.search(solrQuery, "account");
        }catch (IOException e) {
        	LOGGER.severe("Error searching account data for query param : " +params);
        	LOGGER.severe(e.getMessage());
        	throw new APException(e);
        }
   
    }
    
	   /**
     * Build final search param
     * @param params
     * @return
     * @throws IOException 
     */
    protected String buildSearchParam(Map<String, String[]> params) throws IOException{
        // Returns the first value entry URL-encoded as UTF-8, e.g. a b becomes a+b, or null when
        // it is missing or empty.
        String[] searchStr = params.get("value");
        if(searchStr != null && searchStr[0].length() > 0){
            return URLEncoder.encode(searchStr[0], "UTF-8");
        }
        return null;
    }

    @Override
    protected String[] buildSortParam(Map<String, String[]> params){
        // Splits the first sort entry on single spaces, e.g. creation_time desc gives field
        // creation_time and order desc; any other second word sorts ascending, and a missing or
        // empty entry gives null so no sort is set.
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
    @Override
    protected String buildFilters(Map<String,String[]> params) throws IOException{
        StringBuffer filters = new StringBuffer();
        filters.append(getParam(params, IndexField.ACCOUNT_TYPE, false, null, ISolrSearchConstants.OR_OP));
        filters.append(getParam(params, IndexField.ACCOUNT_ID_FIELD, false, " ", ISolrSearchConstants.OR_OP));
        return filters.toString();
    }
    


}
