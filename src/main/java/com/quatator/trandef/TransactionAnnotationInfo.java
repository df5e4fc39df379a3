package com.quatator.trandef;

import com.quatator.annotation.AnnotationInfo;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.product.VersionKey;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.XMLCompiledResourceEntity;
import com.quatator.version.Version;
import com.quatator.version.VersionNumber;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Ties a transaction (id and version) to a class that declares, by annotation, that it supports
 * it: {@link TransactionSupported}, {@link TransactionsSupported}, or {@link LOBSupported} (for
 * every transaction definition of that line of business).
 */
public final class TransactionAnnotationInfo {

	private static final Logger logger = LoggingManager.getLogger(TransactionAnnotationInfo.class.getPackage().getName());

	private final VersionKey transactionVersionKey;
	private final AnnotationInfo annotationInfo;

	private TransactionAnnotationInfo(VersionKey transactionVersionKey, AnnotationInfo annotationInfo) {
		this.transactionVersionKey = transactionVersionKey;
		this.annotationInfo = annotationInfo;
	}

	/**
	 * @return the transaction id and version
	 */
	public VersionKey getTransactionVersionKey() {
		return this.transactionVersionKey;
	}

	/**
	 * @return the annotated class
	 */
	public AnnotationInfo getAnnotationInfo() {
		return this.annotationInfo;
	}

	/**
	 * @param baseClass the class (or interface) the annotated classes must extend
	 * @return an entry for each transaction that an annotated subclass of the base class supports
	 */
	public static List<TransactionAnnotationInfo> getTransactionAnnotationInfo(Class<?> baseClass) {
		List<TransactionAnnotationInfo> result = new ArrayList<TransactionAnnotationInfo>();
		for (AnnotationInfo info : find(TransactionSupported.class, baseClass)) {
			add(result, (TransactionSupported) info.getAnnotation(), info);
		}
		for (AnnotationInfo info : find(TransactionsSupported.class, baseClass)) {
			for (TransactionSupported supported : ((TransactionsSupported) info.getAnnotation()).value()) {
				add(result, supported, info);
			}
		}
		for (AnnotationInfo info : find(LOBSupported.class, baseClass)) {
			LOBSupported supported = (LOBSupported) info.getAnnotation();
			for (String transactionId : getTransactionIds(supported.lob())) {
				result.add(new TransactionAnnotationInfo(new VersionKey(transactionId, toVersionNumber(supported.version())), info));
			}
		}
		return result;
	}

	private static List<AnnotationInfo> find(Class<? extends Annotation> annotationType, Class<?> baseClass) {
		List<AnnotationInfo> found = new ArrayList<AnnotationInfo>();
		for (AnnotationInfo info : AnnotationInfo.find(annotationType)) {
			try {
				if (baseClass.isAssignableFrom(Class.forName(info.getClassName(), false, baseClass.getClassLoader()))) {
					found.add(info);
				}
			} catch (ClassNotFoundException e) {
				ExceptionLogger.log(e, TransactionAnnotationInfo.class, "find");
			}
		}
		return found;
	}

	private static void add(List<TransactionAnnotationInfo> result, TransactionSupported supported, AnnotationInfo info) {
		result.add(new TransactionAnnotationInfo(new VersionKey(supported.id(), toVersionNumber(supported.version())), info));
	}

	private static VersionNumber toVersionNumber(Version version) {
		StringBuilder text = new StringBuilder();
		for (int part : version.value()) {
			text.append(text.length() > 0 ? "." : "").append(part);
		}
		return text.length() == 0 ? VersionNumber.getDefaultVersion() : new VersionNumber(text.toString());
	}

	/**
	 * @param lob a line of business code
	 * @return the ids of the loaded transaction definitions of that line of business
	 */
	private static List<String> getTransactionIds(String lob) {
		List<String> ids = new ArrayList<String>();
		try {
			for (Map.Entry<ResourceEntityKey, XMLCompiledResourceEntity> entry
					: TransactionDefinitionManager.getTDFResourceProvider().getCompiledResourceEntities().entrySet()) {
				String id = entry.getKey().getPart(0);
				if (lob.equals(entry.getValue().getDocument().getRootElement().getAttributeValue("lob")) && !ids.contains(id)) {
					ids.add(id);
				}
			}
		} catch (ResourceException e) {
			ExceptionLogger.log(e, TransactionAnnotationInfo.class, "getTransactionIds");
			logger.warning("The transactions of " + lob + " cannot be determined: " + e.getMessage());
		}
		return ids;
	}
}
