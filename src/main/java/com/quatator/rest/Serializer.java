package com.quatator.rest;

import com.quatator.shared.APException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.beans.Introspector;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the POJOs of the REST API from JSON or XML, and describes their properties for the
 * forward writers that write them. A property is a public getter (getX, or isX for booleans); its
 * JSON name comes from {@link JsonProperty}, its XML name and form from the JAXB annotations, and
 * {@link JsonIgnore} or {@link XmlTransient} on the getter or the setter leaves it out of that
 * format.
 */
public abstract class Serializer {

	private static final String DEFAULT_NAME = "##default";

	private static final Map<Class<?>, List<Property>> PROPERTIES = new ConcurrentHashMap<Class<?>, List<Property>>();

	private static final Serializer JSON = new Serializer() {
		@Override
		public Object deserialize(String content, Class<?>[] classInfo) throws APException {
			try {
				return toBean(new JSONObject(content), classInfo[0]);
			} catch (ReflectiveOperationException | RuntimeException exception) {
				throw new APException("Cannot read a " + classInfo[0].getSimpleName() + " from JSON", exception);
			}
		}
	};

	private static final Serializer XML = new Serializer() {
		@Override
		public Object deserialize(String content, Class<?>[] classInfo) throws APException {
			try {
				XMLInputFactory factory = XMLInputFactory.newInstance();
				factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				return JAXBContext.newInstance(classInfo).createUnmarshaller()
						.unmarshal(factory.createXMLStreamReader(new StringReader(content)));
			} catch (JAXBException | XMLStreamException | RuntimeException exception) {
				throw new APException("Cannot read a " + classInfo[0].getSimpleName() + " from XML", exception);
			}
		}
	};

	/**
	 * @param mediaType the media type of the content to read
	 * @return the XML serializer for XML media types, the JSON serializer for any other
	 */
	public static Serializer get(MediaType mediaType) {
		return isXml(mediaType) ? XML : JSON;
	}

	/**
	 * @param mediaType a media type, may be null
	 * @return true for XML media types such as application/xml, text/xml and application/atom+xml
	 */
	public static boolean isXml(MediaType mediaType) {
		if (mediaType == null) {
			return false;
		}
		String subtype = mediaType.getSubtype().toLowerCase();
		return "xml".equals(subtype) || subtype.endsWith("+xml");
	}

	/**
	 * Reads an object.
	 * @param content the JSON or XML text
	 * @param classInfo the class to read first, followed by any classes it refers to
	 * @return the object read
	 * @throws APException when the content does not describe an object of the class
	 */
	public abstract Object deserialize(String content, Class<?>[] classInfo) throws APException;

	/**
	 * @param value a value, not null
	 * @return true when the value is written as text rather than as an object or a list
	 */
	public static boolean isScalar(Object value) {
		return value instanceof CharSequence || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof byte[] || value instanceof Enum || value instanceof Date
				|| !(value instanceof Map || value instanceof Iterable || value.getClass().isArray())
						&& properties(value.getClass()).isEmpty();
	}

	/**
	 * @param value a scalar value
	 * @return its text: the name of an enum constant, Base64 of bytes, the text of anything else
	 */
	public static String scalarText(Object value) {
		if (value instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) value);
		}
		return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
	}

	/**
	 * @param value a value, not null
	 * @return the items of an array or an iterable, or null for any other value and for bytes
	 */
	public static List<Object> items(Object value) {
		List<Object> items = null;
		if (value.getClass().isArray() && !(value instanceof byte[])) {
			items = new ArrayList<Object>();
			for (int ix = 0; ix < Array.getLength(value); ix++) {
				items.add(Array.get(value, ix));
			}
		} else if (value instanceof Iterable) {
			items = new ArrayList<Object>();
			for (Object item : (Iterable<?>) value) {
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * @param type a POJO class
	 * @return the XML element name of the class: the name of its {@link XmlRootElement}, else the
	 *         class name with a lower case first letter
	 */
	public static String rootName(Class<?> type) {
		XmlRootElement root = type.getAnnotation(XmlRootElement.class);
		return root != null && !DEFAULT_NAME.equals(root.name()) ? root.name()
				: Introspector.decapitalize(type.getSimpleName());
	}

	/**
	 * @param type a POJO class
	 * @return the properties of the class, ordered by name
	 */
	public static List<Property> properties(Class<?> type) {
		List<Property> properties = PROPERTIES.get(type);
		if (properties == null) {
			properties = new ArrayList<Property>();
			for (Method getter : type.getMethods()) {
				String base = baseName(getter);
				if (base != null) {
					properties.add(new Property(getter, base, setter(type, base)));
				}
			}
			Collections.sort(properties, new Comparator<Property>() {
				@Override
				public int compare(Property one, Property other) {
					return one.baseName.compareTo(other.baseName);
				}
			});
			properties = Collections.unmodifiableList(properties);
			PROPERTIES.put(type, properties);
		}
		return properties;
	}

	private static String baseName(Method method) {
		String name = method.getName();
		if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length > 0
				|| method.getDeclaringClass() == Object.class) {
			return null;
		}
		if (name.startsWith("get") && name.length() > 3) {
			return Introspector.decapitalize(name.substring(3));
		}
		Class<?> result = method.getReturnType();
		if (name.startsWith("is") && name.length() > 2 && (result == boolean.class || result == Boolean.class)) {
			return Introspector.decapitalize(name.substring(2));
		}
		return null;
	}

	private static Method setter(Class<?> type, String base) {
		String name = "set" + Character.toUpperCase(base.charAt(0)) + base.substring(1);
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == 1
					&& !Modifier.isStatic(method.getModifiers())) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Finds an annotation on a method or on a method it overrides, as Jackson and JAXB do.
	 */
	private static <A extends Annotation> A annotation(Method method, Class<A> annotationType) {
		if (method == null) {
			return null;
		}
		A found = method.getAnnotation(annotationType);
		List<Class<?>> supertypes = new ArrayList<Class<?>>();
		supertypes.add(method.getDeclaringClass());
		for (int ix = 0; found == null && ix < supertypes.size(); ix++) {
			Class<?> type = supertypes.get(ix);
			if (type.getSuperclass() != null) {
				supertypes.add(type.getSuperclass());
			}
			Collections.addAll(supertypes, type.getInterfaces());
			try {
				found = type.getDeclaredMethod(method.getName(), method.getParameterTypes()).getAnnotation(annotationType);
			} catch (NoSuchMethodException notDeclared) {
				found = null;
			}
		}
		return found;
	}

	private static Object toBean(JSONObject json, Class<?> type) throws ReflectiveOperationException {
		Object bean = type.getConstructor().newInstance();
		for (Property property : properties(type)) {
			if (property.setter != null && !property.jsonIgnored && json.has(property.jsonName)
					&& !json.isNull(property.jsonName)) {
				Type valueType = property.setter.getGenericParameterTypes()[0];
				property.setter.invoke(bean, convert(json.get(property.jsonName), valueType));
			}
		}
		return bean;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Object value, Type type) throws ReflectiveOperationException {
		Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
		String text = value.toString();
		if (raw == String.class) {
			return text;
		} else if (raw == int.class || raw == Integer.class) {
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
		} else if (raw == long.class || raw == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
		} else if (raw == double.class || raw == Double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
		} else if (raw == boolean.class || raw == Boolean.class) {
			return value instanceof Boolean ? value : Boolean.valueOf(text);
		} else if (raw.isEnum()) {
			return Enum.valueOf((Class<Enum>) raw, text);
		} else if (Collection.class.isAssignableFrom(raw) && value instanceof JSONArray) {
			Type itemType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0]
					: Object.class;
			List<Object> list = new ArrayList<Object>();
			for (Object item : (JSONArray) value) {
				list.add(JSONObject.NULL.equals(item) ? null : convert(item, itemType));
			}
			return list;
		} else if (value instanceof JSONObject) {
			return toBean((JSONObject) value, raw);
		}
		return value;
	}

	/**
	 * One property of a POJO class.
	 */
	public static final class Property {

		private final Method getter;
		private final Method setter;
		private final String baseName;
		private final String jsonName;
		private final String xmlName;
		private final String xmlWrapper;
		private final boolean xmlAttribute;
		private final boolean jsonIgnored;
		private final boolean xmlIgnored;

		Property(Method getter, String baseName, Method setter) {
			this.getter = getter;
			this.setter = setter;
			this.baseName = baseName;
			JsonProperty jsonProperty = annotation(getter, JsonProperty.class);
			this.jsonName = jsonProperty != null && !jsonProperty.value().isEmpty() ? jsonProperty.value() : baseName;
			JsonIgnore getterIgnore = annotation(getter, JsonIgnore.class);
			JsonIgnore setterIgnore = annotation(setter, JsonIgnore.class);
			this.jsonIgnored = getterIgnore != null && getterIgnore.value()
					|| jsonProperty == null && setterIgnore != null && setterIgnore.value();
			XmlAttribute attribute = annotation(getter, XmlAttribute.class);
			XmlElement element = annotation(getter, XmlElement.class);
			XmlElements elements = annotation(getter, XmlElements.class);
			XmlElementWrapper wrapper = annotation(getter, XmlElementWrapper.class);
			this.xmlAttribute = attribute != null;
			this.xmlIgnored = annotation(getter, XmlTransient.class) != null || annotation(setter, XmlTransient.class) != null;
			String name = attribute != null ? attribute.name() : element != null ? element.name()
					: elements != null && elements.value().length > 0 ? elements.value()[0].name() : DEFAULT_NAME;
			this.xmlName = DEFAULT_NAME.equals(name) ? baseName : name;
			this.xmlWrapper = wrapper == null ? null : DEFAULT_NAME.equals(wrapper.name()) ? baseName : wrapper.name();
		}

		/**
		 * @param bean an object of the class
		 * @return the value of the property in the object
		 */
		public Object get(Object bean) {
			try {
				return getter.invoke(bean);
			} catch (ReflectiveOperationException exception) {
				throw new IllegalStateException("Cannot read property " + baseName + " of " + bean.getClass().getName(),
						exception);
			}
		}

		/** @return the JSON name */
		public String getJsonName() {
			return jsonName;
		}

		/** @return the XML name of the property, or of each item when the value is a list */
		public String getXmlName() {
			return xmlName;
		}

		/** @return the XML element that wraps the items of a list, or null for none */
		public String getXmlWrapper() {
			return xmlWrapper;
		}

		/** @return true when the property is an XML attribute */
		public boolean isXmlAttribute() {
			return xmlAttribute;
		}

		/** @return true when the property is left out of JSON */
		public boolean isJsonIgnored() {
			return jsonIgnored;
		}

		/** @return true when the property is left out of XML */
		public boolean isXmlIgnored() {
			return xmlIgnored;
		}
	}
}
