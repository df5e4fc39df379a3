/*
 * Finds the classes under com/quatator/ on the class path that carry a given run-time annotation,
 * and caches the result for each annotation type. find builds the type's descriptor and asks the
 * class loader for every root of the package. scan walks folder roots through scanFolder and jar
 * roots entry by entry, handing each class file's bytes to check. check searches the raw bytes for
 * the descriptor and loads only matching classes, then confirms with getAnnotation. The FOUND
 * cache is shared static state, touched only inside the synchronized find, so scanning runs at
 * most once at a time.
 */
package com.quatator.annotation;

import com.quatator.logging.LoggingManager;
import com.quatator.utils.FileStreamHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

/**
 * A class of the program (package com.quatator) that carries a given annotation. The classes are
 * found by scanning the class files of the class path; only classes whose class file names the
 * annotation are loaded (not initialized).
 */
public final class AnnotationInfo {

	private static final Logger logger = LoggingManager.getLogger(AnnotationInfo.class.getPackage().getName());

	private static final String ROOT_PACKAGE = "com/quatator/";

	/**
	 * Holds one unmodifiable list per annotation type, so every caller after the first gets the
	 * same list.
	 */
	private static final Map<Class<? extends Annotation>, List<AnnotationInfo>> FOUND = new HashMap<Class<? extends Annotation>, List<AnnotationInfo>>();

	private final String className;
	private final Annotation annotation;

	private AnnotationInfo(String className, Annotation annotation) {
		this.className = className;
		this.annotation = annotation;
	}

	/**
	 * @return the name of the annotated class
	 */
	public String getClassName() {
		return this.className;
	}

	/**
	 * @return the annotation of the class
	 */
	public Annotation getAnnotation() {
		return this.annotation;
	}

	/**
	 * @param annotationType an annotation type retained at run time
	 * @return the program's classes that carry it (found once, then remembered)
	 */
	public static synchronized List<AnnotationInfo> find(Class<? extends Annotation> annotationType) {
		List<AnnotationInfo> found = FOUND.get(annotationType);
		if (found == null) {
			found = new ArrayList<AnnotationInfo>();
			// Matches how a class file names a type, for example com.x.Marker becomes
			// "Lcom/x/Marker;".
			byte[] descriptor = ("L" + annotationType.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
			ClassLoader loader = getClassLoader();
			try {
				// Several roots can hold the package, such as a folder and a few jars; a class
				// name found in two roots is added once for each.
				for (Enumeration<URL> roots = loader.getResources(ROOT_PACKAGE); roots.hasMoreElements();) {
					scan(roots.nextElement(), annotationType, descriptor, loader, found);
				}
			} catch (IOException e) {
				logger.warning("The class path cannot be scanned for " + annotationType.getName() + ": " + e);
			}
			found = Collections.unmodifiableList(found);
			FOUND.put(annotationType, found);
		}
		return found;
	}

	private static ClassLoader getClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : AnnotationInfo.class.getClassLoader();
	}

	private static void scan(URL root, Class<? extends Annotation> annotationType, byte[] descriptor, ClassLoader loader,
			List<AnnotationInfo> found) throws IOException {
		// Roots with any other protocol are skipped without notice.
		if ("file".equals(root.getProtocol())) {
			try {
				scanFolder(new File(root.toURI()), ROOT_PACKAGE, annotationType, descriptor, loader, found);
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
		} else if ("jar".equals(root.getProtocol())) {
			JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				if (entry.getName().startsWith(ROOT_PACKAGE) && entry.getName().endsWith(".class")) {
					InputStream in = jar.getInputStream(entry);
					try {
						check(entry.getName(), FileStreamHelper.readAll(in), annotationType, descriptor, loader, found);
					} finally {
						in.close();
					}
				}
			}
		}
	}

	/**
	 * The path argument carries the package path of the folder, such as "com/quatator/api/", so
	 * check can turn it into a class name.
	 */
	private static void scanFolder(File folder, String path, Class<? extends Annotation> annotationType, byte[] descriptor,
			ClassLoader loader, List<AnnotationInfo> found) throws IOException {
		File[] files = folder.listFiles();
		// listFiles gives null for a folder that cannot be read.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				scanFolder(file, path + file.getName() + "/", annotationType, descriptor, loader, found);
			} else if (file.getName().endsWith(".class")) {
				InputStream in = new FileInputStream(file);
				try {
					check(path + file.getName(), FileStreamHelper.readAll(in), annotationType, descriptor, loader, found);
				} finally {
					in.close();
				}
			}
		}
	}

	private static void check(String classFile, byte[] bytes, Class<? extends Annotation> annotationType, byte[] descriptor,
			ClassLoader loader, List<AnnotationInfo> found) {
		if (!contains(bytes, descriptor)) {
			return;
		}
		// For example "com/quatator/api/Foo.class" becomes "com.quatator.api.Foo"; nested classes
		// keep their '$', as Class.forName expects.
		String name = classFile.substring(0, classFile.length() - ".class".length()).replace('/', '.');
		try {
			// Passing false loads without running static initializers. The byte match alone is not
			// proof, since a class that only refers to the annotation type also contains the
			// descriptor.
			Annotation annotation = Class.forName(name, false, loader).getAnnotation(annotationType);
			if (annotation != null) {
				found.add(new AnnotationInfo(name, annotation));
			}
		} catch (ClassNotFoundException | LinkageError e) {
			logger.warning("Class " + name + " cannot be loaded: " + e);
		}
	}

	private static boolean contains(byte[] bytes, byte[] wanted) {
		// When bytes is shorter than wanted, the loop never runs and the result is false.
		outer: for (int ix = 0; ix <= bytes.length - wanted.length; ix++) {
			for (int jx = 0; jx < wanted.length; jx++) {
				if (bytes[ix + jx] != wanted[jx]) {
					continue outer;
				}
			}
			return true;
		}
		return false;
	}
}
