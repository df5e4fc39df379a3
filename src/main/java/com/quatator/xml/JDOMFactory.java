package com.quatator.xml;

import com.quatator.shared.APException;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jdom2.JDOMException;

import org.jdom2.input.SAXBuilder;

/**
 * Lends reusable SAX builders. The builders do not resolve external entities.
 */
public final class JDOMFactory {

	private static final JDOMFactory INSTANCE = new JDOMFactory();

	/** Builders given back and ready for reuse. */
	private final ConcurrentLinkedQueue<SAXBuilder> idle = new ConcurrentLinkedQueue<SAXBuilder>();

	private JDOMFactory() {
	}

	/**
	 * @return the factory
	 */
	public static JDOMFactory get() {
		return INSTANCE;
	}

	/**
	 * Lends a builder; give it back with {@link #unreserveSAXBuilder(SAXBuilder)}.
	 *
	 * @return a builder for the caller's sole use
	 * @throws APException if no XML parser can be set up
	 */
	public SAXBuilder reserveSAXBuilder() throws APException {
		SAXBuilder builder = this.idle.poll();
		if (builder == null) {
			builder = new SAXBuilder();
			builder.setExpandEntities(false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			try {
				builder.buildEngine();
			} catch (JDOMException e) {
				throw new APException("Cannot set up an XML parser", e);
			}
		}
		return builder;
	}

	/**
	 * Gives back a builder lent by {@link #reserveSAXBuilder()}.
	 *
	 * @param builder the builder, ignored when null
	 */
	public void unreserveSAXBuilder(SAXBuilder builder) {
		if (builder != null) {
			this.idle.offer(builder);
		}
	}
}
