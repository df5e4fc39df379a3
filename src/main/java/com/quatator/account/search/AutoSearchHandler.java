/*
 * Answers type-ahead account lookups. processRequest builds a Solr query that phrase-matches the
 * first value parameter against entity_name_search, returns at most five rows with a fixed field
 * list and highlighting, adds the inherited id/type filter and an optional sort, and hands the
 * query to the shared Solr manager.
 */
package com.quatator.account.search;

import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.solr.manager.ISolrManager;
import com.quatator.solr.manager.SolrManager;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrQuery.ORDER;
import org.json.JSONObject;

/**
 * Auto search handler. 
 * @See  - {@link AbstractSearchHandler}
 *
 */
public class AutoSearchHandler extends AbstractSearchHandler{
    
    private static final Logger LOGGER = LoggingManager.getLogger(AutoSearchHandler.class.getPackage().getName());

    @Override
    public JSONObject processRequest(Map<String, String[]> params) throws APException {
    	
        try {
        	SolrQuery query = new SolrQuery();
        	query.add("wt", new String[]{"json"});
        	query.add("hl", new String[]{"true"});
        	query.add("rows", new String[]{"5"});
        	String[] searchStrings = params.get("value");        	
            query.setParam("fl", new String[]{"id,account_number,entity_name,account_type,creation_time"});
            // The first value entry must be present. Backslashes are doubled before quotes are
            // escaped so the phrase stays closed, e.g. ab"c becomes entity_name_search:"ab\"c".
            query.setParam("q", new String[]{"entity_name_search:\""+ searchStrings[0].replace("\\", "\\\\").replace("\"", "\\\"")+"\"" });
        	String filter = buildFilters(params);
            // The inherited buildFilters returns null when neither account id nor account type was
            // sent, so fq is then left off.
            if(null != filter)
                query.setParam("fq", new String[]{filter});
            String[] sortParam = buildSortParam(params);
            if(sortParam != null ){
            	
                query.setSort(sortParam[0], sortParam.length > 1 && sortParam[1].equals("desc") ? ORDER.desc : ORDER.asc);
            }

            ISolrManager solrManager = SolrManager.getSolrManager();
            return solrManager.search(query, "account");
        }catch (IOException e) {
        	LOGGER.severe("Error searching account data for query param : " +params.toString());
        	LOGGER.severe(e.getMessage());
        	throw new APException(e);
        }
        
    }


}
