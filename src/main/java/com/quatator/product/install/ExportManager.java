package com.quatator.product.install;

import com.quatator.logging.LoggingManager;
import com.quatator.product.Artifact;
import com.quatator.product.Dependency;
import com.quatator.product.Product;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.shared.APException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Exports products into a product archive: a zip file with the product database entry
 * {@value InstallerConstants#PRODUCT_DATABASE_ENTRY}, listing the products as the product database
 * does, and the files of each product folder under the product's path. The archive is removed
 * once {@link #send(File, OutputStream)} has sent it.
 */
public class ExportManager {

	private static final Logger logger = LoggingManager.getLogger(ExportManager.class.getPackage().getName());

	private final File resourcesRoot;
	private final File exportDirectory;
	private final ProductDefinitionsManager pdm;

	/**
	 * @param resourcesRoot the folder the product paths are relative to
	 * @param exportDirectory the folder the archive is written to; null for the temporary folder
	 * @param pdm the product definitions manager
	 */
	public ExportManager(File resourcesRoot, File exportDirectory, ProductDefinitionsManager pdm) {
		this.resourcesRoot = resourcesRoot;
		this.exportDirectory = exportDirectory;
		this.pdm = pdm;
	}

	/**
	 * @param products the products to export
	 * @return the archive
	 * @throws IOException if a file cannot be read or the archive written
	 * @throws APException if a product depends on a product that is not installed
	 */
	public File export(Set<Product> products) throws IOException, APException {
		Element root = new Element("products");
		for (Product product : products) {
			root.addContent(toElement(product));
		}
		File archive = File.createTempFile("products-", ".zip", exportDirectory);
		boolean written = false;
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
		try {
			zip.putNextEntry(new ZipEntry(InstallerConstants.PRODUCT_DATABASE_ENTRY));
			new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), zip);
			zip.closeEntry();
			for (Product product : products) {
				String path = product.getPath().replace('\\', '/');
				addFolder(zip, new File(resourcesRoot, path), path.endsWith("/") ? path : path + "/");
			}
			written = true;
		} finally {
			try {
				zip.close();
			} catch (IOException e) {
				written = false;
				throw e;
			} finally {
				if (!written && !archive.delete()) {
					logger.warning("Cannot delete " + archive);
				}
			}
		}
		logger.info(products.size() + " products of " + pdm.getResourcesRoot() + " exported to " + archive);
		return archive;
	}

	/**
	 * Sends an archive made by {@link #export(Set)} and removes it, sent or not.
	 * @param archive the archive
	 * @param out the stream to send it to
	 * @throws IOException if the archive cannot be read or sent
	 */
	public static void send(File archive, OutputStream out) throws IOException {
		try {
			Files.copy(archive.toPath(), out);
		} finally {
			if (!archive.delete()) {
				logger.warning("Cannot delete " + archive);
			}
		}
	}

	private static void addFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addFolder(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						zip.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				zip.closeEntry();
			}
		}
	}

	private static Element toElement(Product product) throws APException {
		Element element = new Element("product");
		element.setAttribute("id", product.getId());
		attribute(element, "type", product.getType());
		attribute(element, "version", product.getVersion() == null ? null : product.getVersion().toString());
		attribute(element, "path", product.getPath());
		attribute(element, "title", product.getTitle());
		attribute(element, "description", product.getDescription());
		element.setAttribute("shared", Boolean.toString(product.isShared()));
		for (Artifact artifact : product.getArtifacts()) {
			Element artifactElement = new Element("artifact");
			artifactElement.setAttribute("id", artifact.getId());
			attribute(artifactElement, "type", artifact.getResourceType().getType());
			attribute(artifactElement, "resourceId", artifact.getResourceId());
			attribute(artifactElement, "title", artifact.getTitle());
			attribute(artifactElement, "description", artifact.getDescription());
			element.addContent(artifactElement);
		}
		for (Dependency dependency : product.getDependencies()) {
			Element dependencyElement = new Element("dependency");
			dependencyElement.setAttribute("id", dependency.getId());
			attribute(dependencyElement, "productRefType", dependency.getProductRefType());
			attribute(dependencyElement, "version", String.valueOf(dependency.getProductRefVersion()));
			element.addContent(dependencyElement);
		}
		return element;
	}

	private static void attribute(Element element, String name, String value) {
		if (value != null) {
			element.setAttribute(name, value);
		}
	}
}
