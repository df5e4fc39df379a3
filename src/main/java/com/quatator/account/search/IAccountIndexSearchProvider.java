package com.quatator.account.search;

import com.quatator.account.model.IAccount;
import com.quatator.shared.APException;

import java.sql.Connection;
import java.util.Map;

import org.json.JSONObject;

/**
 * Search Provider
 * This provider enables search search and index flow with different providers
 *
 */
public interface IAccountIndexSearchProvider {
    
    /**
     * Index the account document
     * @param con
     * @param account
     * @throws APException 
     */
    public void indexAccount(Connection con, IAccount account) throws APException;
    
    /**
     * Search accounts for given search types and on params
     * @param params
     * @param searchType
     * @return
     * @throws APException 
     */
    public JSONObject searchAccounts(Map<String, String[]> params, String searchType) throws APException;
    
    /**
     * Delete the indexed document by the account id
     * @param con 
     * @param accountId
     * @throws APException 
     */
    public void deleteAccount(Connection con, String accountId) throws APException;
    

}
