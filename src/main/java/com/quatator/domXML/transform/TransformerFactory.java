package com.quatator.domXML.transform;

import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileResource;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.DOMOutputter;

/**
 * Builds transformers from transformer definition elements of product definitions, for example:
 * <pre>
 * &lt;transformer&gt;
 *     &lt;xslt href="simplify.xsl"/&gt;
 *     &lt;xslt&gt;&lt;xsl:stylesheet ...&gt;...&lt;/xsl:stylesheet&gt;&lt;/xslt&gt;
 *     &lt;java class="com.example.MyTransformer"/&gt;
 * &lt;/transformer&gt;
 * </pre>
 * The children of an aggregator are named after their {@link TransformerType}. A stylesheet named by
 * <code>href</code> is found relative to the directory of the resource path (file or class path alike).
 */
public final class TransformerFactory {

	private static final Logger logger = LoggingManager.getLogger(TransformerFactory.class.getPackage().getName());

	private TransformerFactory() {
	}

	/**
	 * Creates the transformer that an element defines.
	 *
	 * @param definition the definition element
	 * @param resourcePath the resource the definition belongs to; relative stylesheet names are resolved against it
	 * @param type the kind of transformer the element defines
	 * @return the transformer
	 * @throws ResourceException if the definition is invalid
	 */
	public static IAPDataCollectionTransformer create(Element definition, Resource resourcePath, TransformerType type)
			throws ResourceException {
		switch (type) {
		case aggregator:
			TransformationAggregator aggregator = new TransformationAggregator();
			for (Element child : definition.getChildren()) {
				aggregator.add(create(child, resourcePath, typeOf(child)));
			}
			return aggregator;
		case xslt:
			return createXSLT(definition, resourcePath);
		default:
			return createJava(definition);
		}
	}

	private static TransformerType typeOf(Element child) throws ResourceException {
		try {
			return TransformerType.valueOf(child.getName());
		} catch (IllegalArgumentException e) {
			throw new ResourceException("Unknown transformer type: '" + child.getName() + "'");
		}
	}

	private static IAPDataCollectionTransformer createXSLT(Element definition, Resource resourcePath) throws ResourceException {
		String href = definition.getAttributeValue("href");
		if (href != null) {
			Resource stylesheet = relativeTo(resourcePath, href);
			if (!stylesheet.isAvailable()) {
				throw new ResourceException("Stylesheet not found: '" + stylesheet.getResourceId() + "'");
			}
			try (InputStream in = stylesheet.open()) {
				return compile(new StreamSource(in, stylesheet.getResourceId()), stylesheet.getResourceId());
			} catch (IOException e) {
				throw new ResourceException(e);
			}
		}
		List<Element> children = definition.getChildren();
		if (children.size() != 1) {
			throw new ResourceException("An xslt transformer needs an href attribute or one inline stylesheet element");
		}
		try {
			return compile(new DOMSource(new DOMOutputter().output(new Document(children.get(0).clone()))),
					"inline stylesheet" + (resourcePath == null ? "" : " of " + resourcePath.getResourceId()));
		} catch (JDOMException e) {
			throw new ResourceException(e);
		}
	}

	private static IAPDataCollectionTransformer compile(Source source, String name) throws ResourceException {
		try {
			logger.config("Compiling transformer stylesheet: " + name);
			return new XSLTTransformer(source, name);
		} catch (TransformerConfigurationException e) {
			throw new ResourceException(e);
		}
	}

	/**
	 * @return the resource named by a path relative to the directory of another resource (or to that
	 *         resource itself when it is a directory), loaded the same way (file or class path)
	 */
	private static Resource relativeTo(Resource base, String href) {
		if (base == null || new File(href).isAbsolute()) {
			return new FileResource(href);
		}
		File baseFile = new File(base.getResourceId());
		String directory = base.getLoadMethod() == Resource.LoadMethod.AS_FILE && baseFile.isDirectory() ? base.getResourceId() : baseFile.getParent();
		String id = directory == null ? href : directory + "/" + href;
		return new FileResource(base.getLoadMethod() == Resource.LoadMethod.AS_RESOURCE ? "(asResource)" + id : id);
	}

	private static IAPDataCollectionTransformer createJava(Element definition) throws ResourceException {
		String className = definition.getAttributeValue("class");
		try {
			Object transformer = Class.forName(className).getDeclaredConstructor().newInstance();
			if (!(transformer instanceof IAPDataCollectionTransformer)) {
				throw new ResourceException("Class '" + className + "' is no " + IAPDataCollectionTransformer.class.getName());
			}
			return (IAPDataCollectionTransformer) transformer;
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new ResourceException(e);
		}
	}
}
