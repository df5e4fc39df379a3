package com.quatator.product;

import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.IResourceProvider;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.version.VersionNumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Keeps the installed products. Products are folders of definitions (artifacts) below the
 * resources root; the product database, an XML file, lists each product with its type, version,
 * folder, artifacts and dependencies:
 *
 * <pre>
 * &lt;products&gt;
 *   &lt;product id="..." type="AUTO" version="1.0" path="products/auto" title="..." shared="false"&gt;
 *     &lt;artifact id="..." type="TDF" resourceId="autoTransaction.xml" title="..."/&gt;
 *     &lt;dependency id="..." productRefType="CORE" version="1.0"/&gt;
 *   &lt;/product&gt;
 * &lt;/products&gt;
 * </pre>
 *
 * In the web application the manager is built from the properties <code>product_resources_root</code>
 * (default: the context path) and <code>product_database</code> (default <code>productDatabase.xml</code>,
 * relative to the resources root).
 */
public class ProductDefinitionsManager {

	private static final Logger logger = LoggingManager.getLogger(ProductDefinitionsManager.class.getPackage().getName());

	private static final String RESOURCE_TYPES_TO_LOAD = "resource_types_to_load_via_product_definitions_manager";

	private static volatile ProductDefinitionsManager singleton;

	private final String resourcesRoot;
	private final File productDatabaseFile;
	private final List<Product> products = new ArrayList<Product>();
	private final Map<ResourceType, IResourceProvider> resourceProviders = new LinkedHashMap<ResourceType, IResourceProvider>();

	/**
	 * Builds a manager whose product database lies in the resources root.
	 *
	 * @param resourcesRoot the folder the product paths are relative to
	 * @param productDatabaseId the file name of the product database
	 * @throws APException when the product database cannot be read
	 */
	public ProductDefinitionsManager(String resourcesRoot, String productDatabaseId) throws APException {
		this(null, resourcesRoot, productDatabaseId);
	}

	/**
	 * Builds a manager.
	 *
	 * @param productDatabaseDirectory the folder of the product database; null for the resources root
	 * @param resourcesRoot the folder the product paths are relative to
	 * @param productDatabaseId the file name of the product database
	 * @throws APException when the product database cannot be read
	 */
	public ProductDefinitionsManager(File productDatabaseDirectory, String resourcesRoot, String productDatabaseId)
			throws APException {
		this.resourcesRoot = new File(resourcesRoot).getAbsolutePath();
		this.productDatabaseFile = new File(productDatabaseDirectory != null ? productDatabaseDirectory
				: new File(this.resourcesRoot), productDatabaseId);
		read();
	}

	/**
	 * @return the manager of the program, built from the properties on first use
	 * @throws IllegalStateException when the product database cannot be read
	 */
	public static ProductDefinitionsManager get() {
		if (singleton == null) {
			synchronized (ProductDefinitionsManager.class) {
				if (singleton == null) {
					AppProperties properties = AppProperties.getAppProperties();
					String root = properties.getStringProperty("product_resources_root", null);
					if (root == null || root.trim().isEmpty()) {
						root = AppProperties.getContextPath() != null ? AppProperties.getContextPath() : System.getProperty("user.dir");
					}
					try {
						singleton = new ProductDefinitionsManager(root.trim(),
								properties.getStringProperty("product_database", "productDatabase.xml"));
					} catch (APException apException) {
						throw new IllegalStateException(apException.getMessage(), apException);
					}
				}
			}
		}
		return singleton;
	}

	/**
	 * @param productDefinitionsManager the manager of the program
	 */
	public static void setSingleton(ProductDefinitionsManager productDefinitionsManager) {
		singleton = productDefinitionsManager;
	}

	/**
	 * Checks the XML schemas named by the property <code>schema_definitions</code> (file names,
	 * relative to the context path, separated by ';'): each must exist and compile.
	 *
	 * @throws APException when a schema is missing or invalid
	 */
	public static void loadSchemaDefinitions() throws APException {
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		for (String name : AppProperties.getAppProperties().getPropertyAsTokens("schema_definitions")) {
			File file = new File(name);
			if (!file.isAbsolute() && AppProperties.getContextPath() != null) {
				file = new File(AppProperties.getContextPath(), name);
			}
			try {
				factory.newSchema(file);
				logger.config("Schema definition loaded: " + file);
			} catch (org.xml.sax.SAXException exception) {
				throw new APException("Schema definition " + file + " cannot be loaded: " + exception.getMessage(), exception);
			}
		}
	}

	/**
	 * @return the version of the running program (property <code>application_version</code>, else 1.0)
	 */
	public static VersionNumber getCurrentlyRunningVersion() {
		String version = AppProperties.getAppProperties().getStringProperty("application_version", null);
		return version == null || version.trim().isEmpty() ? VersionNumber.getDefaultVersion() : new VersionNumber(version);
	}

	/**
	 * @return the folder the product paths are relative to
	 */
	public String getResourcesRoot() {
		return this.resourcesRoot;
	}

	/**
	 * @return the installed products
	 */
	public synchronized Product[] getProducts() {
		return this.products.toArray(new Product[this.products.size()]);
	}

	/**
	 * @param productId the id of a product
	 * @return the product
	 * @throws ResourceException when no such product is installed
	 */
	public synchronized Product getProduct(Id productId) throws ResourceException {
		for (Product product : this.products) {
			if (product.getId().equals(productId.toString())) {
				return product;
			}
		}
		throw new ResourceException("No product with the id " + productId + " is installed.");
	}

	/**
	 * Finds a product by type and version; the version {@link VersionNumber#UNKNOWN} (or null)
	 * finds the latest version of the type.
	 *
	 * @param versionKey the type and version
	 * @param mustExist true to fail when there is no such product
	 * @return the product, or null when there is none and it need not exist
	 * @throws ResourceException when there is no such product and it must exist
	 */
	public synchronized Product getProduct(VersionKey versionKey, boolean mustExist) throws ResourceException {
		VersionNumber wanted = versionKey.getVersion();
		boolean latest = wanted == null || wanted == VersionNumber.UNKNOWN;
		Product found = null;
		for (Product product : this.products) {
			if (product.getType() != null && product.getType().equals(versionKey.getKey())) {
				if (latest ? found == null || product.getVersion().compareTo(found.getVersion()) > 0
						: wanted.equals(product.getVersion())) {
					found = product;
				}
			}
		}
		if (found == null && mustExist) {
			throw new ResourceException("No product " + versionKey + " is installed.");
		}
		return found;
	}

	/**
	 * @param path a product folder, relative to the resources root
	 * @return the product in that folder, or null
	 */
	public synchronized Product getProductByPath(String path) {
		String wanted = normalizePath(path);
		for (Product product : this.products) {
			if (wanted.equals(normalizePath(product.getPath()))) {
				return product;
			}
		}
		return null;
	}

	private static String normalizePath(String path) {
		String normalized = path == null ? "" : path.trim().replace('\\', '/');
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/**
	 * @param resourceType a resource type
	 * @return the artifacts of that type of all products
	 */
	public synchronized Artifact[] getArtifacts(ResourceType resourceType) {
		List<Artifact> found = new ArrayList<Artifact>();
		for (Product product : this.products) {
			for (Artifact artifact : product.getArtifacts(resourceType)) {
				found.add(artifact);
			}
		}
		return found.toArray(new Artifact[found.size()]);
	}

	/**
	 * @return a new product of this manager, not yet added
	 */
	public Product createProduct() {
		return new Product(this, UUID.randomUUID().toString());
	}

	/**
	 * @param product a product created by this manager
	 * @throws ResourceException when it belongs to another manager, or its id, folder or type and version are taken
	 */
	public synchronized void addProduct(Product product) throws ResourceException {
		if (product.getManager() != this) {
			throw new ResourceException("Product " + product.getId() + " belongs to another manager.");
		}
		for (Product existing : this.products) {
			if (existing.getId().equals(product.getId())
					|| normalizePath(existing.getPath()).equals(normalizePath(product.getPath()))
					|| new VersionKey(existing.getType(), existing.getVersion())
							.equals(new VersionKey(product.getType(), product.getVersion()))) {
				throw new ResourceException("Product " + product + " conflicts with installed product " + existing);
			}
		}
		this.products.add(product);
	}

	/**
	 * @param productId the id of a product
	 * @throws ResourceException when no such product is installed
	 */
	public synchronized void deleteProduct(String productId) throws ResourceException {
		this.products.remove(getProduct(new Id(productId)));
	}

	/**
	 * Writes the products to the product database.
	 *
	 * @throws ResourceException when the file cannot be written
	 */
	public synchronized void commit() throws ResourceException {
		Element root = new Element("products");
		for (Product product : this.products) {
			root.addContent(toElement(product));
		}
		File temporary = new File(this.productDatabaseFile.getPath() + ".tmp");
		try {
			File folder = this.productDatabaseFile.getAbsoluteFile().getParentFile();
			if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("Folder " + folder + " cannot be created.");
			}
			OutputStream out = new FileOutputStream(temporary);
			try {
				new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
			} finally {
				out.close();
			}
			Files.move(temporary.toPath(), this.productDatabaseFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ioException) {
			throw new ResourceException("Product database " + this.productDatabaseFile + " cannot be written: " + ioException);
		}
	}

	/**
	 * Reads the product database again and loads the property files of the products.
	 *
	 * @throws APException when the product database cannot be read
	 */
	public void refresh() throws APException {
		read();
		loadPropertyFiles();
	}

	/**
	 * Loads the property files of the products and initializes the resource providers of the
	 * types named by the property <code>resource_types_to_load_via_product_definitions_manager</code>
	 * (all types when it is empty).
	 *
	 * @throws APException when a provider fails to load its resources
	 */
	public void initializeResourceProviders() throws APException {
		loadPropertyFiles();
		List<String> wanted = AppProperties.getAppProperties().getPropertyAsTokens(RESOURCE_TYPES_TO_LOAD);
		for (ResourceType resourceType : ResourceType.values()) {
			if (wanted.isEmpty() || wanted.contains(resourceType.getType())) {
				IResourceProvider provider = ResourceProvider.getResourceProvider(resourceType);
				if (provider == null) {
					logger.warning("No resource provider for " + resourceType.getType() + "; its resources are not loaded.");
					continue;
				}
				logger.info("Initializing resource provider of " + resourceType.getType());
				provider.initialize();
				synchronized (this) {
					this.resourceProviders.put(resourceType, provider);
				}
			}
		}
	}

	/**
	 * Releases what only loading needed, in the providers and in the artifacts.
	 */
	public synchronized void minimizeResourceConsumption() {
		for (IResourceProvider provider : this.resourceProviders.values()) {
			provider.minimizeResourceConsumption();
		}
		for (Product product : this.products) {
			for (Artifact artifact : product.getArtifacts()) {
				artifact.releaseMetaData();
			}
		}
	}

	/**
	 * @param resourceType a resource type
	 * @return the provider of the resources of that type
	 */
	public synchronized IResourceProvider getResourceProvider(ResourceType resourceType) {
		IResourceProvider provider = this.resourceProviders.get(resourceType);
		return provider != null ? provider : ResourceProvider.getResourceProvider(resourceType);
	}

	/**
	 * @return the providers initialized by {@link #initializeResourceProviders()}
	 */
	public synchronized IResourceProvider[] getResourceProviders() {
		return this.resourceProviders.values().toArray(new IResourceProvider[this.resourceProviders.size()]);
	}

	private void loadPropertyFiles() throws APException {
		for (Artifact artifact : getArtifacts(ResourceType.PROPERTY_FILE)) {
			File file = artifact.getFile();
			try {
				// the properties loader closes the stream
				AppProperties.loadApplicationPropertiesFile(new FileInputStream(file), true, file.getPath());
			} catch (IOException ioException) {
				throw new APException("Property file " + file + " of product " + artifact.getProduct().getId()
						+ " cannot be read.", ioException);
			}
		}
	}

	private synchronized void read() throws APException {
		List<Product> loaded = new ArrayList<Product>();
		if (!this.productDatabaseFile.isFile()) {
			logger.warning("Product database " + this.productDatabaseFile + " not found; no products are installed.");
		} else {
			try {
				SAXBuilder builder = new SAXBuilder();
				builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				for (Element productElement : builder.build(this.productDatabaseFile).getRootElement().getChildren("product")) {
					loaded.add(toProduct(productElement));
				}
			} catch (JDOMException | IOException | IllegalArgumentException exception) {
				ExceptionLogger.log(exception, ProductDefinitionsManager.class, "read");
				throw new APException("Product database " + this.productDatabaseFile + " cannot be read: "
						+ exception.getMessage(), exception);
			}
		}
		this.products.clear();
		this.products.addAll(loaded);
	}

	private Product toProduct(Element element) throws APException {
		Product product = readProduct(element, true);
		for (Element dependencyElement : element.getChildren("dependency")) {
			Dependency dependency = new Dependency(product, required(dependencyElement, "id"));
			dependency.setProductRef(required(dependencyElement, "productRefType"),
					new VersionNumber(required(dependencyElement, "version")));
			product.addDependency(dependency);
		}
		return product;
	}

	/**
	 * Reads a product element of a product database: its values and artifacts, not its dependencies.
	 *
	 * @param element the product element
	 * @param keepIds true to keep the ids of the element, false to give the product and its artifacts new ids
	 * @return the product, not yet added
	 * @throws APException when a required attribute is missing or an artifact type is unknown
	 */
	public Product readProduct(Element element, boolean keepIds) throws APException {
		Product product = keepIds ? new Product(this, required(element, "id")) : createProduct();
		product.setType(required(element, "type"));
		product.setVersion(new VersionNumber(required(element, "version")));
		product.setPath(required(element, "path"));
		product.setTitle(element.getAttributeValue("title"));
		product.setDescription(element.getAttributeValue("description"));
		product.setShared(Boolean.parseBoolean(element.getAttributeValue("shared")));
		for (Element artifactElement : element.getChildren("artifact")) {
			Artifact artifact = keepIds ? new Artifact(product, required(artifactElement, "id")) : product.createArtifact();
			artifact.setResourceType(required(artifactElement, "type"));
			artifact.setResourceId(required(artifactElement, "resourceId"));
			artifact.setTitle(artifactElement.getAttributeValue("title"));
			artifact.setDescription(artifactElement.getAttributeValue("description"));
			product.addArtifact(artifact, true);
		}
		return product;
	}

	private static String required(Element element, String attribute) throws APException {
		String value = element.getAttributeValue(attribute);
		if (value == null || value.trim().isEmpty()) {
			throw new APException("Element " + element.getName() + " lacks the attribute " + attribute + ".");
		}
		return value.trim();
	}

	private static Element toElement(Product product) {
		Element element = new Element("product");
		element.setAttribute("id", product.getId());
		setAttribute(element, "type", product.getType());
		setAttribute(element, "version", product.getVersion() == null ? null : product.getVersion().toString());
		setAttribute(element, "path", product.getPath());
		setAttribute(element, "title", product.getTitle());
		setAttribute(element, "description", product.getDescription());
		element.setAttribute("shared", Boolean.toString(product.isShared()));
		for (Artifact artifact : product.getArtifacts()) {
			Element artifactElement = new Element("artifact");
			artifactElement.setAttribute("id", artifact.getId());
			setAttribute(artifactElement, "type", artifact.getResourceType().getType());
			setAttribute(artifactElement, "resourceId", artifact.getResourceId());
			setAttribute(artifactElement, "title", artifact.getTitle());
			setAttribute(artifactElement, "description", artifact.getDescription());
			element.addContent(artifactElement);
		}
		for (Dependency dependency : product.getDependencyList()) {
			Element dependencyElement = new Element("dependency");
			dependencyElement.setAttribute("id", dependency.getId());
			setAttribute(dependencyElement, "productRefType", dependency.getProductRefType());
			setAttribute(dependencyElement, "version", String.valueOf(dependency.getProductRefVersion()));
			element.addContent(dependencyElement);
		}
		return element;
	}

	private static void setAttribute(Element element, String name, String value) {
		if (value != null) {
			element.setAttribute(name, value);
		}
	}
}
