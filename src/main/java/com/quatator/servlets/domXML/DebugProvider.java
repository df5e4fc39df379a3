package com.quatator.servlets.domXML;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.domXML.visitor.IAPDataCollectionVisitor;
import com.quatator.domXML.visitor.StandardAttributeRemover;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.locale.LocaleFactory;
import com.quatator.logging.LoggingManager;
import com.quatator.menu.MenuController;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsFactoryDispenser;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.product.VersionKey;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.shared.APException;
import com.quatator.shared.LoggableStackTrace;
import com.quatator.threading.ThreadLocalStorage;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.NameValuePair;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.MappingEntities;
import com.quatator.utils.text.StringUtilities;
import com.quatator.version.JarVersionInfo;
import com.quatator.version.JarVersionManager;
import com.quatator.version.VersionNumber;
import com.quatator.webshared.ControlData;
import com.quatator.xml.XMLWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Document;

/**
 * The DebugProvider utility servlet is used to retrieve "raw" or non-converted xml data from the database
 * This is helpful e.g. when schema validation gives one a line number reference but no more detail
 * about the context of the current element and, furthermore, where faced with the somewhat daunting
 * task of viewing huge xml files in a browser.
 * Usage (request parameters):
 * 1) work_item_id=1042 returns the stored xml of work item 1042
 * 2) to validate against schema provide: &view_type=VIEW_BLANK_DOCUMENT&validate=true
 * 3) to view an itemized JAR version info: &view_type=VIEW_JAR_VERSIONINFO
 * Various options for repair: if your data schema defines the element with Nillable="true" then a typical fix is to give the missing element an xsi:nil=true attribute, and do not have it's child elements present.
 * If your data schema does not define the element with Nillable="true" then remove the missing element and it's child elements, your code should be able to handle the missing data.
 */
public class DebugProvider extends APBaseServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggingManager.getLogger(DebugProvider.class.getPackage().getName());

	private static final Map<String, Object> PRECONDITION_TOSTRING_ATTRIBUTES = loadPreConditionToStringAttributes();

	private static Map<String, Object> loadPreConditionToStringAttributes() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("xml:space", "preserve");
		return map;
	}

	/**
	 * Writes the version info of the loaded jar files as XML to the response.
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void renderJarFileVersionInfo(HttpServletResponse response) throws ServletException, IOException {
		setHTTPResponseFields(response, "text/xml");
		XMLWriter writer = new XMLWriter(response.getWriter());
		writer.startElement("jarFileVersions");

		// AP jar versions
		JarVersionManager jarVersionManager = JarVersionManager.getDefaultInstance();
		JarVersionInfo[] jarVersionInfos = jarVersionManager.getVersionInfo();

		for (int i = 0; i < jarVersionInfos.length; i++) {
			String jarVersionInfoString = jarVersionInfos[i].toString();
			StringBuilder versionValue = new StringBuilder(jarVersionInfoString);
			versionValue.append(", Meets application requirements? ");
			versionValue.append(jarVersionInfos[i].meetsMinimumRequirements());
			// dumps to 1 line, thus supporting line-based processing
			writer.addElement("jarFileVersion", versionValue.toString());
		}

		writer.endElement();
		writer.flush();
	}

	/**
	 * The DebugProvider utility servlet is used to retrieve "raw" or non-converted xml data from the database<br />
	 * <br />
	 * This is helpful e.g. when schema validation does not describe the context of the current element, and
	 * where faced with viewing huge xml files in a browser.<br />
	 * Additional functionality includes different view types, line-numbered sequences, and XML schema validation<br />
	 * <br />
	 * Request parameters:<br />
	 * 1)work_item_id: (required) the work item id<br />
	 * 2) view_type: (optional) <b>VIEW_CURRENT_DOCUMENT</b> is the default<br />
	 *      ( see: com.quatator.domXML.IXMLConstants# VIEW_xxxx_DOCUMENT_DESCRIPTION )<br />
	 *      e.g. VIEW_BLANK_DOCUMENT<br />
	 * <br />
	 * 3) view_type: (optional) set to <b>VIEW_JAR_VERSIONINFO</b> (work_item_id is ignored) to return XML
	 * describing the jar files that have been loaded into memory by the servlet's classloader.<br />
	 * <br />
	 * 4) validate: (optional, default=false, TRUE|FALSE) if TRUE<br />
	 * the content returned will be a validation report, indicating validation passed or appending the full error report,<br />
	 * followed by a line-numbered output of the XML.<br />
	 * <br />
	 * <br />
	 * EXAMPLES<br />
	 *    ?work_item_id=50<br />
	 * returns the current xml document of work item 50 currently in the database.<br />
	 *<br />
	 *    ?work_item_id=50&validate=true&view_type=VIEW_BLANK_DOCUMENT<br />
	 * returns the validation results (pass/fail) of work item 50 against the current template as well as the template with line numbers embedded (between braces) in the file.
	 * @param request the loaded HttpServletRequest
	 * @param response the loaded HttpServletResponse
	 * @throws ServletException
	 * @throws IOException thrown when the loaded HttpServletResponse attempts to provide the requested response
	 */
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			IOException {

		long tranId = PerfObjectCollector.beginTran();
		APDOMDBManager dbMgr = null;
		boolean viewPreConditions = false;
		boolean viewTDF = false;
		boolean viewMenu = false;
		boolean viewProperties = false;
		boolean runXSDValidationReport = false;
		try {
			dbMgr = new APDOMDBManager();
			LocaleFactory.get().acquireLocale(request);

			String strWorkItemId = request.getParameter("work_item_id");
			String strViewTypeDescription = request.getParameter("view_type");
			boolean explicitViewTypePassed = !StringUtilities.isEmptyOnTrim(strViewTypeDescription);
			String strTransactionId = request.getParameter("transaction_id");
			String strValidate = request.getParameter("validate");
			if (!BaseValidator.checkIsEmpty(strValidate)) {
				runXSDValidationReport = AppProperties.determineTrueFalseValue (strValidate, false);
			}
			String dataCollectionName = null;
			Transaction transaction = null;
			if (!StringUtilities.isEmptyOnTrim(strTransactionId)) {
				transaction = TransactionDefinitionManager.getTransaction(strTransactionId);
				dataCollectionName = transaction.getTarget();
			}
			String strPageId = request.getParameter("page_id");
			if (strPageId == null) {
				strPageId = "unknown";
			}

			if (((strWorkItemId == null) || (strWorkItemId.length() == 0))
					&& ((strViewTypeDescription == null) || (!strViewTypeDescription.equals("VIEW_JAR_VERSIONINFO")))) {
				throw new APException("work_item_id missing");
			}

			int viewTypeForRequest = APDataCollection.VIEW_CURRENT;
			if ((strViewTypeDescription == null)
					|| (strViewTypeDescription.length() == 0)) {
				LOGGER.info("Default view type description to: 'VIEW_CURRENT_DOCUMENT'");
			} else if (strViewTypeDescription.equals("VIEW_JAR_VERSIONINFO")) {
				renderJarFileVersionInfo(response);
				return;
            } else if (strViewTypeDescription.equals("VIEW_PRECONDITIONS")) {
                if (!PreConditionsFactoryDispenser.supportsPreConditionsProcessing()) {
                	throw new APException("This application does not have the preconditions subsystem enabled.");
                }
            	viewPreConditions = true;
            	if ((strTransactionId == null) || (strTransactionId.length() == 0)) {
            		throw new APException("transaction_id is missing");
            	}
            } else if (strViewTypeDescription.equals("VIEW_TDF")) {
            	viewTDF = true;
            	if ((strTransactionId == null) || (strTransactionId.length() == 0)) {
            		throw new APException("transaction_id is missing");
            	}
                if (PreConditionsFactoryDispenser.supportsPreConditionsProcessing()) {
                	viewPreConditions = true;
                }
            } else if (strViewTypeDescription.equals("VIEW_MENU")) {
            	viewMenu = true;
            	if ((strTransactionId == null) || (strTransactionId.length() == 0)) {
            		throw new APException("transaction_id is missing");
            	}
                if (PreConditionsFactoryDispenser.supportsPreConditionsProcessing()) {
                	viewPreConditions = true;
                }
            } else if (strViewTypeDescription.equals("VIEW_PROPERTIES")) {
            	viewProperties = true;
            } else {
				viewTypeForRequest = APDataCollection.getViewTypeFromDescription(strViewTypeDescription);
				if (viewTypeForRequest == -1) {
					throw new APException("Unrecognized APDataCollection view type description: '" + strViewTypeDescription + "'\r\nSee com.quatator.domXML.IXMLConstants#VIEW_xxxxx_DOCUMENT_DESCRIPTION");
				}
            }

			int workItemId = Integer.parseInt(strWorkItemId);
			APDataCollection apData = null;
			PreConditions preConditions = null;
			if (viewPreConditions) {
				APDataCollection workItemXML = dbMgr.get(workItemId, dataCollectionName);
				preConditions = PreConditionsStore.acquire(new VersionKey(strTransactionId, VersionNumber.UNKNOWN), workItemXML, null, false);
				if (preConditions != null) {
					apData = preConditions.getDataCollection();
				} else if (!viewTDF && !viewMenu){
					throw new APException("No database record found for work_item_id: " + workItemId + " in preconditions table");
				}
			}
			if (!viewTDF && !viewPreConditions) {
				apData = dbMgr.get(workItemId, dataCollectionName);
			}

			if (viewTDF) {
				setHTTPResponseFields(response, "text/xml");
				OutputStream responseOutputStream = response.getOutputStream();
				transaction.dump(responseOutputStream);
			} else if (viewProperties) {
				NameValuePair <String, String> props[]  = AppProperties.getAppProperties().getContent(true);
				StringBuilder sb = new StringBuilder();
				sb.append ("<html><head><style> .debug-console{ word-break:break-all; width:100%; border-collapse: collapse; } .debug-console td,th { width:50%; border:#ccc 1px solid; padding:3px; } .debug-console tr { background: #f5f5f5; } .debug-console tr:hover { background-color:#ebf5ff; }</style></head> <body><table class=\"debug-console\"><thead><tr><th class=\"table-label\">Property</th><th class=\"table-label\">Value</th></tr></thead><tbody>");
				for (int i = 0; i < props.length; i++) {
					sb.append (String.format("<tr><td class=\"table-label\">%s</td><td>%s</td></tr>", props[i].getName(), props[i].getValue()));
				}
				sb.append("</tbody></table></body></html>");
				response.setContentType("text/html");
				OutputStream responseOutputStream = response.getOutputStream();
				responseOutputStream.write(sb.toString().getBytes());
			} else if (viewMenu) {
				ControlData controlData = new ControlData();
				controlData.put("WORKITEMID", new Integer(workItemId));
				controlData.put("TRANSACTION_NAME", strTransactionId);
				MenuController menuController = new MenuController();
				menuController.init(controlData);
				setHTTPResponseFields(response, "text/xml", "UTF-8");
				OutputStream responseOutputStream = response.getOutputStream();
				menuController.dump(responseOutputStream);
			} else if (apData == null) {
				if (viewPreConditions) {
					throw new APException("No database record found for work_item_id: " + workItemId + " in preconditions table");
				} else {
					throw new APException("No database record found for work_item_id: " + workItemId + " in xmlstore table");
				}
			} else {
				int save = apData.changeViewType(viewTypeForRequest);
				if (explicitViewTypePassed && (viewTypeForRequest == APDataCollection.VIEW_CURRENT)) {
					// we need to merge the current document and the simplified front end document
					IAPDataCollectionTransformer transformer = apData.getRegisteredTransformer(TargetFormat.ACORDSimplified);
					if (transformer != null) {
						apData.changeViewType(4);
						Document acordStandard = apData.getDocument(4);
						apData.changeViewType(APDataCollection.VIEW_CURRENT);
						apData.setDocument(acordStandard.clone(), APDataCollection.VIEW_CURRENT, false);
						transformer.transform(apData, TargetFormat.ACORDSimplified, null);
					}
				}
				try {
					if (runXSDValidationReport) {
						setHTTPResponseFields(response, "text/plain");
						OutputStream responseOutputStream = response.getOutputStream();
						IAPDataCollectionVisitor standardAttributeRemover = new StandardAttributeRemover();
						apData.accept(standardAttributeRemover);
						String msgTrailer = " for work item: " + workItemId;
						try {
							apData.validate();
							String msg = "XML schema validation passed" + msgTrailer;
							responseOutputStream.write(msg.getBytes());
						} catch (APException apException) {
							String msg = "XML schema validation failed" + msgTrailer;
							responseOutputStream.write(msg.getBytes());
							responseOutputStream.write(AppProperties.LINE_BREAK.getBytes());
							responseOutputStream.write(apException.getMessage().getBytes());
						}
						String xmlWithLineNumbers = apData.getXMLAsLineNumberedSequence();
						responseOutputStream.write(MappingEntities.getXMLEncodingMap().decode(xmlWithLineNumbers).getBytes());
					} else {
						setHTTPResponseFields (response, "text/xml", "UTF-8");
						XMLWriter xmlWriter = new XMLWriter(response.getWriter());
						if (viewPreConditions) {
							xmlWriter.startElement("preconditions");
							String preConditionsClassName = preConditions.getClass().getName();
							xmlWriter.addElement("javaClassName", preConditionsClassName);
							xmlWriter.addElement("workItemId", Integer.toString(preConditions.getWorkItemId()));
							xmlWriter.startElement("state_as_persisted_to_xmlstring_column_in_preconditions_table");
						}
						xmlWriter.addContent(apData.getXMLDocument(), false);
						if (viewPreConditions) {
							xmlWriter.endElement();
							xmlWriter.addElement("associatedUserId", preConditions.getUserId());
							xmlWriter.addElement("toString", PRECONDITION_TOSTRING_ATTRIBUTES, preConditions.toString());
							xmlWriter.endElement();
						}
						xmlWriter.flush();
					}
				} finally {
					@SuppressWarnings("unused")
					int restore = apData.changeViewType(save);
				}
			}
		
		} catch (Exception ex) {
			LOGGER.severe(ex.getMessage());
			LOGGER.severe(LoggableStackTrace.getStackTrace(ex));
			response.setContentType("text/plain");
			String message = String.valueOf(ex.getMessage());
			try {
				OutputStream responseOutputStream = response.getOutputStream();
				responseOutputStream.write(message.getBytes());
			} catch (IllegalStateException writerInUse) {
				response.getWriter().write(message);
			}
			return;
		} finally {
			ThreadLocalStorage.clearAll();
			if (dbMgr != null) {
				try {
					dbMgr.close();
				} catch (APException apEx) {
				}
			}
			PerfObjectCollector.endTran(tranId);
		}
	}
}
