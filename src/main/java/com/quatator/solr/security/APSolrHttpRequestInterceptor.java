package com.quatator.solr.security;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.solr.manager.SolrManager;
import com.quatator.utils.AppProperties;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * <p>
 * An Http Request Interceptor responsible for setting up the appropriate type of security token
 * for the requests made by the active agent.
 * </p>
 * 
 */
public class APSolrHttpRequestInterceptor implements HttpRequestInterceptor {

    private static final String SOLR_REQ_INTERCEPTOR_CLASS_PROPNAME = "solr_http_request_interceptor";

    private final SolrManager.SolrSecurityTokenType tokenType;

    /**
     * Constructor.
     * 
     * @param tokenType
     *            the type of token to set up for this http request.
     */
    public APSolrHttpRequestInterceptor(SolrManager.SolrSecurityTokenType tokenType) {
        this.tokenType = tokenType;
    }

    /**
     * @param tokenType
     *            the type of token to set up for this http request.
     * @return a newly created instance of {@link APSolrHttpRequestInterceptor}.
     */
    public static APSolrHttpRequestInterceptor createInstance(SolrManager.SolrSecurityTokenType tokenType) {
        try {
            // The factory builds the class named by the property and passes tokenType as the only
            // constructor argument, so a configured subclass needs a constructor taking just the
            // token type.
            return (APSolrHttpRequestInterceptor) GenericFactory.create(SOLR_REQ_INTERCEPTOR_CLASS_PROPNAME,
                    APSolrHttpRequestInterceptor.class.getName(), new Object[] { tokenType });
        } catch (APException e) {
            ExceptionLogger.log(e, APSolrHttpRequestInterceptor.class, "createInstance");
            // The class name is looked up again only so the error message shows which class failed
            // to build.
            String className = AppProperties.getAppProperties().getStringProperty(
                    SOLR_REQ_INTERCEPTOR_CLASS_PROPNAME,
                    APSolrHttpRequestInterceptor.class.getName());
            throw new IllegalStateException(
                    "Could not initialize APSolrHttpRequestInterceptor instance. Classname used: "
                            + className, e);
        }
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        // Add the Quatator specific Solr token type header.
        request.addHeader("X-Quatator-Token-Type", tokenType.getRequestHeader());

        // Token types not listed here get only the type header added above and no token header.
        switch (tokenType) {
        case STANDARD_SOLR_QUERY:
            processStandardSolrQuery(request, context);
            break;

        case INTERNAL_SOLR_CLOUD:
            processInternalSolrCloudRequest(request, context);
            break;

        default:
            break;
        }
    }

    /**
     * Adds an appropriate token to the given request object to indicate the internal solr cloud
     * communication.
     * 
     * @param request
     *            the request whose header is being modified.
     * @param context
     *            the context.
     */
    protected void processInternalSolrCloudRequest(HttpRequest request, HttpContext context) {
        try {
            String requestToken = SolrSecurityManager.get().generateInternalToken();
            // If token generation fails, the request is still sent without this header; the
            // failure is only logged.
            request.addHeader("X-Quatator-Token", requestToken);
        } catch (SecurityException e) {
            ExceptionLogger.log(e, getClass(), "process");
        }
    }

    /**
     * Adds an appropriate token to the given request object based on the current login state.
     * 
     * @param request
     *            the request whose header is being modified.
     * @param context
     *            the context.
     */
    protected void processStandardSolrQuery(HttpRequest request, HttpContext context) {
        // Acquired outside the try, so only token generation failures are logged and swallowed;
        // the request then goes out with no token header.
        ISecurityProfile profile = SecurityProfileManager.get().acquire();
        try {
            String requestToken = SolrSecurityManager.get().generateStandardToken(profile);
            request.addHeader("X-Quatator-Token", requestToken);
        } catch (SecurityException e) {
            ExceptionLogger.log(e, getClass(), "process");
        }
    }
}
