/*
 * Serves the full account search. processRequest turns the search value, account number, tax id,
 * city, zip and state parameters into quoted field clauses joined into q, falling back to
 * account-id clauses and then to id:*. An fq combining account id and account type, an optional
 * sort and highlighting are added before the query goes to the shared Solr manager under the name
 * account. An IOException is logged with the request map and rethrown as APException.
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
 * Search Handler
 * @See  - {@link AbstractSearchHandler}
 * @See - {@link ISolrSearchConstants.SearchType}
 *
 */
public class SearchHandler extends AbstractSearchHandler {
    private static final Logger LOGGER = LoggingManager.getLogger(SearchHandler.class.getPackage().getName());

    @Override
    public JSONObject processRequest(Map<String, String[]> params) throws APException {
        
        try {
            SolrQuery solrQuery = new SolrQuery();
            StringBuffer query = new StringBuffer();
            solrQuery.add("wt", new String[]{"json"});            
        	solrQuery.add("hl", new String[]{"true"});
        	StringBuffer searchParam = new StringBuffer();
        	searchParam.append(getParam(params, IndexField.SEARCH_VALUE_FIELD, true, null, ISolrSearchConstants.AND_OP));
        	// Every clause after the first is given a leading space, and multiple values of one
        	// field are joined with AND, e.g. value acme and city Paris give S:"acme" C:"Paris",
        	// where S and C are the fields' Solr names.
        	searchParam.append(getParam(params, IndexField.ACCOUNT_NUMBER_FIELD, true, " ", ISolrSearchConstants.AND_OP));
        	searchParam.append(getParam(params, IndexField.TAXID_FIELD, true, " ", ISolrSearchConstants.AND_OP));
        	searchParam.append(getParam(params, IndexField.CITY_FIELD, true, " ", ISolrSearchConstants.AND_OP));
        	searchParam.append(getParam(params, IndexField.ZIP_FIELD, true, " ", ISolrSearchConstants.AND_OP));
        	searchParam.append(getParam(params, IndexField.STATE_FIELD, true, " ", ISolrSearchConstants.AND_OP));
        	// Account ids are only used for q when none of the six fields produced a clause; they
        	// are joined with OR.
        	if(searchParam.length() == 0)
            	searchParam.append(getParam(params, IndexField.ACCOUNT_ID_FIELD, true, null, ISolrSearchConstants.OR_OP));
        	if(searchParam.length() == 0)
        		query.append("id:*");
        	else
        		query.append(URLEncoder.encode(searchParam.toString(), "UTF-8"));

            // q receives the clauses as built, or id:* when nothing was sent, which matches every
            // document.
            solrQuery.add("q", new String[]{searchParam.length() == 0 ? query.toString() : searchParam.toString()});
            String filter = buildFilters(params);
            if(null != filter)
                solrQuery.setParam("fq", new String[]{filter});
            String[] sortParam = buildSortParam(params);
            if(sortParam != null)
            	solrQuery.setSort(sortParam[0], sortParam.length > 1 && sortParam[1].equals("desc") ? ORDER.desc : ORDER.asc);
            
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

    
    /**
     * Build filter string
     * @param params
     * @return
     * @throws IOException 
     */
    @Override
    protected String buildFilters(Map<String,String[]> params) throws IOException{
        // Returns id clauses, type clauses, or both joined with AND, e.g. ids 7 and 9 with type P
        // give I:7 OR I:9 AND T:P; it returns null when neither parameter has a value, which the
        // caller treats as no fq.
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
