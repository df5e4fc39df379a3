package com.quatator.product;

import com.quatator.resource.ResourceException;
import com.quatator.version.VersionNumber;

/**
 * A product's dependency on another product, named by its type and version.
 */
public class Dependency {

	private final Product product;
	private final String id;
	private String productRefType;
	private VersionNumber productRefVersion;

	/**
	 * @param product the depending product
	 * @param id the id of the dependency
	 */
	Dependency(Product product, String id) {
		this.product = product;
		this.id = id;
	}

	/**
	 * @return the id of the dependency
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @return the depending product
	 */
	public Product getProduct() {
		return this.product;
	}

	/**
	 * @return the type of the product depended on
	 */
	public String getProductRefType() {
		return this.productRefType;
	}

	/**
	 * @return the version of the product depended on
	 */
	public VersionNumber getProductRefVersion() {
		return this.productRefVersion;
	}

	/**
	 * @param productRefType the type of the product depended on
	 * @param productRefVersion the version of the product depended on
	 */
	void setProductRef(String productRefType, VersionNumber productRefVersion) {
		this.productRefType = productRefType;
		this.productRefVersion = productRefVersion;
	}

	/**
	 * Makes this a dependency on the given product.
	 *
	 * @param dependentProduct the product depended on
	 */
	public void setDependentProduct(Product dependentProduct) {
		setProductRef(dependentProduct.getType(), dependentProduct.getVersion());
	}

	/**
	 * @return the product depended on
	 * @throws ResourceException when no such product is installed
	 */
	public Product getDependentProduct() throws ResourceException {
		return this.product.getManager().getProduct(new VersionKey(this.productRefType, this.productRefVersion), true);
	}

	@Override
	public String toString() {
		return "Dependency[" + this.id + ": " + this.productRefType + " " + this.productRefVersion + "]";
	}
}
