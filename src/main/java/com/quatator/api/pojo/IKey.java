package com.quatator.api.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.xml.bind.annotation.XmlTransient;

/**
 * This interface will be implemented by every POJO wishing to be sorted.
 *
 */
public interface IKey {

    /**
     * This method retrieves the attribute by which a given POJO wishes to be sorted.
     * @return A string representative of the attribute by which a given POJO wishes to be sorted.
     */
    @JsonIgnore
    @XmlTransient
    String getKey();
}
