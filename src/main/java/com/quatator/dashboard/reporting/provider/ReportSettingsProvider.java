package com.quatator.dashboard.reporting.provider;

import com.quatator.dashboard.reporting.model.ReportException;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileResource;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceRepository;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ObjectCache;
import com.quatator.utils.TimeBasedCacheRefresher;
import com.quatator.utils.XMLUtilities;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;

/**
 * Provides access to report settings (XML) that are otherwise loaded from the database
 * (table: <code>report</code> column <code>more_chart_settings</code>). Settings can also be
 * supplied as separate XML 'settings' files, one per report, so that more settings files can be
 * shipped without changing an existing database deployment.
 *
 */
public final class ReportSettingsProvider {

    /**
     * Logger for this package.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(ReportSettingsProvider.class.getPackage().getName());

    /**
     * The StringBuilder size used during creation of various paths and filenames.
     */
    private static final int STRINGBUILDER_SIZE = 32;

    /**
     * The default number of minutes before a ReportSettings instance option is considered
     * <b>stale</b> (for when
     * the <code>dashboard.report_settings_cache_age_in_minutes</code> property is not found during
     * initialization).
     */
    private static final int CACHE_AGE_DEFAULT = 30;

    /**
     * The default maximum number of items that will be stored in the cache of
     * report-settings (cache size).
     */
    private static final int CACHE_MAX_SIZE_DEFAULT = 10;

    /**
     * Represents the actual XML content that exists in either a file or package resource for
     * the purposes of using the report_settings file.
     * <p/>
     * An instance of this class represents the content of a report-settings XML file.
     *
     */
    private static final class ReportSettings {
        /**
         * This is storage for the 'resolved' resource for which the dashboards reports file
         * resides.
         */
        private final FileResource resource;

        /**
         * This stores the cached 'content' parsed from the file
         * <code>report_<strong>ReportId</strong>_settings.xml</code>.
         * <p/>
         * If the file is missing or empty, the content is <code>null</code>.
         */
        private final Document content;

        /**
         * Parses the resource holding the "settings file" associated with a report.
         *
         * @param resource the FileResource with which to pull the content, process - or not
         *                 (depending if it's filled
         *                 in).
         * @throws com.quatator.shared.APException
         */
        private ReportSettings(final FileResource resource) throws APException {
            // A missing or empty file gives null content, and that ReportSettings is still cached.
            // A parse failure is logged and rethrown, so no instance is built, nothing is cached,
            // and the next request for that report reads the file again.
            this.resource = resource;

              /* first, check if the resource (file) exists */
            final boolean resourceIsAvailable = resource.isAvailable();
            if (resourceIsAvailable) {

                  /* parse the content */
                final byte[] theBytes = (byte[]) resource.read();
                final String fileContents = new String(theBytes);

                // A zero-length file is treated like a missing one.
                if (fileContents.length() > 0) {

                    try {
                        this.content = XMLUtilities.createDocumentFromByteArray(theBytes);
                    } catch (final APException apException) {
                        ReportSettingsProvider.LOGGER.severe("Parsing issue with report settings XML file: '" + resource.getResourceId()
                                + "', parsing error text: " + apException.getMessage());
                        throw apException;
                    }
                } else {
                    this.content = null;
                }
            } else {
                this.content = null;
            }

              /* issue a message indicating the status of the report settings file (if loaded) */
            if (ReportSettingsProvider.LOGGER.isLoggable(Level.FINEST)) {
                final String reportSettingsFileMsg = "Report settings file: " + this.resource.getResourceId();

                if (resourceIsAvailable && this.content != null) {
                    ReportSettingsProvider.LOGGER.finest(reportSettingsFileMsg + " successfully loaded");
                } else {
                    ReportSettingsProvider.LOGGER.warning(reportSettingsFileMsg + " contained no content or could not be read");
                }
            }
        }

        /**
         * Returns the XML Document instance that exists for the Report Id or <code>null</code> if
         * none exists.
         *
         * @return the parsed XML Document instance for the report settings.
         */
        public Document getContent() {
            return this.content;
        }

        /**
         * Returns the FileResource instance containing the report settings.
         *
         * @return the FileResource
         */
        public FileResource getResource() {
            return this.resource;
        }

        /**
         * Create an instance using the report id.
         * <p/>
         * The location of the file can be either as a resource (i.e. within a package) or as
         * outside of a package (i.e. normal file). This is enabled within the
         * com.quatator.resource package. As a result, the path can contain the string,
         * <b><code>(asResource)</code></b> to indicate that the resource file is within a package.
         * <p/>
         * <p/>
         * Configured behavior as outlined previously is driven by the
         * configuration property <b><code>dashboard.report_settings_path</code></b>. How it is
         * used to obtain the resource can be described with the following pseudo code.
         * <pre>
         *  IF ( <code>property</code> contains <code>(asResource)</code> )
         *      THEN obtain it as a resource,
         *  ELSE obtain it as a file within the file system.
         * </pre>
         * <p/>
         * If the
         * <code>dashboard.report_settings_path</code> property is missing,
         * the resource will attempt to access a package resource at the path
         * <b><code>dashboard_report_settings/amcharts/report_<strong>REPORT_ID</strong>_settings.xml</code></b>.
         *
         * @param reportId the id of the report for which settings of interest.
         * @return the ReportSettings instance.
         * @throws APException in the case of non-functional filesystem issues.
         */
        public static ReportSettings create(final Id reportId) throws APException {
            final String defaultPath = "dashboard_report_settings/amcharts/";
            // The default keeps the (asResource) prefix, so without the property the file is
            // loaded from the classpath rather than the file system.
            String location = AppProperties.getAppProperties().getStringProperty("dashboard.report_settings_path",
                    "(asResource)" + defaultPath);

              /* ensure that the location path is terminated with a trailing '/'... irrespective of
              where it's
              * retrieved from
              */
            if (!location.endsWith("/")) {
                location = location + "/";
            }

              /* convert the report-id to a filesystem location that can be used with the
              appropriate service */
            final StringBuilder fileName = new StringBuilder(location);
            fileName.append("report_");
            fileName.append(reportId);
            fileName.append("_settings.xml");

            return new ReportSettings(new FileResource(fileName.toString()));
        }
    }


    /**
     * A Most Recently Used cache used to ensure that report-settings content is loaded one time
     * quickly.
     */
    private static final ObjectCache<Id, ReportSettings> MRUCACHE = ReportSettingsProvider.initializeCache();

    /**
     * Provide necessary 'hook' into the deployment for cases where hotfixes or hot reloads are
     * supported.
     * <p/>
     * Cached entries expire after a configured age, when the underlying resource has changed, or
     * when a previously missing settings file has become available through a hot reload.
     *
     */
    private static final class FileCacheRefresher extends TimeBasedCacheRefresher<ReportSettings> {

        /**
         * Within this object cache, it is said to be stale based on time or if the source file
         * being read has changed.
         *
         * @param ageInMinutes the age at which staleness (or refresh) of cached entry should be
         *                     considered to occur.
         */
        private FileCacheRefresher(final long ageInMinutes) {
            super(ageInMinutes);
        }

        /**
         * Determines whether or not the cached entry has expired. This is determined by obtaining
         * the <code>ReportSettings</code> cached entry and checking whether its resource is stale.
         * <p/>
         * Finally, if no content was found previously and hot reloads are supported, the
         * resource is checked again to see whether it can now be loaded.
         *
         * @param entry the <code>ReportSettings</code> entry for determining staleness.
         * @return <b>true</b> if the cached entry has expired; <b>false</b> otherwise.
         */
        @Override
        public boolean isStale(final ObjectCache.Entry<ReportSettings> entry) {

              /* first, check the base parent for staleness of age. */
            boolean isStale = super.isStale(entry);
            // Age is checked first, so an entry older than the configured minutes is always
            // dropped.
            if (isStale) {
                return isStale;
            }

              /* second, check to make sure the entry is 'fresh' in and of itself (may have been a hotfix). */
            final ReportSettings reportSettings = entry.getEntry();
            final FileResource reportSettingsResource = reportSettings.getResource();
            // A changed underlying file forces a reload even before the age limit.
            isStale = reportSettingsResource.isStale();
            if (isStale) {
                return isStale;
            }

              /* third, if content of the file was not available when previously checked and our configuration supports
              hot reloads, let's check it again to see if it's now suddenly available */
            if (reportSettings.getContent() != null) {
                  /* we know it was loaded.  We should be fine right now */
                return isStale;
            }

              /* is the resource repository configured for support hot reloads at all */
            if (!ResourceRepository.getRepository().supportsHotReloads()) {
                // Without hot reloads, a file that was missing stays reported as missing until the
                // age limit evicts the entry.
                return isStale;
            }

              /*
              * Since it wasn't read previously, it may be possible that the file is present because of
              the possibility of a
              * hot reload.  Maybe the file was not present the first time the dashboard was viewed, but
              it has been added
              * since then. Check again.
              */
            final StringBuilder resourceId = new StringBuilder(ReportSettingsProvider.STRINGBUILDER_SIZE);
            // getResourceId does not carry the (asResource) prefix, so it is added back here.
            // Otherwise the probe would look in the file system instead of the classpath.
            if (reportSettingsResource.getLoadMethod().equals(Resource.LoadMethod.AS_RESOURCE)) {
                resourceId.append("(asResource)");
            }
            resourceId.append(reportSettingsResource.getResourceId());

            final FileResource checkAgain = new FileResource(resourceId.toString());

            // True marks the entry stale once the file has appeared, so the next getSettings
            // builds and parses it again.
            return checkAgain.isAvailable();
        }
    }

    /**
     * Initializes a new instance of a Most Recently Used (MRU) cache of reportSettings type
     * objects. By default an object expires 30 minutes after it is first stored in the MRU cache
     * and the number of cached entries is 10.
     *
     * @return a reportSettings object MRU cache.
     */
    private static ObjectCache<Id, ReportSettings> initializeCache() {
        // Defaults are 30 minutes of age and 10 entries when the properties are absent.
        final int whenStale = AppProperties.getAppProperties().getIntProperty("dashboard.report_settings_cache_age_in_minutes",
                ReportSettingsProvider.CACHE_AGE_DEFAULT);
        final int maxSize = AppProperties.getAppProperties().getIntProperty("dashboard.report_settings_cache_max_size",
                ReportSettingsProvider.CACHE_MAX_SIZE_DEFAULT);
        return new ObjectCache<Id, ReportSettings>(new FileCacheRefresher(whenStale), maxSize);
    }

    // ********************************************************************************
    // Begin - Singleton Design Pattern
    // ********************************************************************************

    /**
     * The singleton instance of the report settings provider
     */
    private static final ReportSettingsProvider SINGLETON = new ReportSettingsProvider();

    /**
     * Returns the single instance of this class.
     *
     * @return
     */
    public static ReportSettingsProvider get() {
        return ReportSettingsProvider.SINGLETON;
    }

    // ********************************************************************************
    // End - Singleton Design Pattern
    // ********************************************************************************

    /**
     * Constructor intentionally not public for singleton pattern.
     */
    private ReportSettingsProvider() {
        super();
    }

    /**
     * Obtains the report settings (XML Document).
     *
     * @param reportId the id of the report for which settings are desired.
     * @return the XML Document representing the referenced reports settings.
     * @throws ReportException
     */
    public Document getSettings(final Id reportId) throws ReportException {
        try {
            // Lookup and update are separate calls, so concurrent misses for the same id may each
            // build an instance. The later update replaces the earlier one.
            ReportSettings reportSettings = ReportSettingsProvider.MRUCACHE.lookup(reportId);
            if (reportSettings == null) {
                reportSettings = ReportSettings.create(reportId);
                ReportSettingsProvider.MRUCACHE.update(reportId, reportSettings);
            }

            // Null means no file or an empty file. ReportDataProvider relies on this to fall back
            // to the database column.
            return reportSettings.getContent();
        } catch (final APException resourceException) {
            // Parse and resource failures reach callers only as ReportException.
            throw new ReportException(resourceException);
        }

    }

}
