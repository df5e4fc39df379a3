package com.quatator.api.product.pojo;

import com.quatator.id.Id;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.product.VersionKey;
import com.quatator.resource.ResourceException;
import com.quatator.utils.text.StringUtilities;
import com.quatator.version.VersionNumber;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB binding of a product dependency. It holds only references (id, ref type, version), and
 * transferTo resolves them into a real product.
 */
@XmlRootElement
public class Dependency {

    private Id id = null;

    private String productRefType;

    private String version;

    /**
     * Get the dependent product's id.
     *
     * @return String
     */
    @XmlAttribute(name = "id")
    public String getId() {
        // Throws NullPointerException until setId has been called, because id starts out null.
        return id.toString();
    }

    /**
     * Set the dependent product id.
     *
     * @param id String
     */
    public void setId(String id) {
        this.id = new Id(id);
    }

    /**
     * Get the Id typed reference.
     *
     * @return Id
     */
    public Id id() {
        return this.id;
    }

    /**
     * Get the dependent product's refType.
     *
     * @return String
     */
    @XmlAttribute(name = "productRefType")
    public String getProductRefType() {
        return productRefType;
    }

    /**
     * Set the dependent product's refType.
     *
     * @param productRefType String
     */
    public void setProductRefType(String productRefType) {
        this.productRefType = productRefType;
    }

    /**
     * Get the dependent product's version.
     *
     * @return String
     */
    @XmlAttribute(name = "version")
    public String getVersion() {
        return version;
    }

    /**
     * Set the dependent product's version.
     *
     * @param version String
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Transfer this instance data to the given Dependency.
     *
     * @param   target  The target instance to which we transfer our data.
     * @param   pdm     The ProductDefinitionsManager with which this
     * Dependency is associated.
     *
     * @throws com.quatator.resource.ResourceException
     */
    public void transferTo(com.quatator.product.Dependency target, ProductDefinitionsManager pdm) throws ResourceException {
        // Looks the product up by ref type plus version. The version string must parse as a
        // VersionNumber, and validateSelf checks only that it is not blank.
        com.quatator.product.Product product =
                pdm.getProduct(new VersionKey(this.productRefType,
                                new VersionNumber(this.version)), true);

        // Only the resolved product is copied; the id is not transferred to the target.
        target.setDependentProduct(product);

    }

    /**
     * Validate the POJO.
     *
     * @param verifyId if false id will not be checked; otherwise it will be
     * checked.
     *
     * @throws ResourceException if the POJO is not valid.
     */
    public void validateSelf(boolean verifyId) throws ResourceException {

        // Id is null only when setId was never called.
        if (verifyId && this.id == null) {
            throw new ResourceException("Id value is required.");
        }

        // Blank or whitespace-only values fail the same way as missing ones.
        if (StringUtilities.isEmptyOnTrim(this.productRefType)) {
            throw new ResourceException("Product ref type value is required.");
        }

        if (StringUtilities.isEmptyOnTrim(this.version)) {
            throw new ResourceException("Version is required.");
        }

    }
}
