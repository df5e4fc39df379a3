package com.quatator.product.install;

import com.quatator.logging.LoggingManager;
import com.quatator.product.Dependency;
import com.quatator.product.Product;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.product.VersionKey;
import com.quatator.shared.APException;
import com.quatator.version.VersionNumber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Installs the products of a product archive (see {@link ExportManager}): the steps chosen are
 * copying the product folders below the resources root ({@link InstallerConstants#INSTALL_FILES}),
 * registering the products in the product database ({@link InstallerConstants#INSTALL_PRODUCTS})
 * and reloading the product definitions ({@link InstallerConstants#INSTALL_REFRESH}). An archive
 * whose products conflict with installed ones (same folder, or same type and version) is refused
 * before anything is changed; a failed installation removes the registrations and the folders it
 * made.
 */
public class ImportManager {

	private static final Logger logger = LoggingManager.getLogger(ImportManager.class.getPackage().getName());

	private final File resourcesRoot;
	private final ProductDefinitionsManager pdm;
	private final int steps;
	private InstallAuditor auditor;

	/**
	 * @param resourcesRoot the folder the product paths are relative to
	 * @param pdm the product definitions manager to install into
	 * @param steps the install steps, a sum of the INSTALL_ constants of {@link InstallerConstants}
	 */
	public ImportManager(File resourcesRoot, ProductDefinitionsManager pdm, int steps) {
		this.resourcesRoot = resourcesRoot;
		this.pdm = pdm;
		this.steps = steps;
	}

	/**
	 * @return the record of the last installation, null before the first
	 */
	public InstallAuditor getAuditor() {
		return auditor;
	}

	/**
	 * Installs the products of an archive.
	 *
	 * @param zip the archive
	 * @return the record of the installation
	 * @throws APException if the archive is invalid or conflicts with installed products
	 * @throws IOException if the archive or the files cannot be read or written
	 */
	public InstallAuditor install(ZipInputStream zip) throws APException, IOException {
		auditor = new InstallAuditor();
		File work = Files.createTempDirectory("product-import").toFile();
		List<Product> added = new ArrayList<Product>();
		List<File> copied = new ArrayList<File>();
		boolean committed = false;
		try {
			extract(zip, work);
			List<Element> products = readProducts(new File(work, InstallerConstants.PRODUCT_DATABASE_ENTRY));
			for (Element product : products) {
				checkConflicts(product);
			}
			if (auditor.hasErrors()) {
				throw new APException("The product archive conflicts with installed products");
			}
			for (Element product : products) {
				String path = product.getAttributeValue("path");
				if ((steps & InstallerConstants.INSTALL_FILES) != 0) {
					File target = new File(resourcesRoot, path);
					File created = topmostMissing(target);
					if (created != null) {
						copied.add(created);
					}
					copyFolder(new File(work, path), target);
					auditor.info("Files of product " + path + " copied");
				}
				if ((steps & InstallerConstants.INSTALL_PRODUCTS) != 0) {
					Product created = pdm.readProduct(product, false);
					pdm.addProduct(created);
					added.add(created);
					auditor.info("Product " + product.getAttributeValue("type") + " " + product.getAttributeValue("version") + " registered");
				}
			}
			if ((steps & InstallerConstants.INSTALL_PRODUCTS) != 0) {
				for (Element product : products) {
					addDependencies(product);
				}
				pdm.commit();
				committed = true;
			}
			if ((steps & InstallerConstants.INSTALL_REFRESH) != 0) {
				pdm.refresh();
				auditor.info("Product definitions reloaded");
			}
			return auditor;
		} catch (APException | IOException | RuntimeException ex) {
			auditor.error(ex.getMessage());
			for (Product product : added) {
				pdm.deleteProduct(product.getId());
			}
			for (File folder : copied) {
				deleteFolder(folder);
			}
			if (committed) {
				pdm.commit();
			}
			throw ex;
		} finally {
			deleteFolder(work);
		}
	}

	private void extract(ZipInputStream zip, File target) throws IOException {
		String root = target.getCanonicalPath() + File.separator;
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			File file = new File(target, entry.getName());
			if (!file.getCanonicalPath().startsWith(root)) {
				throw new IOException("Archive entry " + entry.getName() + " leaves the archive folder");
			}
			if (entry.isDirectory()) {
				file.mkdirs();
			} else {
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = zip.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
		}
	}

	private List<Element> readProducts(File productDatabase) throws APException, IOException {
		if (!productDatabase.isFile()) {
			throw new APException("The archive has no " + InstallerConstants.PRODUCT_DATABASE_ENTRY);
		}
		SAXBuilder builder = new SAXBuilder();
		try {
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			List<Element> products = new ArrayList<Element>(builder.build(productDatabase).getRootElement().getChildren("product"));
			for (Element product : products) {
				String path = required(product, "path").replace('\\', '/');
				if (path.startsWith("/") || ("/" + path + "/").contains("/../")) {
					throw new APException("Product path " + path + " leaves the resources root");
				}
				required(product, "type");
				required(product, "version");
			}
			return products;
		} catch (JDOMException ex) {
			throw new APException("The product database of the archive cannot be read", ex);
		}
	}

	private static String required(Element element, String name) throws APException {
		String value = element.getAttributeValue(name);
		if (value == null || value.trim().isEmpty()) {
			throw new APException("Element " + element.getName() + " of the archive lacks the attribute " + name);
		}
		return value.trim();
	}

	private void checkConflicts(Element product) throws APException {
		String path = product.getAttributeValue("path");
		VersionKey key = new VersionKey(product.getAttributeValue("type"), new VersionNumber(product.getAttributeValue("version")));
		if (pdm.getProductByPath(path) != null) {
			auditor.error("A product is installed in folder " + path);
		}
		if (pdm.getProduct(key, false) != null) {
			auditor.error("Product " + key + " is installed");
		}
	}

	private void addDependencies(Element element) throws APException {
		Product product = pdm.getProductByPath(element.getAttributeValue("path").trim());
		for (Element dependencyElement : element.getChildren("dependency")) {
			VersionKey key = new VersionKey(required(dependencyElement, "productRefType"),
					new VersionNumber(required(dependencyElement, "version")));
			Dependency dependency = product.createDependency();
			dependency.setDependentProduct(pdm.getProduct(key, true));
			product.addDependency(dependency);
		}
	}

	private static void copyFolder(File source, File target) throws IOException {
		File[] files = source.listFiles();
		if (files == null) {
			return;
		}
		target.mkdirs();
		for (File file : files) {
			File copy = new File(target, file.getName());
			if (file.isDirectory()) {
				copyFolder(file, copy);
			} else {
				Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * @return the outermost folder of the path to the target (the target included) that does not
	 *         exist yet, which the copy creates; null when the target exists
	 */
	private static File topmostMissing(File target) {
		File missing = null;
		for (File file = target.getAbsoluteFile(); file != null && !file.exists(); file = file.getParentFile()) {
			missing = file;
		}
		return missing;
	}

	private static void deleteFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteFolder(file);
			}
		}
		if (!folder.delete()) {
			logger.fine("Cannot delete " + folder);
		}
	}
}
