package com.quatator.agencyconnect;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.shared.APException;

import java.util.ListIterator;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * The Class APDataCollectionImportRule defines a rule to generate an {@link com.quatator.domXML.APDataCollection APDataCollection} 
 * from import stream. The rule is very simplistic. The source element path
 * defines the portion of the import stream that will be used to create and
 * pre-populate an APDataCollection; the optional target element path identifies
 * the portion of the target data collection that will be replaced by it
 * (see createDataCollectionFromDocument for explanation of the process).
 */
public class APDataCollectionImportRule {

	/** The class name. */
	private static final String CLASS_NAME = APDataCollectionImportRule.class.getName();

	/** 
	 * Defines the  APDataCollection that will be used to produce
	 * this individual ac-stream.
	 */
	protected String apDataCollectionName;

	/** The source element path to be used to create an APDataCollection */
	protected String sourceElementPath;
	
	/** 
	 * An element path. The value will be used to identify
	 * the element in the APDataCollection that the 
	 * source element data replaces. The value will
	 * be null when the whole document comes from the source element.
	 */
	protected String targetElementPath;


	/**
	 * Instantiates a new AP data collection import rule.
	 */
	public APDataCollectionImportRule() {
	}

	/**
	 * Instantiates a new AP data collection import rule.
	 *
	 * @param apDataCollectionName the ap data collection name
	 * @param sourceElementPath the source element path
	 * @param targetElementPath the target element path
	 */
	public APDataCollectionImportRule(String apDataCollectionName, String sourceElementPath, String targetElementPath) {
		// The name is checked only here. The no-argument constructor and setApDataCollectionName
		// skip this check.
		APDOMFactory.validateCollectionName(apDataCollectionName);
		this.apDataCollectionName = apDataCollectionName;
		this.sourceElementPath = sourceElementPath;
		this.targetElementPath = targetElementPath;
	}

	/**
	 * Gets the ap data collection name.
	 *
	 * @return the apDataCollectionName
	 */
	public String getApDataCollectionName() {
		return apDataCollectionName;
	}

	/**
	 * Sets the ap data collection name.
	 *
	 * @param apDataCollectionName the apDataCollectionName to set
	 */
	public void setApDataCollectionName(String apDataCollectionName) {
		this.apDataCollectionName = apDataCollectionName;
	}

	/**
	 * Gets the source element path.
	 *
	 * @return the sourceElementPath
	 */
	public String getSourceElementPath() {
		return sourceElementPath;
	}

	/**
	 * Sets the source element path.
	 *
	 * @param sourceElementPath the sourceElementPath to set
	 */
	public void setSourceElementPath(String sourceElementPath) {
		this.sourceElementPath = sourceElementPath;
	}

	/**
	 * Gets the target element path.
	 *
	 * @return the targetElementPath
	 */
	public String getTargetElementPath() {
		return targetElementPath;
	}

	/**
	 * Sets the target element path.
	 *
	 * @param targetElementPath the new target element path
	 */
	public void setTargetElementPath(String targetElementPath) {
		this.targetElementPath = targetElementPath;
	}

	/**
	 * Creates a single APDataCollection from the supplied entire import document and
	 * this rule. It will process the rule as follows:
	 * <ul>
	 * 	<li>Use the sourceElementPath to locate a portion of the import document to use;
	 * 	  if it is null, the root element is used</li> 
	 * 	<li>Perform following actions:
	 * 		<ul>
	 * 			<li>If targetElementPath = null, then a new data collection
	 * 			  will be created and its entire document will be a copy of the source element
	 * 			</li>
	 * 			<li>Otherwise the element at targetElementPath is located in the data collection
	 * 			  (added first when it is repeating or optional) and replaced by a copy of the source element
	 *  		</li>
	 * 		</ul>
	 * 	</li>
	 * </ul>
	 *
	 * @param doc the import doc
	 * @return the APDataCollection
	 * @throws APException if there is a problem producing the data collection.
	 */
	public APDataCollection  createDataCollectionFromDocument( Document doc ) throws APException	{

		// The collection is created even in the entire-document case, where its document is then
		// replaced.
		APDataCollection apData = APDOMFactory.createDataCollection(apDataCollectionName);
		Element sourceElement = null;
		if(sourceElementPath == null) {
			sourceElement = doc.getRootElement();
		}
		else {
			sourceElement =findElementInHierarchy(doc, sourceElementPath);
			if(sourceElement == null) {
				// toString is appended so the error names the rule's collection and both paths.
				throw new APException("Could not find source element path: '" + sourceElementPath + "' in supplied import stream. "+this.toString());
			}
		}
		Document targetDoc = apData.getDocument();
		Element targetElement = targetDoc.getRootElement();
		
		if(targetElementPath == null) {
			// This is an "entire document" case
			targetDoc = new Document(sourceElement.clone());
			apData.setDocument(targetDoc);
		}
		else {
			//This is the prepopulation case
			APDOMMetaInfo metaInfo = APDOMFactory.getMetaInfo(apDataCollectionName,targetElementPath);
			// A repeating or optional target gets a new instance added first. A required,
			// non-repeating target, or one with no meta info, must already exist.
			if(metaInfo != null && (metaInfo.isRepeating() || !metaInfo.isRequired())) {
				apData.addElement(targetElementPath);
			}
			// The lookup takes the first child of each name at every level.
			targetElement =findElementInHierarchy(targetDoc, targetElementPath);
			if(targetElement == null) {
				throw new APException("Could not find target element path: '" + targetElementPath + "' in supplied target stream. "+this.toString());
			}
			
			Element targetParent = targetElement.getParentElement();
			int targetIndex = targetParent.indexOf(targetElement);
			targetParent.removeContent(targetElement);
			// The copy is inserted at the removed element's index, so it keeps the
			// removed element's position.
			targetParent.addContent(targetIndex, sourceElement.clone());
			// Only this branch sets the dirty flag here; the entire-document branch does not.
			apData.setDirtyFlag(true);
		}
		return apData;
	}

	/**
	 * Helper method to locate an element named by elementPath in supplied document.
	 * The path is split into element names by ElementPathExpression and walked
	 * down from the root element, taking the first child of each name.
	 *
	 * @param doc the doc
	 * @param elementPathIn the element path in
	 * @return the element, or null if it is not found
	 */
	private static Element findElementInHierarchy(Document doc, String elementPathIn) {
		ElementPathExpression elementPath = new ElementPathExpression(elementPathIn);
		ListIterator<String> nameIterator = elementPath.getElementHierarchyIterator(0);
		Element parentElement = doc.getRootElement();
		
		/* if root element is requested, return immediately */
		if(parentElement.getName().equals(elementPathIn)) {
			return parentElement;
		}
		while(nameIterator.hasNext()) {
			String childElementName = nameIterator.next();
			parentElement = parentElement.getChild(childElementName);
			// Any missing level ends the walk with null, which the caller turns into an
			// APException.
			if(parentElement == null) return null;
		}
		return parentElement;
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String  toString() {
		// Unset fields appear as 'null' inside the quotes.
		return CLASS_NAME + " instance: data collection name: '"+apDataCollectionName+"', source element path: '"+sourceElementPath+"', target element path: '"+targetElementPath+"'";
	}
}
