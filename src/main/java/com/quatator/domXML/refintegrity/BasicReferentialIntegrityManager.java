package com.quatator.domXML.refintegrity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.visitor.EmptyAggregateRemover;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.filter.Filters;

/**
 * Keeps references consistent: a reference is an attribute whose name ends in <code>Ref</code> (one id)
 * or <code>Refs</code> (ids separated by blanks) and names the <code>id</code> of another element.
 * Rules, each switched on by the constructor:
 * <ul>
 * <li>dangling references, to ids no element has, are removed;</li>
 * <li>aggregates left without data are removed;</li>
 * <li>sequential ids (a prefix and a number, e.g. V1, V3, V4) are closed up per element name and prefix in
 * document order (V1, V2, V3), and the references follow;</li>
 * <li>the dependent indices are maintained ({@link #maintainDependentIndices}, none here).</li>
 * </ul>
 */
public class BasicReferentialIntegrityManager implements IReferentialIntegrityManager {

	private static final Logger logger = LoggingManager.getLogger(BasicReferentialIntegrityManager.class.getPackage().getName());

	private static final Pattern SEQUENTIAL_ID = Pattern.compile("([A-Za-z_]+)(\\d+)");

	private final boolean removeDanglingReferences;
	private final boolean removeEmptyAggregates;
	private final boolean closeIdGaps;
	private final boolean maintainIndices;
	private ReferentialIntegrityVariables variables = new ReferentialIntegrityVariables();

	/**
	 * Removes dangling references and maintains the dependent indices.
	 */
	public BasicReferentialIntegrityManager() {
		this(true, false, false, true);
	}

	/**
	 * @param removeDanglingReferences whether references to missing ids are removed
	 * @param removeEmptyAggregates whether aggregates without data are removed
	 * @param closeIdGaps whether gaps in sequential ids are closed
	 * @param maintainIndices whether the dependent indices are maintained
	 */
	public BasicReferentialIntegrityManager(boolean removeDanglingReferences, boolean removeEmptyAggregates, boolean closeIdGaps,
			boolean maintainIndices) {
		this.removeDanglingReferences = removeDanglingReferences;
		this.removeEmptyAggregates = removeEmptyAggregates;
		this.closeIdGaps = closeIdGaps;
		this.maintainIndices = maintainIndices;
	}

	/**
	 * @return the circumstances of this manager
	 */
	public ReferentialIntegrityVariables getVariables() {
		return variables;
	}

	/**
	 * @param variables the circumstances of this manager
	 */
	public void setVariables(ReferentialIntegrityVariables variables) {
		this.variables = variables;
	}

	@Override
	public void apply(APDataCollection dataCollection) throws APException {
		Element root = dataCollection.getCurrentDocument().getRootElement();
		int changes = 0;
		if (closeIdGaps) {
			changes += closeIdGaps(root);
		}
		if (removeEmptyAggregates) {
			changes += new EmptyAggregateRemover(1).removeEmptyAggregates(dataCollection);
		}
		if (removeDanglingReferences) {
			changes += removeDanglingReferences(root);
		}
		if (changes > 0) {
			logger.fine(changes + " referential integrity changes in " + dataCollection.getName());
			dataCollection.setDirtyFlag(true);
		}
		if (maintainIndices) {
			maintainDependentIndices(dataCollection);
		}
	}

	/**
	 * Maintains the indices that depend on the changed data; the basic manager keeps none.
	 *
	 * @param dataCollection the data collection
	 * @throws APException if an index cannot be maintained
	 */
	protected void maintainDependentIndices(APDataCollection dataCollection) throws APException {
		// no dependent indices at this level
	}

	private static List<Element> elements(Element root) {
		List<Element> elements = new ArrayList<Element>();
		elements.add(root);
		for (Element element : root.getDescendants(Filters.element())) {
			elements.add(element);
		}
		return elements;
	}

	private static boolean isReference(Attribute attribute) {
		return attribute.getName().endsWith("Ref") || attribute.getName().endsWith("Refs");
	}

	/**
	 * @return the number of references removed
	 */
	static int removeDanglingReferences(Element root) {
		List<Element> elements = elements(root);
		Set<String> ids = new HashSet<String>();
		for (Element element : elements) {
			String id = element.getAttributeValue("id");
			if (id != null) {
				ids.add(id.trim());
			}
		}
		int removed = 0;
		for (Element element : elements) {
			for (Attribute attribute : new ArrayList<Attribute>(element.getAttributes())) {
				if (!isReference(attribute) || attribute.getValue().trim().length() == 0) {
					continue;
				}
				StringBuilder kept = new StringBuilder();
				for (String reference : attribute.getValue().trim().split("\\s+")) {
					if (ids.contains(reference)) {
						kept.append(kept.length() > 0 ? " " : "").append(reference);
					} else {
						removed++;
					}
				}
				if (kept.length() == 0) {
					element.removeAttribute(attribute);
				} else {
					attribute.setValue(kept.toString());
				}
			}
		}
		return removed;
	}

	/**
	 * @return the number of ids renamed
	 */
	static int closeIdGaps(Element root) {
		List<Element> elements = elements(root);
		Map<String, List<Element>> groups = new LinkedHashMap<String, List<Element>>();
		Set<String> ids = new HashSet<String>();
		for (Element element : elements) {
			String id = element.getAttributeValue("id");
			if (id == null) {
				continue;
			}
			if (!ids.add(id)) {
				// a duplicate id makes references ambiguous: leave all ids as they are
				return 0;
			}
			Matcher matcher = SEQUENTIAL_ID.matcher(id);
			if (matcher.matches()) {
				String group = element.getName() + "/" + matcher.group(1);
				if (!groups.containsKey(group)) {
					groups.put(group, new ArrayList<Element>());
				}
				groups.get(group).add(element);
			}
		}
		Map<String, String> renames = new HashMap<String, String>();
		for (List<Element> group : groups.values()) {
			Set<String> groupIds = new HashSet<String>();
			for (Element element : group) {
				groupIds.add(element.getAttributeValue("id"));
			}
			Map<String, String> groupRenames = new HashMap<String, String>();
			boolean collides = false;
			for (int ix = 0; ix < group.size(); ix++) {
				String id = group.get(ix).getAttributeValue("id");
				Matcher matcher = SEQUENTIAL_ID.matcher(id);
				matcher.matches();
				String renamed = matcher.group(1) + (ix + 1);
				if (!renamed.equals(id)) {
					collides |= (ids.contains(renamed) && !groupIds.contains(renamed)) || renames.containsValue(renamed);
					groupRenames.put(id, renamed);
				}
			}
			if (!collides) {
				renames.putAll(groupRenames);
			}
		}
		if (renames.isEmpty()) {
			return 0;
		}
		for (Element element : elements) {
			String id = element.getAttributeValue("id");
			if (id != null && renames.containsKey(id)) {
				element.setAttribute("id", renames.get(id));
			}
			for (Attribute attribute : element.getAttributes()) {
				if (isReference(attribute)) {
					StringBuilder value = new StringBuilder();
					for (String reference : attribute.getValue().trim().split("\\s+")) {
						String renamed = renames.get(reference);
						value.append(value.length() > 0 ? " " : "").append(renamed != null ? renamed : reference);
					}
					attribute.setValue(value.toString());
				}
			}
		}
		return renames.size();
	}
}
