package com.quatator.connect.conversion.shared;

import com.quatator.connect.logging.ILog;
import com.quatator.connect.logging.LoggerFactory;
import com.quatator.connect.logging.LoggingLevel;
import com.quatator.shared.APException;
import com.quatator.xml.JDOMFactory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * This class is a helper class for creating and parsing XML inputs and outputs.
 * It offers creation of simple elements, extraction of element values as
 * strings, numbers and calendars, and loading of XML documents from files
 * and strings.
 *
 */
public final class XMLHelper {
    /**
     * Framework {@code ILog} proxy for use in this class.
     */
    private static final ILog LOGGER = LoggerFactory.getLogger(XMLHelper.class.getPackage().getName());
    /**
     * The name of this class.
     */
    private static final String CLASSNAME = XMLHelper.class.getName();

    /**
     * Base date format for date/time values in XML.
     */
    private static final DateFormat BASE_DATE_FORMAT = createBaseDateFormat();

    private static DateFormat createBaseDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Private constructor to prevent instantiation of a this class.
     */
    private XMLHelper() {
    }

    /**
     * Purpose of this method is to create a new JDOM element with textual
     * content.
     *
     * @param elementName
     *            the name of the element.
     * @param elementValue
     *            the value.
     * @return Element a new element.
     */
    public static Element addNode(final String elementName, final String elementValue) {
        Element newElement;
        newElement = new Element(elementName);
        newElement.addContent(elementValue);
        return newElement;
    }

    /**
     * Purpose of this method is to create a new JDOM element with numeric
     * content.
     *
     * @param elementName
     *            the name of the element.
     * @param elementValue
     *            the value.
     * @return Element a new element.
     */
    public static Element addNode(final String elementName, final int elementValue) {
        String strElementValue;
        strElementValue = Integer.toString(elementValue);
        return addNode(elementName, strElementValue);
    }

    /**
     * Purpose of this method is to get the string representation of an
     * element's value.
     *
     * @param parent
     *            parent context.
     * @param elementName
     *            the name of the element.
     * @param isRequired
     *            confirms if the element must not be null.
     * @param defaultValue
     *            substitute value if the element was not found.
     * @throws APException
     *             if a required element is missing
     * @return String the value of the element.
     */
    public static String getElementValue(final Element parent,
                                         final String elementName,
                                         final boolean isRequired,
                                         final String defaultValue)
                                                 throws APException {
        Element element;
        element = parent.getChild(elementName);
        if (null == element) {
            if (isRequired) {
                throw new APException("Missing required element '" + elementName + "'");
            }
            return defaultValue;
        }
        return element.getText();
    }

    /**
     * Purpose of this method is to get the numeric representation of an
     * element's value.
     *
     * @param parent
     *            parent context.
     * @param elementName
     *            the name of the element.
     * @param isRequired
     *            confirms if the element must not be null.
     * @param defaultValue
     *            substitute value if the element was not found.
     * @return the value.
     * @throws APException
     *             if a required element is missing
     */
    public static int getElementValue(final Element parent,
                                      final String elementName,
                                      final boolean isRequired,
                                      final int defaultValue)
                                              throws APException {
        String value;
        value = getElementValue(parent, elementName, isRequired, null);
        if (null == value) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }

    /**
     * Purpose of this method is to get the string representation of an
     * element's value and return it in a calendar form.
     *
     * @param parent
     *            parent context.
     * @param elementName
     *            the name of the element.
     * @param isRequired
     *            confirms if the element must not be null.
     * @param defaultValue
     *            substitute value if the element was not found.
     * @return Calendar instance.
     * @throws APException
     *             if a required element is missing or the value cannot be parsed
     */
    public static Calendar getElementDateValue(final Element parent,
                                               final String elementName,
                                               final boolean isRequired,
                                               final String defaultValue)
                                                       throws APException {
        final String funcName="getElementDateValue";
        try {
            DateFormat dateFormat = getBaseDateFormat();
            Date aDate = dateFormat.parse(getElementValue(parent, elementName, isRequired, defaultValue));
            Calendar time = Calendar.getInstance();
            time.setTime(aDate);
            return time;
        }
        catch (final ParseException parseException) {
            LOGGER.logp(LoggingLevel.SEVERE, CLASSNAME, funcName, "Calendar parsing exception=" + parseException.getMessage(), parseException);
            throw new APException(parseException);
        }
    }

    /**
     * Purpose of this method is to format a calendar's date and time with the
     * base date format {@code yyyy-MM-dd HH:mm:ss}.
     *
     * @param calendar
     *            the calendar.
     * @return String the formatted date and time.
     */
    public static String convertDateToXMLString(final Calendar calendar) {
        DateFormat dateFormat = getBaseDateFormat();
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Thread cautious clone of the base date format.
     * @return a copy of the base date format
     */
    private static DateFormat getBaseDateFormat() {
        return (DateFormat)BASE_DATE_FORMAT.clone();
    }

    /**
     * Purpose of this method is to parse an xml document by its file
     * pathname. Once parsed the supplied xml file is returned as a JDOM
     * document.
     *
     * @param absoluteFilePathname
     *            name of the file. Something like {@code E:/temp/somefile.xml}.
     * @throws APException
     *             if the file cannot be read or parsed
     * @return Document JDOM representation of the xml file.
     */
    public static Document loadDOMFromDisk(final String absoluteFilePathname) throws APException {
        SAXBuilder builder = JDOMFactory.get().reserveSAXBuilder();
        try {
            return builder.build(new File(absoluteFilePathname));
        }
        catch (final JDOMException jdomexc) {
            LOGGER.log(LoggingLevel.SEVERE, "XML file: '" + absoluteFilePathname + "' could not be parsed", jdomexc);
            throw new APException(jdomexc);
        }
        catch (final IOException e) {
            LOGGER.log(LoggingLevel.SEVERE, "Unknown exception caught", e);
            throw new APException(e);
        }
        finally {
            // always give the reserved builder back
            JDOMFactory.get().unreserveSAXBuilder(builder);
        }
    }

    /**
     * Purpose of this method is to parse an xml format string into a
     * JDOM document instance
     *
     * @param xmlDOMString
     *            XML data as a string
     * @throws APException
     *             the provided XML data was malformed
     * @return Document JDOM XML document instance
     */
    public static Document loadDOMFromXMLString(final String xmlDOMString) throws APException {
        SAXBuilder builder = JDOMFactory.get().reserveSAXBuilder();
        try {
        	Reader stream = new StringReader(xmlDOMString);
            return builder.build(stream);
        }
        catch (final JDOMException jdomexc) {
            LOGGER.log(LoggingLevel.SEVERE, "XML stream: '" + xmlDOMString + "' could not be parsed", jdomexc);
            throw new APException(jdomexc);
        }
        catch (IOException e) {
            LOGGER.log(LoggingLevel.SEVERE, "Unknown exception caught", e);
            throw new APException(e);
        }
        finally {
            // always give the reserved builder back
            JDOMFactory.get().unreserveSAXBuilder(builder);
        }

    }
}
