package com.quatator.dashboard.reporting;

import com.quatator.dashboard.reporting.model.Report;
import com.quatator.domXML.APDataCollection;
import com.quatator.paging.IResults;
import com.quatator.rest.Status;
import com.quatator.shared.APException;
import com.quatator.xml.XMLOutputterFactory;

import java.io.IOException;

import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.json.JSONObject;

/**
 * The Results class encapsulates the data for the results being returned by the execution of a report. Results can be
 * structured, list-based or text-based format (such as XML or JSON). This class provides
 * all of the information necessary for client-side rendering of the results.
 */
public class Results {

	/** Format Type for output. */
	public enum Type {
		/** Results are in XML. */
		xml,
		/** Results are in plain text. */
		text,
		/** Results are structured data. */
		list,
		/** Results are in JSON. */
		json;
	}

	/**
	 * Fixed at construction. Only the JSON constructor stores a results object that is not a
	 * String, so getResults() returns a JSONObject for json and a String for every other type.
	 */
	private final Type type;
	private final Object results;
	/**
	 * Non-null only for Type.list. The other constructors pass or leave null.
	 */
	private final IResults listResults;
	/**
	 * Request parameters, report, status and message are filled in after construction, by the
	 * engine run or by the error path in Report.run. They stay null until set.
	 */
	private IRequestParameters requestParameters;
	private Report report;
	private Status status;
	private String message;

	/**
	 * An XML result.
	 * 
	 * @param structuredResults the resulting data
	 * @throws APException if the construction of an XML document fails
	 * @throws IOException cannot output the XML document to a string 
	 */
	public Results(APDataCollection structuredResults) throws APException, IOException {
		// The document is serialized here, once, so this object holds the XML text rather than the
		// collection. Later changes to the collection are not reflected.
		this(Type.xml, smallestXML(structuredResults), null);
	}

	/** Generate valid XML with smallest size possible. */
	private static String smallestXML(final APDataCollection apData) {
		final Format format = XMLOutputterFactory.getBaseFormat();
		// Keep the XML declaration so the text is a complete document. Write empty elements as
		// start/end pairs instead of self-closing tags.
		format.setOmitDeclaration(false);
		format.setExpandEmptyElements(true);

		final XMLOutputter outputter = XMLOutputterFactory.create(format);

		// Trim removes leading and trailing whitespace or line breaks that the outputter adds
		// around the document.
		return outputter.outputString(apData.getCurrentDocument()).trim();
	}

	/**
	 * A plain text result.
	 * 
	 * @param textResults the resulting text
	 */
	public Results(final String textResults) {
		this(Type.text, textResults, null);
	}

	/**
	 * Set a JSON result.
	 * 
	 * @param jsonResults the resulting data
	 */
	public Results(final JSONObject jsonResults) {
		// Not delegated, because the shared constructor accepts only a String. The JSONObject
		// itself is kept.
		this.results = jsonResults;
		this.type = Type.json;
		this.listResults = null;
	}
	
	/**
	 * A structured result.
	 * 
	 * @param results Named list of results
	 * @param jsonedResults JSON form of the result
	 */
	public Results(final IResults results, String jsonedResults) {
		// The JSON string is the rendered result. The IResults is kept beside it for callers that
		// need the structured rows.
		this(Type.list, jsonedResults, results);
	}
	
	/**
	 * Set results.
	 * 
	 * @param type the type of the results
	 * @param results the resulting data
	 * @param listResults Named list of results
	 */
	private Results(final Type type, final String results, final IResults listResults) {
		this.type = type;
		this.results = results;
		this.listResults = listResults;
	}

	/**
	 * Get the results.
	 * 
	 * @return the resulting data
	 */
	public Object getResults() {
		return results;
	}

	/**
	 * Get the type of the resulting data.
	 * 
	 * @return the type of the results
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Get string representation of the results.
	 * 
	 * @return the results as a string
	 */
	@Override
	public String toString() {
		// Throws NullPointerException if the result was built from a null text or JSON value.
		return results.toString();
	}

	/**
	 * Get the Named list of results.
	 * 
	 * @return the Named list of results; only set when type is list
	 */
	public IResults getListResults() {
		return listResults;
	}

	/**
	 * Get the request parameter data.
	 * 
	 * @return request parameter data
	 */
	public IRequestParameters getRequestParameters() {
		return requestParameters;
	}

	/**
	 * Set request parameter data.
	 * 
	 * @param requestParameters request parameter data
	 */
	public void setRequestParameters(final IRequestParameters requestParameters) {
		this.requestParameters = requestParameters;
	}

	/**
	 * Get the report data.
	 * 
	 * @return report used in generating these results
	 */
	public Report getReport() {
		return report;
	}

	/**
	 * Set report data.
	 * 
	 * @param report used in generating these results
	 */
	public void setReport(final Report report) {
		this.report = report;
	}

	/**
	 * Get the status of the data resulting from this report.
	 * 
	 * @return the status of the data resulting from this report.
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * Set the status of the data resulting from this report.
	 * 
	 * @param status the status of the data resulting from this report
	 */
	public void setStatus(final Status status) {
		this.status = status;
	}

	/**
	 * Get additional message.
	 * 
	 * @return an additional message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Set additional message.
	 * 
	 * @param message an additional message
	 */
	public void setMessage(final String message) {
		this.message = message;
	}

}
