package com.quatator.solr.filter;

import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.LocaleFactory;
import com.quatator.locale.LocaleStore;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.LoggingContext;
import com.quatator.logging.LoggingContextStore;
import com.quatator.logging.LoggingManager;
import com.quatator.security.audit.SecurityAuditor;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.solr.manager.SolrManager;
import com.quatator.solr.security.SolrSecurityManager;
import com.quatator.threading.ThreadLocalStorage;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.CharacterEncoding;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Every request must carry X-Quatator-Token-Type and a valid X-Quatator-Token. On a security
 * failure a JSON error is written and the chain is not continued.
 */
public class SolrFilter implements Filter
{

    @Override
    public void destroy()
    {
        // Nothing to do. Overriding stub method.
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException,
        ServletException
    {
        Logger logger = LoggingManager.getLogger(this.getClass().getPackage().getName());

        logger.fine("Validating inbound solr request...");
        // Each request gets its own performance transaction, which is always ended in the finally
        // block.
        long performanceTranId = PerfObjectCollector.beginTran();
        PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".doFilter");

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        try
        {
            // Determine the type of security/authentication the solr query requires
            SolrManager.SolrSecurityTokenType tokenType = determineSecurityTokenType(httpRequest);
            // Retrieve the security token
            String solrSecurityToken = httpRequest.getHeader("X-Quatator-Token");
            
            // tokenType is never null here, because determineSecurityTokenType throws instead.
            switch (tokenType)
            {
                case INTERNAL_SOLR_CLOUD:
                    // Solr Cloud requests are validated against the internal token
                    handleInternalSolrCloudRequest(solrSecurityToken, httpRequest, httpResponse);
                    break;
                case STANDARD_SOLR_QUERY:
                    handleStandardSolrQuery(solrSecurityToken, httpRequest, httpResponse);
                    break;
                default:
                    // Should never happen.   All valid tokenTypes should be case handled.
                    break;
            }

            logger.fine("Solr request is valid");
            // Reached only after the selected validation path passes without throwing.
            filterChain.doFilter(httpRequest, httpResponse);
        }
        catch (com.quatator.security.exception.SecurityException securityException)
        {
            // Only security exceptions are handled here. The audit record is written with no user,
            // and the error JSON is appended to the response body. Other exceptions propagate
            // after the finally block runs.
            SecurityAuditor.writeAuditRecord(null, httpRequest, null, securityException);
            JSONObject json = SolrManager.generateErrorJSON(securityException.getMessage());
            httpResponse.getWriter().append(json.toString());
            logger.log(Level.SEVERE, "Inbound solr request has caused a security exception. ", securityException);
        }
        finally
        {
            // NOTE: ThreadLocal values have to be cleared because this is executing outside of the typical
            // life cycle of our requests (i.e., we need to clear ThreadLocal values so that they do not leak).
            ThreadLocalStorage.clearAll();
            perfObject.stop();
            PerfObjectCollector.endTran(performanceTranId);
        }

    }

    /**
     * Determines which type of security token to use based on the 'X-Quatator-Token-Type' inbound request header.
     * 
     * @param httpRequest
     * @return the security token type of the request
     */
	protected SolrManager.SolrSecurityTokenType determineSecurityTokenType(HttpServletRequest httpRequest)
			throws com.quatator.security.exception.SecurityException {
		
		IResourceBundle rb = ResourceBundleManager.get()
				.getBundle(ILocaleConstants.SOLR_BUNDLE);
		
		String tokenTypeRqHeader = httpRequest.getHeader("X-Quatator-Token-Type");
		// A missing or empty header fails authentication with a localized message.
		if (StringUtilities.isEmpty(tokenTypeRqHeader)) {
			throw new AuthenticationFailedException(
					rb.getString("message.error_no_token_type"));
		}

		SolrManager.SolrSecurityTokenType tokenType = SolrManager.SolrSecurityTokenType
				.determineTokenType(tokenTypeRqHeader);
		// determineTokenType returns null for an unrecognized header value.
		if (tokenType == null) {
			throw new AuthenticationFailedException(rb.getString("message.error_token_type_invalid"));
		}
		
		return tokenType;
	}

    /**
     * The internal path sets no wrappers, locale or logging context. validateInternalToken throws
     * on failure.
     */
    protected void handleInternalSolrCloudRequest(String solrSecurityToken, HttpServletRequest httpRequest, HttpServletResponse httpResponse)
        throws com.quatator.security.exception.SecurityException
    {
        // Validate the inbound token, a failed validation will throw an exception
        SolrSecurityManager.get().validateInternalToken(solrSecurityToken, httpRequest, httpResponse);
    }

    /**
     * Handles a query from outside of SOLR CLOUD by using a token generated with the Quatator subject
     * 
     * @param solrSecurityToken
     * @param httpRequest
     * @param httpResponse
     * @throws com.quatator.security.exception.SecurityException 
     * @throws IOException 
     */

    protected void handleStandardSolrQuery(String solrSecurityToken, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws com.quatator.security.exception.SecurityException, IOException
    {
        SecurityModelFactory factory = SecurityModelFactory.get();
        // The wrappers are reassigned only to the local parameters. doFilter still passes its own
        // request and response down the chain.
        httpRequest = factory.createHttpServletRequestWrapper(httpRequest);
        // The encoding must be set before any parameter is read, since parameters are decoded on
        // first access.
        httpRequest.setCharacterEncoding(CharacterEncoding.get().getCharacterEncoding());
        httpResponse = factory.createHttpServletResponseWrapper(httpResponse);
        
        final String localeStr = httpRequest.getParameter("locale");
        if (!StringUtilities.isEmpty(localeStr)) {
        	// The locale parameter is split on underscores, so "en_US" becomes ["en", "US"].
        	final Locale locale = LocaleFactory.get().createLocale(localeStr.split("_"));
        	LocaleStore.setLocale(locale);
        }        
        
        // The logging context is set before token validation runs.
        LoggingContext loggingContext = new LoggingContext(httpRequest, httpResponse);
        LoggingContextStore.setLoggingContext(loggingContext);

        // Validate the inbound token, a failed validation will return a null subject
        if (SolrSecurityManager.get().validateTokenAndGetSubject(solrSecurityToken, httpRequest,
            httpResponse) == null)
        {
        	// A null subject means the token failed validation.
        	final IResourceBundle rb = ResourceBundleManager.get().getBundle(ILocaleConstants.SOLR_BUNDLE);
            throw new AuthenticationFailedException(rb.getString("message.error_token_invalid"));
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        // Nothing to do. Overriding stub method.
    }
}
