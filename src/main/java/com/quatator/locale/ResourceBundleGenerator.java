package com.quatator.locale;

import com.quatator.bootservice.BatchInitializer;
import com.quatator.connector.IConnector;
import com.quatator.connector.model.Connectors;
import com.quatator.connector.model.XArcConnector;
import com.quatator.connector.model.XArcRulesSet;
import com.quatator.logging.ConsoleAppLogger;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.Page;
import com.quatator.product.Product;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.product.locale.IResourceBundleInfoProvider;
import com.quatator.product.locale.ResourceBundleAssistant;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.product.locale.ResourceBundleEntryKey;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.provider.IModifier;
import com.quatator.trandef.provider.TransactionDefinitionProvider;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.CommandLineArgument;
import com.quatator.utils.CommandLineParser;
import com.quatator.utils.FileDirectory;
import com.quatator.xarc.rule.Message;
import com.quatator.xarc.rule.RuleException;
import com.quatator.xarc.rule.RuleSetManager;
import com.quatator.xarc.rule.RuleSetRuleHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * A utility used to aggregate and generate resource bundle files
 * from resource bundle entities that are defined within the AP
 * xml based resource definitions such as transaction definitions
 * and tables as well as any resource bundle entries
 */
public class ResourceBundleGenerator
{

    /**
     * The logger for this class.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(ResourceBundleGenerator.class.getPackage().getName());
    /**
     * This defines the argument key used to obtain this application argument.
     */
    private static final int OUTPUT_DIRECTORY_ARG_KEY = 0;
    /**
     * This defines the argument key used to obtain this application argument.
     */
    private static final int OUTPUT_RB_MAP_ARG_KEY = 1;
    /**
     * This defines the argument key used to obtain this application argument.
     */
    private static final int PRODUCT_ROOT_DIRECTORY_ARG_KEY = 2;
    /**
     * This defines the argument key used to obtain this application argument.
     */
    private static final int HELP_ARG_KEY = 3;
    /**
     * This defines the argument key used to obtain this application argument.
     */
    private static final int PRODUCT_INCLUDE_FILTER_KEY = 4;
    /**
     * This defines the argument key used to obtain this application argument.
     */
    private static final int APP_PROPERTIES_KEY = 5;
    /**
     * This defines the argument key used to obtain this application argument.
     */
    private static final int TARGET_LOCALE_KEY = 6;
    /**
     * This defines the argument key used to obtain this application argument.
     */
    private static final int RENDER_CORE_RESOURCE_BUNDLES_KEY = 7;
    /**
     * Stock GUID lengths.
     */
    private static final int GUID_LENGTH = 34;
    /**
     * The equals sign used to delimit a resource bundle key from its value.
     */
    private static final String EQUALS_SIQN = "=";
    /**
     * All products constant.
     */
    private static final String ALL_PRODUCTS = "ALL_PRODUCTS";
    /**
     * This defines a comment banner header used to aid in translation handoff.
     */
    private static final String COMMENT_BANNER = "###################################################################";
    /**
     * The template for vetting the command line for this application. 
     */
    private static final CommandLineArgument COMMAND_LINE_ARG_SETUP[] = {
            new CommandLineArgument("od", OUTPUT_DIRECTORY_ARG_KEY, "./generated_rbs"),
            new CommandLineArgument("out_rb_map", OUTPUT_RB_MAP_ARG_KEY, "./rb-map.properties"),
            new CommandLineArgument("id", PRODUCT_ROOT_DIRECTORY_ARG_KEY, null),
            new CommandLineArgument("include_products", PRODUCT_INCLUDE_FILTER_KEY, "ALL_PRODUCTS"),
            new CommandLineArgument("app_prop", APP_PROPERTIES_KEY, null),
            new CommandLineArgument("locale", TARGET_LOCALE_KEY, Locale.getDefault().toString()),
            new CommandLineArgument("include_core", RENDER_CORE_RESOURCE_BUNDLES_KEY, Boolean.FALSE.toString()),
            new CommandLineArgument("h", HELP_ARG_KEY, null), };
    /**
     * This will represent the output directory to which the resource bundles will be written to.
     */
    private final File outputDirectory;
    /**
     * This will represent the file representing the final resource bundle map..
     */
    private final File outputResourceBundleMap;
    /**
     * This will be used to initialize the AgencyPortal runtime.
     */
    private final BatchInitializer batchInitializer;
    /**
     * The set of product types that are <b>included</b> in the processing of this
     * utility. Transactions whose related product type is not in this set are skipped,
     * unless the set contains the all products constant.
     */
    private final Set<String> includedProducts;

    /**
     * Returns boolean indicating if all products are included or not.
     */
    private final boolean allProductsIncluded;

    /**
     * This dumps the instructions for the application to the console.
     */
    private static void printUsage()
    {
        ConsoleAppLogger.INFO.print("Usage: java " + ResourceBundleGenerator.class.getName());
        ConsoleAppLogger.INFO.print("\t\t-id <input product root directory>, no default, required");
        ConsoleAppLogger.INFO.print("\t\t-od <output directory to write the generated resource bundles to>, defaults to ./generated_rbs if not specified");
        ConsoleAppLogger.INFO.print("\t\t-out_rb_map <output resource bundle properties map>, defaults to ./rb-map.properties if not specified");
        ConsoleAppLogger.INFO.print("\t\t-include_products <input include product filter list>, defaults to all products");
        ConsoleAppLogger.INFO.print("\t\t-app_prop <input application properties to load>, no default, required");
        ConsoleAppLogger.INFO.print("\t\t-locale <input target locale>, defaulted to " + Locale.getDefault().toString());
        ConsoleAppLogger.INFO.print("\t\t-include_core <input flag governing whether or not to render resource bundles for core resource bundles>, defaulted to "
                + Boolean.FALSE.toString());
        ConsoleAppLogger.INFO.print("\t\t-h prints this screen");
    }

    /**
     * This map will contain a mapping of the resource bundle name to a file output
     * stream used to capture the associated resource bundle contents.
     */
    private final Map<ResourceBundleName, OutputStream> resourceBundleMap = new HashMap<ResourceBundleName, OutputStream>();
    /**
     * This properties object will be used to capture the map of resource
     * bundle impacting entity key property to the final unique resource bundle name.
     * <p>
     * It is the responsibility of this class to produce the following properties:
     * <ul>
     *   <li> resource bundle name key = unique resource bundle name
     * </ul>
     */
    private final Properties resourceBundleKeyMap = new Properties();
    /**
     * This will hold onto the target locale which is being worked against by this application.
     */
    private final Locale targetLocale;
    /**
     * This will be used to capture a boolean flag governing whether or not resource bundle content
     * for the AP core resource bundles should be rendered.
     */
    private final boolean renderCoreResourceBundles;
    /**
     * This will hold onto the state of keys already registered on a per resource bundle top level basis.
     */
    private final Map<ResourceEntityKey, Set<ResourceBundleEntryKey>> duplicateEntryPreventionMap = new HashMap<ResourceEntityKey, Set<ResourceBundleEntryKey>>();
    /**
     * This will hold onto any set of issues detected during resource bundle entry verification.
     */
    private final List<String> issuesDetected = new LinkedList<String>();

    /**
     * Constructs the generator, prepares the output locations and, when no product
     * definitions manager is supplied, starts up the AgencyPortal runtime.
     *
     * @param outputDirectory Holds onto the directory to which all resource bundle based
     *        content shall be rendered.
     * @param outputResourceBundleMap Holds onto the final fully qualified map file.
     * @param productRootDirectory Holds onto the directory representing the
     *            root of the product.
     * @param propertiesFile Holds onto the application properties to load.
     * @param targetLocale Holds onto the target locale with which to work against.
     * @param renderCoreResourceBundles Holds onto a boolean flag representing
     *            whether or not the core resource bundles should be rendered.
     * @param pdm The product definition manager; when null the AgencyPortal runtime is initialized here.
     * @param includedProducts Holds onto the set of included products.
     * @throws APException Thrown on any initialization error.
     */
    public ResourceBundleGenerator(File outputDirectory, File outputResourceBundleMap, File productRootDirectory,
            String propertiesFile,
            Locale targetLocale, boolean renderCoreResourceBundles,
            ProductDefinitionsManager pdm,
            Set<String> includedProducts) throws APException
    {
        this.renderCoreResourceBundles = renderCoreResourceBundles;
        this.targetLocale = targetLocale;
        LocaleStore.setLocale(this.targetLocale);
        this.outputDirectory = outputDirectory;
        FileDirectory.buildDirectory(this.outputDirectory, 2); // assume directory
        this.outputResourceBundleMap = outputResourceBundleMap;
        FileDirectory.buildDirectory(this.outputResourceBundleMap, 1);

        this.includedProducts = includedProducts;
        // The filter is all-or-named. If the set holds the ALL_PRODUCTS marker, every transaction
        // is processed regardless of any other names in it. The set is kept as passed, not copied,
        // so later changes by the caller affect filtering.
        allProductsIncluded = this.includedProducts.contains(ALL_PRODUCTS);

        ResourceBundleAssistant.setLocaleAware(true);

        // Batch initializer is not required if user sets the pdm
        if (pdm == null)
        {
            List<ResourceType> resourceProvidersToLoad = new ArrayList<ResourceType>();
            resourceProvidersToLoad.add(ResourceType.TDF);
            resourceProvidersToLoad.add(ResourceType.PAGE_LIBRARY);
            resourceProvidersToLoad.add(ResourceType.DTR_BEHAVIOR);
            resourceProvidersToLoad.add(ResourceType.XARC_REFERENCE);
            resourceProvidersToLoad.add(ResourceType.XARC_RULE);
            resourceProvidersToLoad.add(ResourceType.OPTION_LIST);
            resourceProvidersToLoad.add(ResourceType.WORK_ITEM_ASSISTANT);

            LOGGER.info("Initializing AgencyPortal runtime");
            batchInitializer = new BatchInitializer(productRootDirectory.getAbsolutePath(), propertiesFile,
                    resourceProvidersToLoad, "productDatabase.xml");
            batchInitializer.startup();
        }
        else
        {
            // When the caller supplies pdm, nothing is started here, and close leaves the runtime
            // alone.
            batchInitializer = null;
        }
    }

    /**
     * This method closes all resource bundle output streams, writes out the resource bundle map file
     * and shuts down the AgencyPortal runtime if it was started by this instance.
     * <p>
     * It's important to note that this method deletes and rewrites the map file every time it's invoked on the instance.
     * 
     * @throws IOException Thrown on close error.
     */
    public void close() throws IOException
    {
        // Streams are closed before the map file is written, and the runtime is shut down last.
        // Each call rewrites the map file from the current content of resourceBundleKeyMap. A
        // second call closes already closed streams, which FileOutputStream allows.
        for (final OutputStream os : resourceBundleMap.values())
        {
            os.close();
        }
        //
        // In this step, we write out all of the 
        // key property to resource bundle values.
        //
        ResourceBundleGenerator.safeDelete(outputResourceBundleMap);

        final FileOutputStream resourceBundleKeyMapFile = new FileOutputStream(outputResourceBundleMap);
        StringBuilder comments = new StringBuilder(outputResourceBundleMap.getName());
        comments.append(" auto generated by ");
        comments.append(this.getClass().getName());
        resourceBundleKeyMap.store(resourceBundleKeyMapFile, comments.toString());
        resourceBundleKeyMapFile.close();
        if (batchInitializer != null)
        {
            batchInitializer.shutdown();
        }
    }

    /**
     * This is the public entry point used to drive the aggregation of resource based content and the rendering of the
     * resource bundle content.
     * 
     * @return This method returns a list of strings representing the list of issues detected during resource bundle
     *         entry verification.
     * @throws APException On any <code>APException</code>.
     * @throws IOException On any <code>IOException</code>.
     */
    public List<String> generate() throws APException, IOException
    {
        // Reset issue state before attempt
        issuesDetected.clear();
        /**
         * TDF and XARC rule based content is handled in the same method.
         */
        generateTDFBasedResourceBundleEntries();
        /**
         * Handle core resource bundle content.
         */
        if (renderCoreResourceBundles)
        {
            // This runs after the TDF pass. Core bundles get their own streams, which are closed
            // in that method and never kept in resourceBundleMap.
            generateResourceBundleContentForCoreResourceBundles();
        }

        // This is the instance's own list. The next call to generate clears it, so a caller that
        // keeps the reference sees it emptied.
        return issuesDetected;
    }

    /**
     * Utility method to handle safe delete of a File handle.
     * 
     * @param file The input parameter file handle to delete.
     * @throws IOException IO exception.
     */
    private static void safeDelete(File file) throws IOException
    {
        if (file.exists())
        {
            if (!file.delete())
            {
                LOGGER.severe(String.format("Attempt to delete file: %s failed.", file));
            }
        }
    }

    /**
     * This is a worker method used to handle aggregation, rendering, and flushing to disk of fixed named resource
     * bundle content. This can be fairly large and is driven by simply walking the set of ResourceBundleName instances
     * registered with the AgencyPortal runtime.
     * 
     * @throws IOException on any <code>IOException</code>.
     */
    private void generateResourceBundleContentForCoreResourceBundles() throws IOException
    {
        ResourceBundleManager rbm = ResourceBundleManager.get();

        // Only bundles that are neither product definition oriented nor database sourced get a
        // file here.
        for (final ResourceBundleName resourceBundleName : ResourceBundleName.getRegisteredResourceBundleNames())
        {
            //
            // Filter out product definition oriented and database sourced
            // resource bundles; product definition content is handled by the TDF based generation.
            //
            if ((!resourceBundleName.isProductDefinitionOriented())
                    && (!resourceBundleName.getDataSourceType().equals(ResourceBundleName.DataSourceType.DATABASE)))
            {
                //
                // Now we must handle the fixed name resource bundles.
                // first we must create the appropriate 
                // resource bundle file and assign an output stream.
                //
                StringBuilder fileName = new StringBuilder(resourceBundleName.getName());
                fileName.append("_");
                fileName.append(targetLocale.toString());
                fileName.append(".properties");
                // For a bundle named Messages and locale en_US, this gives
                // Messages_en_US.properties, the base name plus locale suffix form ResourceBundle
                // looks up.
                File targetResourceBundleFile = new File(outputDirectory, fileName.toString());
                //
                // In this step, we purge 
                // all property files to ensure that we are not merging translations from the past.
                //
                ResourceBundleGenerator.safeDelete(targetResourceBundleFile);

                // Opening without append truncates any existing file, so old translations are not
                // merged even if the delete above failed. This holds unless the open itself
                // throws.
                final OutputStream os = new FileOutputStream(targetResourceBundleFile);
                //
                // We now write out comments.
                //
                List<String> comments = renderComments(targetResourceBundleFile);
                for (final String comment : comments)
                {
                    //
                    // Write out the comment to the file.
                    //
                    os.write(comment.getBytes());
                    os.write(AppProperties.LINE_BREAK.getBytes());
                }

                final IResourceBundle rb = rbm.getBundle(resourceBundleName);

                final Map<String, String> entries = rb.getEntries();
                for (final Map.Entry<String, String> entry : entries.entrySet())
                {
                    final String key = entry.getKey();
                    //
                    // We'll force ISO 8859-1 out the door for extra safety. 
                    //
                    final String localizedValue = entry.getValue();

                    //
                    // Write out the entry to the file.
                    //
                    os.write(toPropertiesText(key, true).getBytes("ISO-8859-1"));
                    os.write(EQUALS_SIQN.getBytes()); // delineate 
                    // Keys and values are escaped and encoded as ISO-8859-1, the encoding
                    // Properties.load uses for a byte stream.
                    os.write(toPropertiesText(localizedValue, false).getBytes("ISO-8859-1")); // force iso 8859_1 out the door.
                    os.write(AppProperties.LINE_BREAK.getBytes());

                }
                os.close();

            }
        }
    }

    /**
     * This method is used to check the contents of the <code>ResourceBundleEntry</code> to check for GUID style keys,
     * <code>null</code> keys and keys that contain the <code>EQUALS_SIQN</code>.
     * 
     * @param rbEntry The input parameter containing the resource bundle entry to verify.
     * @return This method returns a boolean that signifies whether the current entry is verified or not. 
     */
    private boolean verifyEntry(final ResourceBundleEntry rbEntry)
    {
        final ResourceBundleEntryKey key = rbEntry.getKey();
        boolean verified = true;
        String part;
        String issue;
        for (int ix = 0; ix < key.getPartCount(); ix++)
        {
            part = key.getPart(ix);
            issue = null;

            //
            // Verify the entry and report issues in a single location.
            //
            if (part.length() == GUID_LENGTH && part.startsWith("A") && part.endsWith("A"))
            {
                // Any part of exactly 34 characters that begins and ends with 'A' is treated as a
                // generated id. The 32 characters between are not inspected, and a 33 or 35
                // character part is never flagged.
                issue = "Resource bundle entry key contains a part which looks like a GUID. Please add an explicit meaningful id to the entity in question.";
            }
            else if (part.equals("null"))
            {
                // This matches the literal text null, which is what Java string conversion yields
                // when a null id is appended into a key part.
                issue = "Resource bundle entry key contained a null part.  Please add an explicit meaningful id to the entity in question.";
            }
            else if (part.contains(EQUALS_SIQN))
            {
                // The key is written raw in front of the '=' delimiter. An '=' inside it would
                // move the split point when the file is read back as properties and cut the key
                // short.
                issue = "Resource bundle entry key contained an equals sign which is forbidden.  Please change the id on the entity in question to not use an equals sign. If it is a field entity then consider using a shortened unique id.";
            }

            // The checks are exclusive per part, so each bad part yields exactly one issue, the
            // first check that matches. An entry with several bad parts yields several issues. The
            // part number is reported 1-based, so ix 0 is reported as part 1.
            if (issue != null)
            {
                verified = false;
                StringBuilder issueToTrack = new StringBuilder();
                issueToTrack.append("Issue detected with RB entry { RB name or RB name map key: ");

                ResourceBundleName rbName = rbEntry.getResourceBundleInfoProvider().getResourceBundleName();
                // Entries without a bundle name are reported by their bundle name key instead, the
                // same key getRBStream uses to derive a file name.
                if( rbName != null ) 
                {
                    issueToTrack.append(rbName.getName());
                }
                else 
                {
                    issueToTrack.append(rbEntry.getResourceBundleInfoProvider().getResourceBundleNameKey());
                }

                issueToTrack.append(", entry key: ");
                issueToTrack.append(key);
                issueToTrack.append(", entry key part: ");
                issueToTrack.append(ix + 1);
                issueToTrack.append(", value: '");
                issueToTrack.append(rbEntry.getValue());
                issueToTrack.append("', issue specifics: '");
                issueToTrack.append(issue);
                issueToTrack.append("' }");

                issuesDetected.add(issueToTrack.toString());
            }

        }
        return verified;

    }

    /**
     * Performs the actual writing operation per each item of the list of ResourceBundleEntry instances extracted either
     * from TDF/PDF or related artifacts.
     * 
     * @param entries This holds onto the ordered list of resource bundle entries to generate out the resource bundle
     *            content for.
     * @throws IOException Thrown on I/O error.
     */
    private void write(List<ResourceBundleEntry> entries) throws IOException
    {
        for (final ResourceBundleEntry rbEntry : entries)
        {
            // The verification result is not used here. An entry with a flagged key is still
            // written, and its issue only shows up in the list returned by generate.
            verifyEntry(rbEntry);

            final IResourceBundleInfoProvider rbInfoProvider = rbEntry.getResourceBundleInfoProvider();
            //
            // Get the key of the resource bundle name provider.
            //
            final ResourceEntityKey rbKey = rbInfoProvider.getResourceBundleNameKey();
            //
            // Get the set of entry keys already registered.
            //
            Set<ResourceBundleEntryKey> registeredEntryKeys = duplicateEntryPreventionMap.get(rbKey);
            if (registeredEntryKeys == null)
            {
                registeredEntryKeys = new HashSet<ResourceBundleEntryKey>();
                //
                // Register the store of registered entries into
                // the state store of prevention map.
                //    
                duplicateEntryPreventionMap.put(rbKey, registeredEntryKeys);
            }
            final ResourceBundleName rbName = rbInfoProvider.getResourceBundleName();

            // The stream is fetched before the duplicate and null checks, so a bundle file and its
            // header are created the first time a bundle key is seen, even if none of its entries
            // is ever written.
            final OutputStream os = getRBStream(rbKey, rbName);
            final String rbEntryValue = rbEntry.getValue();
            final ResourceBundleEntryKey rbEntryKey = rbEntry.getKey();
            //
            // This step shall ensure that we don't write duplicate translations for PDF based resource 
            // bundle entries. This is based on a simple top level
            // resource bundle key name mapped to a store of entry key names.
            //
            if (registeredEntryKeys.contains(rbEntryKey))
            {
                // Duplicate entry, skip it.
            }
            else
            {
                // An entry key is registered even when its value is null. A later entry with the
                // same key under the same bundle key is then dropped, even if it carries a value.
                // The first occurrence wins, so the order of the write calls decides which value
                // survives.
                registeredEntryKeys.add(rbEntryKey);
                //
                // If an entry value is present, write it out.
                //
                if (rbEntryValue != null)
                {
                    //
                    // Write out the resource bundle key
                    //
                    os.write(toPropertiesText(rbEntryKey.asString(), true).getBytes("ISO-8859-1"));
                    //
                    // delineate 
                    //
                    os.write(EQUALS_SIQN.getBytes());
                    //
                    // We'll force ISO 8859-1 out the door for extra safety. 
                    //
                    os.write(toPropertiesText(rbEntryValue, false).getBytes("ISO-8859-1")); // force iso 8859_1 out the door.
                    os.write(AppProperties.LINE_BREAK.getBytes());
                }
            }
        }
    }

    /**
     * Escapes the input text for a properties file, using unicode escapes for characters outside printable ASCII.
     * 
     * @param text The text to escape.
     * @param key Whether the text is a key, in which case all spaces are escaped.
     * @return The escaped text.
     */
    private static String toPropertiesText(final String text, final boolean key)
    {
        final StringBuilder out = new StringBuilder();
        for (int ix = 0; ix < text.length(); ix++)
        {
            final char c = text.charAt(ix);
            switch (c)
            {
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\f': out.append("\\f"); break;
                case '=': case ':': case '#': case '!': out.append('\\').append(c); break;
                case ' ': out.append((key || ix == 0) ? "\\ " : " "); break;
                default:
                    if (c < 0x20 || c > 0x7e)
                    {
                        out.append(String.format("\\u%04x", (int) c));
                    }
                    else
                    {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    /**
     * This will read all transactions and their associated entries from the
     * <code>TransactionDefinitionManager</code>. It shall then invoke
     * <code>generateDTRResourceBundleEntries</code> and
     * <code>generateXArcRuleResourceBundleEntries</code> for the respective transaction type.
     * 
     * @throws APException Thrown on application exception.
     * @throws IOException Thrown on I/O exception.
     */
    private void generateTDFBasedResourceBundleEntries() throws APException, IOException
    {
        final Transaction[] transactions = TransactionDefinitionManager.getAllTransactions();

        for (final Transaction transaction : transactions)
        {
            // The related product is looked up only when filtering is active. A transaction whose
            // product type is not in the set contributes nothing, including its modifiers and rule
            // messages.
            if (!allProductsIncluded)
            {
                final Product product = transaction.getRelatedProduct();

                if (!includedProducts.contains(product.getType()))
                {
                    continue;
                }
            }
            final List<ResourceBundleEntry> entries = transaction.getEntries();
            write(entries);
            
            /**
             * After writing out the transactional resource bundle entries, write out the DTR behavior based
             * content and the XArc rule based content.
             */

            generateDTRResourceBundleEntries(transaction);
            // Each transaction is processed in this order: its own entries, then entity modifiers,
            // then XArc rule messages. Write keeps the first value for a repeated entry key, so
            // changing this order changes which text ends up in a shared bundle.
            generateXArcRuleResourceBundleEntries(transaction);
        }
    }

    /**
     * This method walks the entity modifiers of the input transaction's definition provider and renders out their
     * resource bundle entries.
     * 
     * @param transaction The input transaction instance whose respective entity modifiers are used to drive the DTR
     *            resource bundle entry aggregation and rendering process.
     * @throws APException Thrown on any application Exception.
     * @throws IOException Thrown on any I/O Exception.
     */
    private void generateDTRResourceBundleEntries(Transaction transaction) throws APException, IOException
    {
        final TransactionDefinitionProvider tdp = transaction.getTransactionDefinitionProvider();
        /**
         * Iterate the entity modifiers.
         */
        for (final IModifier modifier : tdp.getEntityModifers())
        {
            // Modifier entries go through the same de-duplication as transaction entries, so a key
            // already written for this bundle key keeps its first value.
            write(modifier.getEntries());
        }
    }

    /**
     * This method walks all of the rule based related entities within a transactions and render out any/all resource
     * bundle related entries.
     * 
     * @param transaction The input parameter transaction used to drive this process.
     * @throws APException Thrown on any application exception.
     * @throws IOException Thrown on any I/O Exception.
     */
    private void generateXArcRuleResourceBundleEntries(final Transaction transaction) throws APException, IOException
    {
        try
        {
            for (final Page page : transaction.getAllPages())
            {
                //
                // Handle the display based connectors.
                //
                generateXArcRuleResourceBundleEntries(page.getConnectors(Connectors.Type.display));
                //
                // Handle the process based connectors.
                //
                generateXArcRuleResourceBundleEntries(page.getConnectors(Connectors.Type.process));

            }
        }
        catch (RuleException ruleException)
        {
            // Rule lookup failures are wrapped so that generate only throws APException or
            // IOException.
            throw new APException(ruleException);
        }
    }

    /**
     * Provides common rule handling for the two types of Connectors Process and Display
     * 
     * @param connectors The connector to process 
     * @throws RuleException for any RuleExceptions thrown
     * @throws IOException for any IOExceptions thrown
     */
    private void generateXArcRuleResourceBundleEntries(final Connectors connectors) throws RuleException, IOException
    {
        final List<IConnector> connectorList = connectors.getConnectors();

        for (final IConnector connector : connectorList)
        {
            // Only XArc connectors carry rule messages; other connector types are skipped.
            if (connector instanceof XArcConnector)
            {
                final XArcConnector xArcConnector = (XArcConnector) connector;

                final XArcRulesSet arcRulesSet = xArcConnector.getXArcRules();
                final List<RuleSetRuleHolder> ruleSetRuleHolders = RuleSetManager.getRuleSet(arcRulesSet);
                for (final RuleSetRuleHolder ruleSetRuleHolder : ruleSetRuleHolders)
                {
                    final List<Message> messages = ruleSetRuleHolder.getMessages();
                    for (final Message message : messages)
                    {
                        write(message.getEntries());
                    }
                }
            }
        }
    }

    /**
     * This method shall return the output stream associated with the input key. If this the first time such a stream
     * has been requested, an output stream shall be created and inserted into
     * <code>resourceBundleMap</code>.
     * 
     * @param rbKey The input parameter containing the key used to unique identify the stream.
     * @param rbName The input parameter containing the resource bundle name.
     * @return This method returns an output stream used to capture the input rb name content.
     * @throws IOException Thrown on any I/O Exception.
     */
    private OutputStream getRBStream(ResourceEntityKey rbKey, final ResourceBundleName rbName) throws IOException
    {
        ResourceBundleName rbNameToUse = rbName;
        // resourceBundleKeyMap serves two purposes: it records which bundle keys already have a
        // stream, and it is the content of the map file written by close. An entry is added only
        // on the first sight of a key.
        final String registeredRBName = resourceBundleKeyMap.getProperty(rbKey.asString());
        OutputStream os = null;
        //
        // In the case of a null resource
        // name being drawn back from the related resource bundle information
        // provider, we shall simply convert any
        // dots within the name to '_'.
        //
        if (rbNameToUse == null)
        {
            // Without a bundle name, the file name comes from the key text with every dot
            // replaced. For example, key text a.b.c gives bundle a_b_c and, for locale en_US, the
            // file a_b_c_en_US.properties. The dot is escaped because replaceAll takes a regular
            // expression, where a bare dot would match every character.
            String rbFileName = rbKey.asString();
            rbFileName = rbFileName.replaceAll("\\.", "_");
            rbNameToUse = new ResourceBundleName(rbFileName, true);
        }
        if (registeredRBName == null)
        {
            //
            // This is a first time resource present, write out an entry to the property map
            // to flag the fact that we have written out an entry for this resource.
            //
            resourceBundleKeyMap.put(rbKey.asString(), rbNameToUse.getName());
            //
            // First we must create the appropriate 
            // resource bundle file and assign an output stream.
            //
            StringBuilder fileName = new StringBuilder(rbNameToUse.getName());
            fileName.append("_");
            fileName.append(targetLocale.toString());
            fileName.append(".properties");
            File resourceBundleFile = new File(outputDirectory, fileName.toString());
            //
            // In this step, we purge 
            // all property files to ensure that we are not merging translations from the past.
            //
            ResourceBundleGenerator.safeDelete(resourceBundleFile);

            os = new FileOutputStream(resourceBundleFile);

            final List<String> comments = renderComments(resourceBundleFile);
            //
            // We now write out comments.
            //
            for (final String comment : comments)
            {
                //
                // Write out the comment to the file.
                //
                os.write(comment.getBytes());
                os.write(AppProperties.LINE_BREAK.getBytes());
            }

            resourceBundleMap.put(rbNameToUse, os);
        }
        else
        {
            // The stream is looked up by the name computed in this call. The name derived for a
            // given key must therefore compare equal to the one stored on first sight.
            os = resourceBundleMap.get(rbNameToUse);
        }
        return os;
    }

    /**
     * This methods renders out the comments for the input output stream.
     * 
     * @param resourceBundleFile The input resource bundle file used to obtain the comment related data from.
     * @return This returns the list of comments for a resource bundle file.
     */
    private List<String> renderComments(final File resourceBundleFile)
    {
        final List<String> comments = new ArrayList<String>();

        StringBuilder comment;
        // The header has five lines: the banner, three lines starting with the banner's first
        // character, and the banner again. That character is '#', so every header line is a
        // comment to a properties reader.
        comments.add(COMMENT_BANNER);
        comment = new StringBuilder();
        comment.append(COMMENT_BANNER.charAt(0));
        comment.append(' ');
        comment.append(resourceBundleFile.getName());
        comment.append(" auto generated on: ");
        // The time stamp uses the default locale, not the target locale.
        final APDate now = new APDate(Locale.getDefault());
        comment.append(now.getStringDateTime());
        comments.add(comment.toString());
        // The builder is reused, so clearing it after each add keeps one header line per comment.
        comment.delete(0, comment.length());
        comment.append(COMMENT_BANNER.charAt(0));
        comment.append(" By: ");
        comment.append(this.getClass().getName());
        comments.add(comment.toString());
        comment.delete(0, comment.length());
        comment.append(COMMENT_BANNER.charAt(0));
        comment.append(" Translated by:  ");
        comments.add(comment.toString());
        comments.add(COMMENT_BANNER);
        return comments;
    }

    /**
     * Utility main method handling command line args, running the generator and
     * reporting any detected issues to the console.
     * 
     * @param args The command line args.
     */
    public static void main(String[] args)
    {
        ResourceBundleGenerator rbg = null;
        try
        {
            LOGGER.info("Start resource bundle generator");
            LOGGER.info("Parsing command line");

            final CommandLineParser cmdLineParser = new CommandLineParser(COMMAND_LINE_ARG_SETUP);
            cmdLineParser.parse(args);
            final CommandLineArgument helpArg = cmdLineParser.getCommandLineArgument(HELP_ARG_KEY);
            // Help is handled first, so -h never starts the runtime or creates output.
            if (helpArg.isPresent())
            {
                printUsage();
                return;
            }
            final CommandLineArgument productRootDirectoryArg = cmdLineParser
                    .getCommandLineArgument(PRODUCT_ROOT_DIRECTORY_ARG_KEY);
            // Without a product root directory, nothing is generated and no output file is
            // created.
            if (productRootDirectoryArg.getValue() == null)
            {
                ConsoleAppLogger.ERROR.print();
                ConsoleAppLogger.ERROR.print("Missing required parameters - please recheck arguments.");
                ConsoleAppLogger.ERROR.flush();
                printUsage();
                return;
            }
            final CommandLineArgument outputDirectoryArg = cmdLineParser
                    .getCommandLineArgument(OUTPUT_DIRECTORY_ARG_KEY);
            //
            // Capture the resource bundle map argument.
            //
            final CommandLineArgument outputRBMapArg = cmdLineParser.getCommandLineArgument(OUTPUT_RB_MAP_ARG_KEY);
            final CommandLineArgument includeProductFilterArg = cmdLineParser
                    .getCommandLineArgument(PRODUCT_INCLUDE_FILTER_KEY);
            final CommandLineArgument appPropertiesArg = cmdLineParser
                    .getCommandLineArgument(APP_PROPERTIES_KEY);
            final CommandLineArgument targetLocaleArg = cmdLineParser
                    .getCommandLineArgument(TARGET_LOCALE_KEY);
            // Boolean.parseBoolean turns core rendering on only for the text true, in any case.
            // Any other value counts as false.
            final CommandLineArgument renderCoreResourceBundlesArg = cmdLineParser
                    .getCommandLineArgument(RENDER_CORE_RESOURCE_BUNDLES_KEY);
            //
            // Build the target locale from its '_' separated parts.
            //
            String[] localeParts = targetLocaleArg.getValue().split("_");

            Locale locale = LocaleFactory.get().createLocale(localeParts);

            final Set<String> includedProducts = new HashSet<String>();

            // Only the exact value ALL_PRODUCTS selects every product. Any other value is taken as
            // the list of product types to include.
            if (ALL_PRODUCTS.equals(includeProductFilterArg.getValue()))
            {
                includedProducts.add(ALL_PRODUCTS);
            }
            else
            {
                includedProducts.addAll(includeProductFilterArg.getMultiValues());
            }
            //
            // New up resource bundle generator via the public constructor.
            //
            rbg = new ResourceBundleGenerator(new File(outputDirectoryArg.getValue()),
                    new File(outputRBMapArg.getValue()), new File(productRootDirectoryArg.getValue()),
                    appPropertiesArg.getValue(),
                    locale, Boolean.parseBoolean(renderCoreResourceBundlesArg.getValue()),
                    null, includedProducts);

            //
            // Generate the output and report any detected issues.
            //
            List<String> issuesDetected = rbg.generate();
            // Issues do not stop generation. The bundle files are written either way; this block
            // only reports them.
            if (issuesDetected.size() == 0)
            {
                ConsoleAppLogger.INFO.print("No issues detected during resource bundle generation.");
            }
            else
            {
                ConsoleAppLogger.ERROR.print(Integer.toString(issuesDetected.size()), false);
                ConsoleAppLogger.ERROR.print(" issues were detected during resource bundle generation");
                for (String issue : issuesDetected)
                {
                    ConsoleAppLogger.ERROR.print(issue);
                }
                ConsoleAppLogger.ERROR
                        .print("SEVERE WARNING: All issues need to be resolved before translation process is initiated !");
            }
        }
        catch (Exception exception)
        {
            // Exceptions are logged, not rethrown, so main returns normally after a failure.
            ExceptionLogger.log(exception, ResourceBundleGenerator.class, "main");
        }
        finally
        {
            try
            {
                // close also runs after a failure, as long as construction succeeded. The map file
                // is then written with whatever was collected, and a runtime started by the
                // constructor is shut down.
                if (rbg != null)
                {
                    rbg.close();
                }
            }
            catch (IOException ioException)
            {
                ExceptionLogger.log(ioException, ResourceBundleGenerator.class, "main(finally)");
            }
            LOGGER.info("End resource bundle generator");
        }

    }
}
