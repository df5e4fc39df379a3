package com.quatator.domXML;

import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Verifier;
import org.jdom2.input.SAXBuilder;

/**
 * Creates data collections and knows their schemas. A collection is named after its root
 * element; its schema is the XML Schema global element of that name. Schemas are registered
 * with {@link #registerSchema(Document)} or read by {@link #init()} from the files listed in the
 * property <code>schema_definitions</code>. A collection without schema lets any element repeat.
 */
public final class APDOMFactory {

	private static final Logger logger = LoggingManager.getLogger(APDOMFactory.class.getPackage().getName());

	/** Property listing the schema files loaded by {@link #init()}. */
	public static final String SCHEMA_DEFINITIONS_PROPERTY = "schema_definitions";

	/** Deepest element nesting followed in a schema (recursive types stop there). */
	private static final int MAX_DEPTH = 40;

	private static final Map<String, Element> ELEMENTS = new ConcurrentHashMap<String, Element>();

	private static final Map<String, Element> TYPES = new ConcurrentHashMap<String, Element>();

	private static final Map<String, Element> GROUPS = new ConcurrentHashMap<String, Element>();

	/** Meta info per collection name, by element path, in schema order. */
	private static final Map<String, Map<String, APDOMMetaInfo>> META = new ConcurrentHashMap<String, Map<String, APDOMMetaInfo>>();

	private APDOMFactory() {
	}

	/**
	 * Loads the schema files listed in the property <code>schema_definitions</code> (separated by
	 * semicolons; relative names are taken from the web application's root).
	 *
	 * @throws APException if a schema file cannot be read
	 */
	public static void init() throws APException {
		for (String name : AppProperties.getAppProperties().getPropertyAsTokens(SCHEMA_DEFINITIONS_PROPERTY)) {
			File file = new File(name);
			if (!file.isAbsolute() && AppProperties.getContextPath() != null) {
				file = new File(AppProperties.getContextPath(), name);
			}
			try {
				registerSchema(new SAXBuilder().build(file));
				logger.config("Schema registered: " + file);
			} catch (JDOMException | IOException e) {
				throw new APException("Cannot read schema " + file, e);
			}
		}
	}

	/**
	 * Adds the global elements, complex types and groups of an XML Schema document.
	 *
	 * @param xsd the schema document
	 */
	public static synchronized void registerSchema(Document xsd) {
		for (Element child : xsd.getRootElement().getChildren()) {
			String name = child.getAttributeValue("name");
			if (name == null) {
				continue;
			}
			if ("element".equals(child.getName())) {
				ELEMENTS.put(name, child);
			} else if ("complexType".equals(child.getName())) {
				TYPES.put(name, child);
			} else if ("group".equals(child.getName())) {
				GROUPS.put(name, child);
			}
		}
		META.clear();
	}

	/**
	 * Creates an empty data collection whose root element is the collection name.
	 *
	 * @param collectionName the collection (root element) name
	 * @return the new collection
	 */
	public static APDataCollection createDataCollection(String collectionName) {
		validateCollectionName(collectionName);
		return new APDataCollection(collectionName, new Document(new Element(collectionName)));
	}

	/**
	 * Creates an empty data collection.
	 *
	 * @param collectionName the collection (root element) name
	 * @param autoMaintainIdAttributes whether the collection keeps <code>id</code> attributes on
	 *            its repeating aggregates
	 * @return the new collection
	 */
	public static APDataCollection createDataCollection(String collectionName, boolean autoMaintainIdAttributes) {
		APDataCollection dataCollection = createDataCollection(collectionName);
		dataCollection.setAutoMaintainIDAttributes(autoMaintainIdAttributes);
		return dataCollection;
	}

	/**
	 * Checks that a name can be a collection (root element) name.
	 *
	 * @param collectionName the name
	 * @throws IllegalArgumentException when it cannot
	 */
	public static void validateCollectionName(String collectionName) {
		String reason = collectionName == null ? "no name" : Verifier.checkElementName(collectionName);
		if (reason != null) {
			throw new IllegalArgumentException("Invalid data collection name '" + collectionName + "': " + reason);
		}
	}

	/**
	 * Tells whether a field or element path names an element of the collection's schema; for a
	 * collection without schema, whether it is made of valid XML names.
	 *
	 * @param collectionName the collection name
	 * @param elementPath the path, with or without predicates and a trailing attribute
	 * @return true when valid
	 */
	public static boolean isValidElementPath(String collectionName, String elementPath) {
		APDataCollection.FieldId fieldId = new APDataCollection.FieldId().parseFieldId(elementPath);
		if (fieldId == null) {
			return false;
		}
		ElementPathExpression path = fieldId.getElementPathExpression();
		for (int ix = 0; ix < path.elementCountInHierarchy(); ix++) {
			if (Verifier.checkElementName(path.getElementName(ix)) != null) {
				return false;
			}
		}
		Map<String, APDOMMetaInfo> schema = schemaOf(collectionName);
		return schema == null || schema.containsKey(path.getExpressionWithOnlyElementHierarchy());
	}

	/**
	 * Same as {@link #isValidElementPath(String, String)}, failing on an invalid path.
	 *
	 * @param collectionName the collection name
	 * @param elementPath the path
	 * @throws IllegalArgumentException when the path is not valid
	 */
	public static void validateElementPath(String collectionName, String elementPath) {
		if (!isValidElementPath(collectionName, elementPath)) {
			throw new IllegalArgumentException("'" + elementPath + "' is not a valid element path of '" + collectionName + "'");
		}
	}

	/**
	 * Gives the meta info of an element path.
	 *
	 * @param collectionName the collection name
	 * @param elementPath the element path (predicates are ignored)
	 * @return the meta info; null when the schema does not know the path. Collections without
	 *         schema give meta info of a repeating, optional element for any path.
	 */
	public static APDOMMetaInfo getMetaInfo(String collectionName, String elementPath) {
		Map<String, APDOMMetaInfo> schema = schemaOf(collectionName);
		if (schema == null) {
			return APDOMMetaInfo.UNDECLARED;
		}
		return schema.get(getElementPathFromAliasName(elementPath));
	}

	/**
	 * Finds the first element of the schema (in schema order) whose name contains a text.
	 *
	 * @param collectionName the collection name
	 * @param like the text searched in element names
	 * @return the element path and its meta info, or null
	 */
	public static Map.Entry<String, APDOMMetaInfo> findFirstMetaInfoLike(String collectionName, String like) {
		Map<String, APDOMMetaInfo> schema = schemaOf(collectionName);
		if (schema != null) {
			for (Map.Entry<String, APDOMMetaInfo> entry : schema.entrySet()) {
				String path = entry.getKey();
				if (path.substring(path.lastIndexOf('.') + 1).contains(like)) {
					return new AbstractMap.SimpleImmutableEntry<String, APDOMMetaInfo>(entry);
				}
			}
		}
		return null;
	}

	/**
	 * Resolves an alias (an element path that may carry predicates) to the plain element path.
	 *
	 * @param aliasName the alias
	 * @return the element names only
	 */
	public static String getElementPathFromAliasName(String aliasName) {
		return new ElementPathExpression(aliasName).getExpressionWithOnlyElementHierarchy();
	}

	/**
	 * Appends an element to a path.
	 *
	 * @param elementPath the path so far, may be null or empty
	 * @param elementName the element to add
	 * @return the longer path
	 */
	public static String constructElementPath(String elementPath, String elementName) {
		return ElementPathExpression.buildNextElementPath(elementPath, elementName);
	}

	/**
	 * Appends an element to a path held in a buffer.
	 *
	 * @param elementPath the buffer, changed in place
	 * @param elementName the element to add
	 * @return the same buffer
	 */
	public static StringBuffer constructElementPath(StringBuffer elementPath, String elementName) {
		if (elementPath.length() > 0) {
			elementPath.append('.');
		}
		return elementPath.append(elementName);
	}

	/**
	 * @param collectionName the collection name
	 * @return true when a schema declares the collection
	 */
	public static boolean hasSchema(String collectionName) {
		return schemaOf(collectionName) != null;
	}

	/**
	 * @return whether the element at the path may repeat (unknown elements do not)
	 */
	static boolean isRepeating(String collectionName, String elementPath) {
		APDOMMetaInfo metaInfo = getMetaInfo(collectionName, elementPath);
		return metaInfo != null && metaInfo.isRepeating();
	}

	/**
	 * @return the meta info of the elements directly below a path (null for the root), empty
	 *         without schema
	 */
	static Map<String, APDOMMetaInfo> getChildMetaInfos(String collectionName, String parentPath) {
		Map<String, APDOMMetaInfo> children = new LinkedHashMap<String, APDOMMetaInfo>();
		Map<String, APDOMMetaInfo> schema = schemaOf(collectionName);
		if (schema != null) {
			String prefix = parentPath == null ? "" : parentPath + ".";
			for (Map.Entry<String, APDOMMetaInfo> entry : schema.entrySet()) {
				String path = entry.getKey();
				if (path.startsWith(prefix) && path.indexOf('.', prefix.length()) < 0) {
					children.put(path, entry.getValue());
				}
			}
		}
		return children;
	}

	/** The meta info of a collection, built on first use; null when it has no schema. */
	private static Map<String, APDOMMetaInfo> schemaOf(String collectionName) {
		if (collectionName == null) {
			return null;
		}
		Map<String, APDOMMetaInfo> schema = META.get(collectionName);
		if (schema == null) {
			Element root = ELEMENTS.get(collectionName);
			if (root == null) {
				return null;
			}
			schema = new LinkedHashMap<String, APDOMMetaInfo>();
			particles(root, null, false, false, schema, new ArrayDeque<String>());
			typeContent(root.getAttributeValue("type"), null, schema, new ArrayDeque<String>());
			META.put(collectionName, schema);
		}
		return schema;
	}

	/** Walks the content model below a schema component, recording each element path. */
	private static void particles(Element container, String path, boolean repeating, boolean optional,
			Map<String, APDOMMetaInfo> out, Deque<String> types) {
		for (Element child : container.getChildren()) {
			String kind = child.getName();
			boolean rep = repeating || isMany(child);
			boolean opt = optional || "0".equals(child.getAttributeValue("minOccurs"));
			if ("element".equals(kind)) {
				element(child, path, rep, opt, out, types);
			} else if ("sequence".equals(kind) || "all".equals(kind)) {
				particles(child, path, rep, opt, out, types);
			} else if ("choice".equals(kind)) {
				particles(child, path, rep, true, out, types);
			} else if ("group".equals(kind) && child.getAttributeValue("ref") != null) {
				Element group = GROUPS.get(local(child.getAttributeValue("ref")));
				if (group != null) {
					particles(group, path, rep, opt, out, types);
				}
			} else if ("complexType".equals(kind) || "complexContent".equals(kind) || "restriction".equals(kind)) {
				particles(child, path, repeating, optional, out, types);
			} else if ("extension".equals(kind)) {
				typeContent(child.getAttributeValue("base"), path, out, types);
				particles(child, path, repeating, optional, out, types);
			}
		}
	}

	private static void element(Element declaration, String path, boolean repeating, boolean optional,
			Map<String, APDOMMetaInfo> out, Deque<String> types) {
		Element decl = declaration;
		if (decl.getAttributeValue("ref") != null) {
			decl = ELEMENTS.get(local(decl.getAttributeValue("ref")));
			if (decl == null) {
				return;
			}
		}
		String elementPath = ElementPathExpression.buildNextElementPath(path, decl.getAttributeValue("name"));
		if (!out.containsKey(elementPath)) {
			out.put(elementPath, new APDOMMetaInfo(elementPath, repeating, !optional, out.size()));
		}
		if (path != null && out.containsKey(path)) {
			out.get(path).aggregate = true;
		}
		if (types.size() >= MAX_DEPTH) {
			return;
		}
		types.push(elementPath);
		particles(decl, elementPath, false, false, out, types);
		typeContent(decl.getAttributeValue("type"), elementPath, out, types);
		types.pop();
	}

	/** Walks the content of a named complex type, unless it is already being walked. */
	private static void typeContent(String typeName, String path, Map<String, APDOMMetaInfo> out, Deque<String> types) {
		if (typeName == null) {
			return;
		}
		Element type = TYPES.get(local(typeName));
		String marker = "type:" + local(typeName);
		if (type != null && !types.contains(marker) && types.size() < MAX_DEPTH) {
			types.push(marker);
			particles(type, path, false, false, out, types);
			types.pop();
		}
	}

	private static boolean isMany(Element particle) {
		String max = particle.getAttributeValue("maxOccurs");
		return max != null && ("unbounded".equals(max) || Integer.parseInt(max.trim()) > 1);
	}

	private static String local(String qualifiedName) {
		return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
	}
}
