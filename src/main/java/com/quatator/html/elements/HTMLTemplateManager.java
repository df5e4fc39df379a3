package com.quatator.html.elements;

import com.quatator.bootservice.IBootServiceIntf;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileResource;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Holds a collection of template HTML statements (ie. HTML text for elements). <br>
 * These HTML text snippets are used by the HTMLRenderer when rendering page components such as tables, text entries,
 * etc.
 * 
 */
public class HTMLTemplateManager implements IBootServiceIntf, IResourceDestroyer {

	/**
	 * Logger instance.
	 */
	private static final Logger LOGGER = LoggingManager.getLogger(HTMLTemplateManager.class.getPackage().getName());

	/**
	 * AppProperties instance.
	 */
	private static final AppProperties APP_PROPERTIES = AppProperties.getAppProperties();

	/**
	 * Whether this bootInitableInstance is initialized.
	 */
	private static boolean initialized = false;

	/**
	 * Shared by all instances. It maps a template name to its token list and is filled by init. A
	 * later definition of the same name replaces an earlier one.
	 */
	private static Map<String, List<String>> templateDefinitions = new HashMap<String, List<String>>(20);

	// definition file keyword definitions
	private static final String BEGIN_MARKER = "*BEGIN";
	private static final String END_MARKER = "*END";
	private static final int BEGIN_MARKER_LENGTH = BEGIN_MARKER.length();
	/**
	 * The name starts one character past the marker, so "*BEGIN TEXT" yields "TEXT" after
	 * trimming.
	 */
	private static final int TEMPLATE_NAME_START_POSITION = BEGIN_MARKER_LENGTH + 1;
	private static final int END_MARKER_LENGTH = END_MARKER.length();

	/**
	 * File resource for product level HTML element definitions file.
	 */
	private static final FileResource PRODUCT_LEVEL_HTML_DEFINITIONS_TEXT_RESOURCE = new FileResource(
			"(asResource)properties/html_element_definitions.txt");

	/**
	 * Creates a {@link HTMLTemplateManager} instance.
	 */
	public HTMLTemplateManager() {
		// Registered at construction so that release() runs at application shutdown.
		ApplicationShutdownOfficer shutdownOfficer = ApplicationShutdownOfficer.getApplicationShutdownOfficer();
		shutdownOfficer.register(this);
	}

	/**
	 * Initializes the object.
	 * 
	 * @throws IllegalStateException
	 *             when the object has already been initialized.
	 */
	@Override
	public boolean init() {
		// init never sets the flag itself; flagAsInitialized sets it from outside.
		if (initialized) {
			throw new IllegalStateException("Object already initialized.");
		}

		try {
			load();
			return true;
		} catch (Exception ex) {
			ExceptionLogger.log(ex, HTMLTemplateManager.class, "init");
		}
		return false;
	}

	/**
	 * Return the template (specified by name) <br>
	 * .
	 */
	public static List<String> getTemplate(String name) {
		List<String> temp = templateDefinitions.get(name);

		if (temp == null) {
			throw new IllegalArgumentException("No html template definition found for element named ==> " + name);
		}
		// Returns a copy, so callers can replace variables without altering the stored template.
		return new ArrayList<String>(temp);
	}

	/**
	 * Opens the HTML element definition text file and returns a reference to a BufferedReader for that file.
	 * 
	 * @param fileResource
	 *            - the file resource to open
	 * @return BufferedReader - reference to the opened file
	 * @throws IOException
	 */
	private static BufferedReader openHTMLDefinitionsFile(final FileResource fileResource) throws IOException {
		// Reads with the platform default charset.
		InputStreamReader isReader = new InputStreamReader(fileResource.open());
		return new BufferedReader(isReader);
	}

	/**
	 * Loads the HTML template definitions map, using the product level resource and the files specified in the app
	 * configuration file.
	 * 
	 * @throws IOException
	 */
	private static void load() throws IOException {
		// Tracks how many templates were loaded, for reporting and to detect an empty load.
		int totalTemplates = 0;

		// Start with product level (default) definitions.
		if (PRODUCT_LEVEL_HTML_DEFINITIONS_TEXT_RESOURCE.isAvailable()) {
			// Product definitions load first so that partner files listed in the property can
			// override templates of the same name.
			totalTemplates += loadResource(PRODUCT_LEVEL_HTML_DEFINITIONS_TEXT_RESOURCE);
		}

		// Next, check to see if there is/are partner level template definition files to load and
		// overwrite any product level keys if they have the same name.

		if (APP_PROPERTIES.getStringProperty(IHTMLConstants.HTML_TEMPLATE_FILE, null) != null) {
			// Several files may be listed; they load in order and the last one wins.
			List<String> htmlDefintionsFileList = APP_PROPERTIES.getPropertyAsTokens(IHTMLConstants.HTML_TEMPLATE_FILE);
			for (String fileName : htmlDefintionsFileList) {
				FileResource fileResource = new FileResource(fileName);
				totalTemplates += loadResource(fileResource);
			}
		}

		if (totalTemplates == 0) {
			throw new IOException(
					"No template lines loaded!!! Possible formatting issue with html element definitions resource file.");
		}
		LOGGER.info(totalTemplates + " HTML element template definitions loaded");
	}

	/**
	 * Loads the HTML template definitions from the supplied resource into the definitions map.
	 * 
	 * @return the total number of templates loaded
	 * 
	 * @throws IOException
	 */
	private static int loadResource(final FileResource fileResource) throws IOException {
		final BufferedReader reader = openHTMLDefinitionsFile(fileResource);

		boolean haveBegin = false;
		int counter = 0;
		String templateName = null;
		List<String> templateLines = null;

		try {
			String textIn = null;
			while ((textIn = reader.readLine()) != null) {
				// A begin line must be longer than 8 characters, so "*BEGIN X" is ignored. While a
				// template is open, a "*BEGIN" line is treated as template text, and lines outside
				// templates are skipped.
				if (!haveBegin && textIn.length() > 8 && textIn.substring(0, BEGIN_MARKER_LENGTH).equals(BEGIN_MARKER)) {
					haveBegin = true;
					templateName = textIn.substring(TEMPLATE_NAME_START_POSITION, textIn.length()).trim();
					templateLines = new ArrayList<String>(10);
					LOGGER.finest("Loading html template named: " + templateName);
				} else if (haveBegin && textIn.length() > 3 && textIn.substring(0, END_MARKER_LENGTH).equals(END_MARKER)) {
					// If the mapping is already in the map, it gets overwritten.
					if (templateDefinitions.containsKey(templateName)) {
						LOGGER.info("Overwriting HTML definitions with template name: '" + templateName + "'");
					}
					// Reached on any line starting with "*END"; a bare "*END" is enough.
					templateDefinitions.put(templateName, templateLines);
					haveBegin = false;
					counter++;
				} else if (haveBegin) {
					// Every line inside a template is tokenized, and a blank line still adds a
					// "\r\n" entry.
					processText(textIn, templateLines);
				}
			}

		} finally {
			reader.close();
		}
		// A template still open at end of file is never stored or counted.
		return counter;
	}

	/**
	 * We use a StreamTokenizer to break out the template elements (strings, symbols, etc.) so that we can deal with
	 * each one individually. Each HTML template is stored in a separate List, which makes it easy to do a simple
	 * replace when rendering values (e.g. tip, help, etc.) in the middle of a template.
	 * 
	 * @param text
	 * @param templateLines
	 * @throws IOException
	 */
	private static void processText(String text, List<String> templateLines) throws IOException {

		StringReader stringReader = new StringReader(text);
		StreamTokenizer st = new StreamTokenizer(stringReader);
		st.eolIsSignificant(false);
		st.slashSlashComments(false);
		st.slashStarComments(true);
		// '@' becomes a word character, so a variable such as "@id" is read as one word token.
		st.wordChars('@', '@');
		st.ordinaryChar('\t');
		st.ordinaryChar(' ');
		st.ordinaryChar('"');
		st.ordinaryChar('.');
		st.ordinaryChar('/');
		st.ordinaryChars('0', '9');
		st.ordinaryChar('-');
		st.ordinaryChar('\'');
		st.ordinaryChar('`');

		StringBuilder buffer = new StringBuilder(100);
		// Splits text from variables. For example, <input id="@id"> becomes ["<input id=\"",
		// "@id", "\">\r\n"]. The text before a variable is added even when it is empty.
		int token = st.nextToken();
		while (token != StreamTokenizer.TT_EOF) {
			switch (token) {
			case StreamTokenizer.TT_WORD:
				// Word tokens have a non-empty sval, so taking the first character is safe.
				if (st.sval.substring(0, 1).equals("@")) {
					templateLines.add(buffer.toString());
					LOGGER.finest("Added token to List ==> " + buffer.toString());

					templateLines.add(convertSVAL(st.ttype, st.sval));
					LOGGER.finest("Added token to List ==> " + convertSVAL(st.ttype, st.sval));
					buffer = new StringBuilder(100);
					token = st.nextToken();
					continue;
				}
				break;
			default:
				break;
			}
			buffer.append(convertSVAL(st.ttype, st.sval));
			token = st.nextToken();
		}
		// Add a line feed character if we are creating a single line from the file entries
		buffer.append("\r\n");
		templateLines.add(buffer.toString());
		LOGGER.finest("Added token to List ==> " + buffer.toString());
	}

	/**
	 * Convert the supplied value. Helps avoid creating a NULL String by unexpected characters in the file.
	 * 
	 * @param type
	 * @param sval
	 * @return String
	 */
	private static String convertSVAL(int type, String sval) {
		// Ordinary characters leave sval null, and ttype holds the character itself.
		return sval == null ? convert(type) : sval;
	}

	/**
	 * Converts the integer value of the type to a string.
	 * 
	 * @param type
	 * @return
	 */
	private static String convert(int type) {
		char[] c = { (char) type };
		return new String(c);
	}

	/**
	 * Gets the name of the object which can be logged.
	 * 
	 * @return this classes name
	 */
	@Override
	public String getName() {
		return getClass().getName();
	}

	/**
	 * Sets the bootInitialized flag if initialization occurs AND is successful.
	 */
	@Override
	public void flagAsInitialized(boolean flag) {
		initialized = flag;
	}

	/**
	 * Releases the loaded template definitions.
	 */
	@Override
	public void release() throws APException {
		// The map is nulled, so getTemplate must not be called after release.
		templateDefinitions.clear();
		templateDefinitions = null;
	}

}
