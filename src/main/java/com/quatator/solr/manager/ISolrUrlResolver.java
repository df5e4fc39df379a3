package com.quatator.solr.manager;

/**
 * An interface that is responsible for obtaining the Solr URL with which to perform queries and
 * adding entries to Solr based on a particular core name.
 */
public interface ISolrUrlResolver {

    /**
     * @param coreName
     *            the core name which maps to the URL in which data access should be performed on for
     *            this particular solr server instance.
     * @return the URL in which data access should be performed for this particular solr server instance.
     */
    String resolveUrl(String coreName);
}
