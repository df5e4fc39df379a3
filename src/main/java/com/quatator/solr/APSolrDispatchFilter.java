package com.quatator.solr;

import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.solr.manager.SolrManager;
import com.quatator.solr.security.APSolrHttpRequestInterceptor;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.solr.client.solrj.impl.HttpClientConfigurer;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.servlet.SolrDispatchFilter;

public class APSolrDispatchFilter extends SolrDispatchFilter
{
    private static final Logger LOGGER = LoggingManager.getLogger(APSolrDispatchFilter.class.getPackage().getName());

    /**
     * The client configurer is installed through a static setter before the solr home check. It
     * therefore applies to Solr clients created in this JVM whether or not the engine starts here.
     */
    @Override
    public void init(FilterConfig config) throws ServletException
    {
        // Configure Solr client with internal security 
        HttpClientUtil.setConfigurer(new HttpClientConfigurer(){
            @Override
            protected void configure(DefaultHttpClient httpClient, SolrParams config) 
            {
                // Default settings are applied first. The interceptor then adds the internal Solr
                // Cloud token to every request from the client.
                super.configure(httpClient, config);
                httpClient.addRequestInterceptor(APSolrHttpRequestInterceptor.createInstance(SolrManager.SolrSecurityTokenType.INTERNAL_SOLR_CLOUD));
            }
        });

        PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".initialize");
        try {
            LOGGER.info("Starting initialization");
            
            // Determine if solr is configured for this instance
            String solrHome = redirectToSystemProperty("solr_home", "solr.solr.home");
            // The engine starts only when solr home is set. The property redirects below run
            // before super.init so the values are already system properties when Solr initializes.
            if (!StringUtilities.isEmpty(solrHome)) 
            {
                // Solr is configured for this app server - start the solr server.

                // Gather SOLR configuration information
                String host = redirectToSystemProperty("solr_cloud.node.host", "host");
                String port = redirectToSystemProperty("solr_cloud.node.hostPort", "portal.port");
                String context = redirectToSystemProperty("solr_cloud.node.hostContext", "hostContext");
                String zkHosts = redirectToSystemProperty("solr_cloud.zookeeperHosts", "zkHost");
                LOGGER.info(String.format("SOLR properties: solr.solr.home='%s', host='%s', portal.port='%s', hostContext='%s', zkHost='%s' user.dir='%s'", 
                        solrHome, host, port, context, zkHosts,
                        System.getProperty("user.dir")));                
                // Start the SOLR server
                super.init(config);
            } else {
                LOGGER.info("Solr home directory is not configured. Solr engine not started.");
            }
        } finally {
            // Timing is stopped even when initialization throws.
            perfObject.stop();
        }
    }
    
    /**
     * Checks if the provided system property is set in the environment and if not
     * if it is set in the Quatator Application properties.  If the system property 
     * is not configured but the application property is the application property value 
     * is used to configure the system property.
     * 
     * @param applicationPropertyName - application property key
     * @param systemPropertyName - system property key
     * @return The value of the system property or null if not configured
     */
    private String redirectToSystemProperty(String applicationPropertyName, String systemPropertyName) 
    {
        // Check if the value is already set in the environment
        final String systemProperty = System.getProperty(systemPropertyName);
        // An existing system property wins over the application property.
        if (!StringUtilities.isEmpty(systemProperty)) return systemProperty;
        
        // Check system configuration
        final String appProperty = AppProperties.getAppProperties().getStringProperty(applicationPropertyName, "");

        if (!StringUtilities.isEmpty(appProperty)) {
            LOGGER.info(String.format("Redirected Application Property named '%s' with the value '%s' -->  SystemProperty: %s", 
                    applicationPropertyName, appProperty, systemPropertyName));
            // This side effect sets a JVM-wide system property.
            System.setProperty(systemPropertyName, appProperty);
            return appProperty;
        }
        
        // Null when neither source has a non-empty value, because empty strings count as unset.
        return null;
        
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
        ServletException {

        PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".doFilter");
        LOGGER.fine("Begin SOLR dispatch");

        try {
            // Request and response are logged only when dispatch fails.
            doFilter(request, response, chain, false);
        } catch (IOException | ServletException exception) 
        {
            LOGGER.severe("SOLR dispatch exception; begin logging request and response messages:");
            LOGGER.severe("Request Message: " + request.toString());
            LOGGER.severe("Response Message : " + response.toString());
            ExceptionLogger.log(exception, this.getClass(), "doFilter");
            // Checked exceptions are rethrown unchanged after logging.
            throw exception;
        } catch (RuntimeException exception)
        {
            LOGGER.severe("SOLR dispatch exception; begin logging request and response messages:");
            LOGGER.severe("Request Message: " + request.toString());
            LOGGER.severe("Response Message : " + response.toString());
            ExceptionLogger.log(exception, this.getClass(), "doFilter");
            // Runtime exceptions are wrapped so callers see only the declared ServletException.
            throw new ServletException(exception);
        }
        finally 
        {
            perfObject.stop();
        }
        // Reached only when dispatch succeeds.
        LOGGER.fine("End SOLR dispatch");
    }

}
