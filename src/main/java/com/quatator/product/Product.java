package com.quatator.product;

import com.quatator.id.Id;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.version.VersionNumber;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A product: a folder of definitions (its artifacts) of one type and version, which may depend on
 * other products. Products are kept by the {@link ProductDefinitionsManager}.
 */
public class Product {

	private final ProductDefinitionsManager manager;
	private final String id;
	private String type;
	private VersionNumber version;
	private String path;
	private String title;
	private String description;
	private boolean shared;
	private final List<Artifact> artifacts = new ArrayList<Artifact>();
	private final List<Dependency> dependencies = new ArrayList<Dependency>();

	/**
	 * @param manager the manager keeping the product
	 * @param id the id of the product
	 */
	Product(ProductDefinitionsManager manager, String id) {
		this.manager = manager;
		this.id = id;
	}

	ProductDefinitionsManager getManager() {
		return this.manager;
	}

	/**
	 * @return the id of the product
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @return the type (line of business) of the product
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * @param type the type (line of business) of the product
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the version of the product
	 */
	public VersionNumber getVersion() {
		return this.version;
	}

	/**
	 * @return the version of the product (same as {@link #getVersion()})
	 */
	public VersionNumber getVersionNumber() {
		return this.version;
	}

	/**
	 * @param version the version of the product
	 */
	public void setVersion(VersionNumber version) {
		this.version = version;
	}

	/**
	 * @return the folder of the product, relative to the resources root of the manager
	 */
	public String getPath() {
		return this.path;
	}

	/**
	 * @param path the folder of the product, relative to the resources root of the manager
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * @param title the title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * @param description the description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return true for a product that only serves other products (not offered on its own)
	 */
	public boolean isShared() {
		return this.shared;
	}

	/**
	 * @param shared true for a product that only serves other products
	 */
	public void setShared(boolean shared) {
		this.shared = shared;
	}

	/**
	 * @return the artifacts of the product
	 */
	public synchronized Artifact[] getArtifacts() {
		return this.artifacts.toArray(new Artifact[this.artifacts.size()]);
	}

	/**
	 * @param resourceType a resource type
	 * @return the artifacts of the product of that type
	 */
	public synchronized Artifact[] getArtifacts(ResourceType resourceType) {
		List<Artifact> found = new ArrayList<Artifact>();
		for (Artifact artifact : this.artifacts) {
			if (artifact.getResourceType().equals(resourceType)) {
				found.add(artifact);
			}
		}
		return found.toArray(new Artifact[found.size()]);
	}

	/**
	 * @param resourceType a resource type
	 * @param includeDependencies true to add the artifacts of all products depended on
	 * @return the artifacts of that type
	 * @throws ResourceException when a product depended on is not installed
	 */
	public Artifact[] getArtifacts(ResourceType resourceType, boolean includeDependencies) throws ResourceException {
		if (!includeDependencies) {
			return getArtifacts(resourceType);
		}
		List<Artifact> found = new ArrayList<Artifact>();
		for (Product product : getSelfAndAllDependencies()) {
			for (Artifact artifact : product.getArtifacts(resourceType)) {
				found.add(artifact);
			}
		}
		return found.toArray(new Artifact[found.size()]);
	}

	/**
	 * @param artifactId the id of an artifact
	 * @return the artifact
	 * @throws ResourceException when the product has no such artifact
	 */
	public synchronized Artifact getArtifact(Id artifactId) throws ResourceException {
		for (Artifact artifact : this.artifacts) {
			if (artifact.getId().equals(artifactId.toString())) {
				return artifact;
			}
		}
		throw new ResourceException("Product " + this.id + " has no artifact " + artifactId);
	}

	/**
	 * @return a new artifact of this product, not yet added to it
	 */
	public Artifact createArtifact() {
		return new Artifact(this, UUID.randomUUID().toString());
	}

	/**
	 * @param artifact an artifact created by this product
	 * @param unique true to refuse an artifact whose type and resource id the product already has
	 * @throws ResourceException when the artifact belongs to another product or is refused
	 */
	public synchronized void addArtifact(Artifact artifact, boolean unique) throws ResourceException {
		if (artifact.getProduct() != this) {
			throw new ResourceException("Artifact " + artifact.getId() + " belongs to another product.");
		}
		for (Artifact existing : this.artifacts) {
			if (existing == artifact || existing.getId().equals(artifact.getId())) {
				throw new ResourceException("Product " + this.id + " already has artifact " + artifact.getId());
			}
			if (unique && existing.getResourceType().equals(artifact.getResourceType())
					&& existing.getResourceId().equals(artifact.getResourceId())) {
				throw new ResourceException("Product " + this.id + " already has the " + artifact.getResourceType()
						+ " artifact " + artifact.getResourceId());
			}
		}
		this.artifacts.add(artifact);
	}

	/**
	 * @param artifactId the id of an artifact
	 * @throws ResourceException when the product has no such artifact
	 */
	public synchronized void deleteArtifact(String artifactId) throws ResourceException {
		this.artifacts.remove(getArtifact(new Id(artifactId)));
	}

	/**
	 * @return the dependencies of the product
	 * @throws ResourceException when a product depended on is not installed
	 */
	public Dependency[] getDependencies() throws ResourceException {
		List<Dependency> list = getDependencyList();
		Dependency[] all = list.toArray(new Dependency[list.size()]);
		for (Dependency dependency : all) {
			dependency.getDependentProduct();
		}
		return all;
	}

	/**
	 * @return the dependencies, their products not looked up
	 */
	synchronized List<Dependency> getDependencyList() {
		return new ArrayList<Dependency>(this.dependencies);
	}

	/**
	 * @param dependencyId the id of a dependency
	 * @return the dependency
	 * @throws ResourceException when the product has no such dependency
	 */
	public synchronized Dependency getDependency(Id dependencyId) throws ResourceException {
		for (Dependency dependency : this.dependencies) {
			if (dependency.getId().equals(dependencyId.toString())) {
				return dependency;
			}
		}
		throw new ResourceException("Product " + this.id + " has no dependency " + dependencyId);
	}

	/**
	 * @return a new dependency of this product, not yet added to it
	 */
	public Dependency createDependency() {
		return new Dependency(this, UUID.randomUUID().toString());
	}

	/**
	 * @param dependency a dependency created by this product
	 * @throws ResourceException when it belongs to another product or names this product
	 */
	public synchronized void addDependency(Dependency dependency) throws ResourceException {
		if (dependency.getProduct() != this) {
			throw new ResourceException("Dependency " + dependency.getId() + " belongs to another product.");
		}
		if (new VersionKey(this.type, this.version).equals(
				new VersionKey(dependency.getProductRefType(), dependency.getProductRefVersion()))) {
			throw new ResourceException("Product " + this.id + " cannot depend on itself.");
		}
		this.dependencies.add(dependency);
	}

	/**
	 * @param dependencyId the id of a dependency
	 * @throws ResourceException when the product has no such dependency
	 */
	public synchronized void deleteDependency(String dependencyId) throws ResourceException {
		this.dependencies.remove(getDependency(new Id(dependencyId)));
	}

	/**
	 * @return this product first, then every product it depends on, directly or not, each once
	 * @throws ResourceException when a product depended on is not installed
	 */
	public Product[] getSelfAndAllDependencies() throws ResourceException {
		Set<Product> all = new LinkedHashSet<Product>();
		collect(this, all);
		return all.toArray(new Product[all.size()]);
	}

	private static void collect(Product product, Set<Product> all) throws ResourceException {
		if (all.add(product)) {
			for (Dependency dependency : product.getDependencies()) {
				collect(dependency.getDependentProduct(), all);
			}
		}
	}

	/**
	 * @param artifact an artifact, may be null
	 * @param includeDependencies true to look in the products depended on too
	 * @return the product (this or one depended on) that has the artifact, or null
	 * @throws ResourceException when a product depended on is not installed
	 */
	public Product owns(Artifact artifact, boolean includeDependencies) throws ResourceException {
		if (artifact == null) {
			return null;
		}
		Product[] candidates = includeDependencies ? getSelfAndAllDependencies() : new Product[] { this };
		for (Product candidate : candidates) {
			if (artifact.getProduct() == candidate) {
				return candidate;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Product[" + this.id + ": " + this.type + " " + this.version + ", " + this.path + "]";
	}
}
