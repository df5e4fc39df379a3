package com.quatator.solr.security;

import com.quatator.base64.Base64;
import com.quatator.factory.GenericFactory;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.resource.FileResource;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.encryption.KeyStoreHandler;
import com.quatator.security.encryption.SecurePasswordFile;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ObjectCache;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.security.Key;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * The security manager responsible for securing requests coming from the Solr client used by
 * Quatator based projects. Enforces the creation of proper security tokens contained as headers on
 * the Solr http request / http response calls. As well, is responsible for validating those tokens and
 * enforcing the established security protocol.
 * </p>
 * 
 * <p>
 * This package is purely to allow an Quatator Solr client to communicate with an Quatator Solr
 * server. A security key shared by these two parties is used to create these tokens. The key is read
 * from the configured solr keystore.
 * </p>
 * 
 */
public class SolrSecurityManager implements ISolrSecurityManager {

    /**
     * In seconds; used when solr_token_valid_lifespan_in_seconds is not set.
     */
    private static final int DEFAULT_LIFESPAN_OF_TOKEN = 5;

    private static final int DEFAULT_CACHE_AGE = 2;

    private static final int DEFAULT_CACHE_SIZE = 500;

    private static final String EXPIRED_TOKEN_MSG_RB_NAME = "message.error_token_expired";

    private static final String INVALID_TOKEN_MSG_RB_NAME = "message.error_token_invalid";

    private static final String CACHE_AGE_PROPERTY_NAME = SolrSecurityManager.class.getName()
            + ".cache_stale_entry_age_in_minutes";

    private static final String CACHE_MAX_SIZE_PROPERTY_NAME = SolrSecurityManager.class.getName()
            + ".cache_max_size";

    private static final DateFormat SOLR_TOKEN_DATE_FORMAT = new SimpleDateFormat(
            "MM-dd-yyyy HH:mm:ss");

    /**
     * Static fields initialize in textual order. The instance built here already sees the cache
     * property names and date format declared above, but PASSWORD_FILE below is still null at this
     * point, so construction must not touch it.
     */
    private static final ISolrSecurityManager SOLR_SECURITY_MANAGER = createSolrSecurityManager();

    private static final String DEFAULT_SOLR_KEYSTORE_FILENAME = "(asResource)keystore/solr.key";

    private static final String KEY_ALIAS_NAME = "internal_solr_key";

    private static final String DEFAULT_PASSWORD_FILENAME = "(asResource)keystore/solr-info.bin";

    /**
     * The password file that allows access to the key store. Null if the file is not available.
     */
    private static final SecurePasswordFile PASSWORD_FILE = loadPasswordFile();

    /**
     * Base64 form of the keystore key, read on first use by getSolrSecurityKey and reused
     * afterwards.
     */
    private String solrSecurityKey;

    /**
     * Factory method that log exceptions and wrap it up during the initialization of this instance.
     * 
     * @return the security manager instance. Never null.
     */
    private static ISolrSecurityManager createSolrSecurityManager() {

        try {
            return (ISolrSecurityManager) GenericFactory.create("solr_security_manager",
                    "com.quatator.solr.security.SolrSecurityManager");
        } catch (APException e) {
            ExceptionLogger.log(e, SolrSecurityManager.class, "createSolrSecurityManager");
            throw new IllegalStateException("Unable to instantiate instance of SolrSecurityManager.",
                    e);
        }
    }

    /**
     * This cache holds the logged in subjects, by their login id, so that a subject is not logged in
     * again for every request.
     */
    private final ObjectCache<String, ISubject> subjectCache = new ObjectCache<String, ISubject>(
            CACHE_AGE_PROPERTY_NAME, DEFAULT_CACHE_AGE, CACHE_MAX_SIZE_PROPERTY_NAME,
            DEFAULT_CACHE_SIZE);

    /**
     * Returns null when the password file resource is not available.
     */
    private static SecurePasswordFile loadPasswordFile() {
        try {
            AppProperties props = AppProperties.getAppProperties();

            FileResource passwordFileResource = new FileResource(props.getStringProperty(
                    "solr_keystore_password_filename", DEFAULT_PASSWORD_FILENAME));
            if (!passwordFileResource.isAvailable()) {
                return null;
            }
            return SecurePasswordFile.load(passwordFileResource);
        } catch (IOException ioException) {
            // Uses the unchecked java.lang exception because a static initializer cannot throw a
            // checked one; an IO failure here fails initialization of this class.
            throw new java.lang.SecurityException(ioException);
        }
    }

    /**
     * @return The singleton instance to the security manager for solr.
     */
    public static ISolrSecurityManager get() {
        return SOLR_SECURITY_MANAGER;
    }

    @Override
    public String generateStandardToken(ISecurityProfile securityProfile) throws SecurityException {

        try {
            APDate now = APDate.now();
            // Token layout is key|loginId|timestamp. Neither the Base64 key nor the date format
            // contains '|', so the key and timestamp sit at fixed positions after splitting.
            String unecryptedToken = String.format("%s|%s|%s", getSolrSecurityKey(),
                    securityProfile.getSubject().getLoginId(),
                    now.getStringDate(getSolrSecurityTimestampFormatter()));

            // HEX encoding here must match the HEX decoding in getDecryptedTokenPieces.
            return CredentialsAgent.get().encrypt(unecryptedToken, null,
                    CredentialsAgent.EncodingType.HEX);
        } catch (SecurityException e) {
            ExceptionLogger.log(e, getClass(), "generateStandardToken");
            throw e;
        }
    }

    @Override
    public String generateInternalToken() throws SecurityException {
        try {
            APDate now = APDate.now();
            String unecryptedToken = String.format("%s|%s", getSolrSecurityKey(),
                    now.getStringDate(getSolrSecurityTimestampFormatter()));

            return CredentialsAgent.get().encrypt(unecryptedToken, null,
                    CredentialsAgent.EncodingType.HEX);
        } catch (SecurityException e) {
            ExceptionLogger.log(e, getClass(), "generateInternalToken");
            throw e;
        }
    }

    /**
     * @return the solr master security key in a single string format.
     * @throws SecurityException
     *             if anything is wrong.
     */
    protected String getSolrSecurityKey() throws SecurityException {
        if (solrSecurityKey == null) {
            try {
                Key key = readSolrSecurityKey();
                // Tokens compare this string form, so both sides must encode the same key bytes
                // the same way.
                solrSecurityKey = Base64.encodeBytes(key.getEncoded());
            } catch (SecurityException e) {
                throw new SecurityException(
                        "Failure to read solr key for solr securuity token generation", e);
            }
        }

        return solrSecurityKey;
    }

    /**
     * @return the master security key to use for the system.
     * @throws SecurityException
     *             if something goes wrong while trying to read the key.
     */
    protected Key readSolrSecurityKey() throws SecurityException {
        @SuppressWarnings("deprecation")
        String keystoreFilename = AppProperties.getAppProperties().getStringProperty(
                "solr_keystore_filename", DEFAULT_SOLR_KEYSTORE_FILENAME);

        if (PASSWORD_FILE == null) {
            throw new SecurityException(String.format(
                    "Failure to read the key '%s' for solr security token generation: the SecurePasswordFile for the solr keystore file named '%s' is not available",
                    KEY_ALIAS_NAME, keystoreFilename));
        }

        try {
            char[] password = PASSWORD_FILE.getPassword().toCharArray();
            KeyStoreHandler handler = new KeyStoreHandler(password, new FileResource(keystoreFilename));
            // The same password opens both the keystore and the key entry.
            return handler.getKey(KEY_ALIAS_NAME, password);
        } catch (SecurityException e) {
            throw new SecurityException(
                    String
                            .format(
                                    "Failure to read the key '%s' for solr security token generation, from the solr keystore file named '%s', using the SecurePasswordFile named '%s'",
                                    KEY_ALIAS_NAME, keystoreFilename, PASSWORD_FILE.getFileName()), e);
        }
    }

    /**
     * @return a clone of the static format used for date time translation of dates for the solr
     *         security tokens. Clone to be thread safe.
     */
    private static DateFormat getSolrSecurityTimestampFormatter() {
        return (DateFormat) SOLR_TOKEN_DATE_FORMAT.clone();
    }

    @Override
    public ISubject validateTokenAndGetSubject(String solrToken, HttpServletRequest request,
            HttpServletResponse response) throws SecurityException {

        String[] pieces = getDecryptedTokenPieces(solrToken);

        // Fewer than three pieces cannot be a standard token; an internal token, which has two, is
        // rejected here.
        if (pieces.length < 3) {
            throw new AuthenticationFailedException(getResourceBundle().getString(
                    INVALID_TOKEN_MSG_RB_NAME));
        }

        String solrKey = pieces[0];
        String loginId = pieces[1];
        String timestamp = pieces[2];

        // Expiry is checked before the key, and an unparsable timestamp is also reported as an
        // invalid token.
        validateTokenTimestamp(timestamp);

        if (!solrKey.equals(getSolrSecurityKey())) {
            throw new AuthenticationFailedException(getResourceBundle().getString(
                    INVALID_TOKEN_MSG_RB_NAME));
        }

        // A cache hit skips the provider lookup and the login; entries go stale after the
        // configured age.
        ISubject subject = subjectCache.lookup(loginId);

        if (subject != null) {
            return subject;
        }

        // login the subject now.
        ISecurityProfileManager securityProfileManager = SecurityProfileManager.get();
        ISecurityProvider securityProvider = securityProfileManager.getSecurityProvider();
        subject = securityProvider.getSubject(loginId);

        if (subject == null) {
            throw new AuthenticationFailedException(ResourceBundleManager.get().getExceptionText(
                    "message.Security.AuthenticationFailure"));
        } else {
            // The subject returned by login is what gets cached and returned, not the one from the
            // provider.
            subject = securityProfileManager.login(subject, request, response);
            subjectCache.update(loginId, subject);
        }
        return subject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validateInternalToken(String solrToken, HttpServletRequest request,
            HttpServletResponse response) throws SecurityException {

        String[] pieces = getDecryptedTokenPieces(solrToken);

        // A standard token passes this count, but its second piece is the login id, which then
        // fails to parse as a timestamp.
        if (pieces.length < 2) {
            throw new AuthenticationFailedException(getResourceBundle().getString(
                    INVALID_TOKEN_MSG_RB_NAME));
        }

        String solrKey = pieces[0];
        String timestamp = pieces[1];

        validateTokenTimestamp(timestamp);

        if (!solrKey.equals(getSolrSecurityKey())) {
            throw new AuthenticationFailedException(getResourceBundle().getString(
                    INVALID_TOKEN_MSG_RB_NAME));
        }
    }

    /**
     * @param encryptedToken
     *            the encrypted token to process
     * @return the token pieces split on the '|' character, as a string array.
     * @throws SecurityException
     *             if something goes wrong decrypting the token.
     */
    private String[] getDecryptedTokenPieces(String encryptedToken) throws SecurityException {
        // Null or empty tokens are rejected before any decryption is attempted.
        if (StringUtilities.isEmpty(encryptedToken)) {
            throw new AuthenticationFailedException(getResourceBundle().getString(
                    INVALID_TOKEN_MSG_RB_NAME));
        }

        String decryptedToken = CredentialsAgent.get().decrypt(encryptedToken,
                CredentialsAgent.EncodingType.HEX);

        // The '|' is escaped because split takes a regex. Trailing empty pieces are dropped, so
        // "key|" yields one piece and fails the count check.
        return decryptedToken.split("\\|");
    }

    /**
     * Validates the timestamp of the token provided. If it is not in the correct format or it is expired,
     * throws a {@link SecurityException}. Returns normally if the timestamp is OK.
     * 
     * @param timestamp
     *            the time stamp in string format.
     * @throws SecurityException
     *             if the timestamp is invalid or expired.
     */
    private void validateTokenTimestamp(String timestamp) throws SecurityException {
        APDate tokenTimestamp = null;
        try {
            tokenTimestamp = new APDate(timestamp, getSolrSecurityTimestampFormatter());
        } catch (ParseException parseException) {
            ExceptionLogger.log(parseException, getClass(), "validateTokenAndReadSubject");
            throw new AuthenticationFailedException(getResourceBundle().getString(
                    INVALID_TOKEN_MSG_RB_NAME), parseException);
        }

        // With the default of 5 seconds, a token stamped 10:00:00 stays valid until 10:00:05. The
        // timestamp comes from the generating machine's clock and is checked here against this
        // machine's clock.
        tokenTimestamp.addSeconds(AppProperties.getAppProperties().getIntProperty(
                "solr_token_valid_lifespan_in_seconds", DEFAULT_LIFESPAN_OF_TOKEN));

        APDate now = APDate.now();
        // Only a strictly earlier expiry fails, so a token checked exactly at its expiry second
        // still passes.
        if (APDate.compare(tokenTimestamp, now) < 0) {
            throw new AuthenticationFailedException(getResourceBundle().getString(
                    EXPIRED_TOKEN_MSG_RB_NAME));
        }
    }

    /**
     * @return An <code>IResourceBundle</code> corresponding to the Solr bundle, used for I18N messages.
     */
    private IResourceBundle getResourceBundle() {
        return ResourceBundleManager.get().getBundle(ILocaleConstants.SOLR_BUNDLE);
    }

}
