/*
 * Holds the field names, padded boolean operators and enums shared by the account search handlers.
 */
package com.quatator.account.search;

/**
 * Index search constants
 *
 */
public interface ISolrSearchConstants {
    
    //Main search query parameters
    public static final String SEARCH_FIELD ="entity_name_search";
    
    public static final String SEARCH_ID_FIELD ="id";

    
    // Operators
    
    public static final String AND_OP = " AND ";
    
    /**
     * Both operators carry surrounding spaces so they can be concatenated directly between field
     * clauses.
     */
    public static final String OR_OP = " OR ";
    
    /**
     * Parameter to request maximum number of results
     */
    public static final String ROWS_FIELD = "rows";
    
    public static final String USERGROUP_FIELD = "userGroupId";

    
    public static enum SearchType{
        AUTOSEARCH,
        SEARCH,
        EXACTSEARCH,
        RECENTSEARCH,
        ADD,
        UPDATE,
        DELETE;

        
        /**
         * Every constant prints the names of all seven constants, each followed by a space, e.g.
         * AUTOSEARCH SEARCH EXACTSEARCH RECENTSEARCH ADD UPDATE DELETE; createHandler puts this
         * into its invalid-type message.
         */
        @Override
        public String toString() {
            SearchType[] types = values();
            StringBuffer buff = new StringBuffer();
            for (SearchType type : types) {
                buff.append(type.name());
                buff.append(" ");
            }
            return buff.toString();
        }
        
    }
    
    /**
     * Solr response types
     *
     */
    public static enum SolrResponseType{
        JSON,
        XML;
    }
    
    

}
