package com.quatator.domXML.changemanagement.ids.comprehensive;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IFieldAccessMonitor;
import com.quatator.domXML.changemanagement.IdMapBuilder;
import com.quatator.domXML.changemanagement.ids.IIdAttributePreserver;
import com.quatator.domXML.visitor.IAPDataCollectionVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * Keeps the ids of the source aggregates when data moves field by field from an input to an output
 * data collection. When a field is read from the input, the ids of its element and ancestors are noted
 * under the field context and source indices; when the same field context writes the output, the
 * written element and its same-named ancestors are paired with those ids. The visitor of
 * {@link #getOriginalDocumentSourcedIdAttributePreserver()} then gives the output elements their source
 * ids, unless another output element already holds the id.
 */
public class ComprehensiveIdAttributePreserver implements IIdAttributePreserver, IFieldAccessMonitor {

	private final APDataCollection input;
	private final APDataCollection output;
	private final Map<String, List<String[]>> readIds = new HashMap<String, List<String[]>>();
	private final Map<Element, String> sourceIds = new IdentityHashMap<Element, String>();
	private String contextKey;
	private int[] sourceIdArray;
	private int restored;
	private int conflicts;

	/**
	 * @param input the collection data is read from
	 * @param output the collection data is written to
	 */
	public ComprehensiveIdAttributePreserver(APDataCollection input, APDataCollection output) {
		this.input = input;
		this.output = output;
	}

	/**
	 * @return true: ids are paired by field context
	 */
	@Override
	public boolean requiresContext() {
		return true;
	}

	@Override
	public void setContext(Context context) {
		contextKey = context == null ? null : String.valueOf(context.getKey());
	}

	@Override
	public void setIndices(String elementPath, int[] sourceIdArray, int[] targetIdArray) {
		this.sourceIdArray = sourceIdArray == null ? null : sourceIdArray.clone();
	}

	private String key() {
		return contextKey + Arrays.toString(sourceIdArray);
	}

	@Override
	public void onRead(APDataCollection dataCollection, APDataCollection.FieldId fieldId, Element element, int[] index, String value,
			ElementPathExpression governingElementPath) {
		if (dataCollection == input && contextKey != null && element != null) {
			List<String[]> chain = new ArrayList<String[]>();
			for (Element current = element; current.getParentElement() != null; current = current.getParentElement()) {
				chain.add(new String[] { current.getName(), current.getAttributeValue("id") });
			}
			readIds.put(key(), chain);
		}
	}

	@Override
	public void onUpdate(APDataCollection dataCollection, APDataCollection.FieldId fieldId, Element element, int[] index, String value,
			ElementPathExpression governingElementPath) {
		List<String[]> chain = dataCollection == output && contextKey != null ? readIds.get(key()) : null;
		if (chain == null) {
			return;
		}
		Element target = element;
		for (String[] link : chain) {
			if (target == null || target.getParentElement() == null || !target.getName().equals(link[0])) {
				break;
			}
			if (link[1] != null && link[1].trim().length() > 0) {
				sourceIds.put(target, link[1].trim());
			}
			target = target.getParentElement();
		}
	}

	@Override
	public void onDelete(APDataCollection dataCollection, APDataCollection.FieldId fieldId, Element element, int[] index) {
		if (dataCollection == output && element != null) {
			sourceIds.remove(element);
		}
	}

	/**
	 * @return true: this monitor sets id attributes
	 */
	@Override
	public boolean managesIdAttributes() {
		return true;
	}

	/**
	 * @return a visitor that gives the visited output elements the ids of their source elements
	 */
	public IAPDataCollectionVisitor getOriginalDocumentSourcedIdAttributePreserver() {
		return new IAPDataCollectionVisitor() {
			private Map<String, Element> idsInUse;

			@Override
			public boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo) {
				String id = sourceIds.get(element);
				String current = element.getAttributeValue("id");
				if (id == null || id.equals(current)) {
					return true;
				}
				if (idsInUse == null) {
					idsInUse = new HashMap<String, Element>(new IdMapBuilder(apData).getIdMap());
				}
				Element holder = idsInUse.get(id);
				if (holder != null && holder != element) {
					conflicts++;
					return true;
				}
				if (current != null) {
					idsInUse.remove(current.trim());
				}
				element.setAttribute("id", id);
				idsInUse.put(id, element);
				restored++;
				apData.setDirtyFlag(true);
				return true;
			}
		};
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " + readIds.size() + " fields read, " + sourceIds.size() + " target elements paired, "
				+ restored + " ids restored, " + conflicts + " ids already taken";
	}
}
