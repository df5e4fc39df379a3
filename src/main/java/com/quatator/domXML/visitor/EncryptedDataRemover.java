package com.quatator.domXML.visitor;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.utils.AppProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

/**
 * Removes the fields that are encrypted at rest, those listed in the property
 * <code>application.encryption_fields</code>, wherever they occur in a data collection.
 */
public final class EncryptedDataRemover implements IAPDataCollectionVisitor {

	private final Set<String> encryptedPaths = new HashSet<String>();
	private final List<Element> found = new ArrayList<Element>();

	private EncryptedDataRemover(List<String> fieldIds) {
		for (String fieldId : fieldIds) {
			encryptedPaths.add(new ElementPathExpression(fieldId).getExpressionWithOnlyElementHierarchy());
		}
	}

	/**
	 * Collects elements at encrypted field paths; their children need no visit.
	 */
	@Override
	public boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo) {
		if (encryptedPaths.contains(elementPath)) {
			found.add(element);
			return false;
		}
		return true;
	}

	/**
	 * Removes the encrypted fields of the current document.
	 *
	 * @param apData the data collection
	 * @return the number of elements removed
	 */
	public static int removeEncryptedData(APDataCollection apData) {
		List<String> fieldIds = AppProperties.getAppProperties().getPropertyAsTokens("application.encryption_fields", null, true);
		if (fieldIds == null || fieldIds.isEmpty()) {
			return 0;
		}
		EncryptedDataRemover remover = new EncryptedDataRemover(fieldIds);
		apData.accept(remover);
		for (Element element : remover.found) {
			element.detach();
		}
		if (!remover.found.isEmpty()) {
			apData.setDirtyFlag(true);
		}
		return remover.found.size();
	}
}
