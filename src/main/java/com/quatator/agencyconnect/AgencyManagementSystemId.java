package com.quatator.agencyconnect;

import java.io.Serializable;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * The <code>AgencyManagementSystemId</code> object represents the agency
 * management system identifier of certain AMS products. The data in this
 * object can most specifically be used to represent the identifying data
 * of a product represented in an ACORD signonRq header. This object is
 * not thread safe and should not be treated as one.
 */
public class AgencyManagementSystemId implements Serializable {
    
    /**
     * Keep this value unchanged so serialized instances stay compatible with the class.
     */
    private static final long serialVersionUID = -2662517976429256956L;
    
    private String amsOrg;
	private String amsName;
    private String amsVersion;


    /**
     * Constructs an <code>AgencyManagementSystemId</code> with null
     * values for all fields.
     */
	public AgencyManagementSystemId() {
	}


    /**
     * Constructs an <code>AgencyManagementSystemId</code> with specified
     * values for its fields.
     *
     * @param amsOrg the name of the organization publishing the product.
     * @param amsName the name of the product.
     * @param amsVersion the verion of the product.
     */
	public AgencyManagementSystemId(String amsOrg, String amsName, String amsVersion) {
		this.amsOrg = amsOrg;
		this.amsName = amsName;
		this.amsVersion = amsVersion;
	}


    /**
     * Constructs an <code>AgencyManagementSystemId</code> with values extracted
     * from a passed ACORD document. The <code>fullAcordDoc</code> is expected
     * to be a valid ACORD document and have a signonRq header structured according
     * to the ACORD DTD, within which the ClientApp element is expected to be
     * present.
     *
     * @param fullAcordDoc a JDOM <code>Document</code> that is expected to be an ACORD
     * document and have a signonRq as one of its children with a child ClientApp
     * from which the data for this object will be extracted.
     */
    public AgencyManagementSystemId(Document fullAcordDoc) {
        // A missing SignonRq, ClientApp or detail element leaves the field null; nothing is
        // thrown. getChild matches only elements with that exact name in no namespace.
        Element root = fullAcordDoc.getRootElement();
        Element signonRq = root.getChild("SignonRq");
        if (signonRq != null) {
            Element clientApp = signonRq.getChild("ClientApp");
            if (clientApp != null) {
                Element detail = clientApp.getChild("Org");
                if (detail != null) {
                    // Surrounding whitespace is removed; an empty element yields an empty string,
                    // not null.
                    this.amsOrg = detail.getTextTrim();
                }
                detail = clientApp.getChild("Name");
                if (detail != null) {
                    this.amsName = detail.getTextTrim();
                }
                detail = clientApp.getChild("Version");
                if (detail != null) {
                    this.amsVersion = detail.getTextTrim();
                }
            }
        }
    }

	/**
	 * Return the field that holds the amsName.
	 * @return String
	 */
	public String getAmsName() {
		return amsName;
	}


    /**
     * Return the name of the organization publishing the product.
     *
     * @return the name of the organization publishing the product.
     */
	public String getAmsOrg() {
		return amsOrg;
	}


    /**
     * Return the version of the product.
     *
     * @return the version of the product.
     */
	public String getAmsVersion() {
		return amsVersion;
	}


    /**
     * Set the name of the product.
     *
     * @param amsName the name of the product.
     */
	public void setAmsName(String amsName) {
		this.amsName = amsName;
	}


    /**
     * Set the name of the organization publishing the product.
     *
     * @param amsOrg the name of the organization publishing the product.
     */
	public void setAmsOrg(String amsOrg) {
		this.amsOrg = amsOrg;
	}


    /**
     * Set the version of the product.
     *
     * @param amsVersion The version of the product.
     */
	public void setAmsVersion(String amsVersion) {
		this.amsVersion = amsVersion;
	}

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Null fields are skipped. ("X", null, "2") gives "X 2", ("X", "Y", null) gives "X Y "
        // with a trailing space, and all null gives "".
        StringBuilder uploadSourceSystem = new StringBuilder();
        if (amsOrg != null) {
            uploadSourceSystem.append(amsOrg);
            uploadSourceSystem.append(' ');
        }
        if (amsName != null) {
            uploadSourceSystem.append(amsName);
            uploadSourceSystem.append(' ');
        }
        if (amsVersion != null) {
            uploadSourceSystem.append(amsVersion);
        }
        return uploadSourceSystem.toString();
    }
}
