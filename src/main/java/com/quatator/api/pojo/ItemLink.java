/*
 * Item that also carries an AtomLink, output as a "link" element beside the inherited name and
 * title, with its key still the inherited name. Two ItemLinks are equal only when the Item fields
 * and the links all match.
 */
package com.quatator.api.pojo;

import com.quatator.rest.AtomLink;
import com.quatator.utils.EqualityChecker;
import com.quatator.utils.HashCodeCalculator;

import javax.xml.bind.annotation.XmlElement;

public class ItemLink extends Item  {
    
    private AtomLink link; 

    public ItemLink() {
       
    }

    public ItemLink(String name, String title, AtomLink link) {
        super(name, title);
        this.link = link; 
    }

    /**
     * The atom link for the item.
     * @return The atom link of the item. 
     */
    @XmlElement(name="link")
    public AtomLink getLink() {
        return link;
    }

    public void setLink(AtomLink link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return super.toString() + ", " + ItemLink.class.getSimpleName() + " [atom link =" + link + "]";
    }

    @Override
    public int hashCode() {
        // The hash comes from the link alone, which still gives objects that are equal under
        // equals the same hash.
        return HashCodeCalculator.calculate(link);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ItemLink) {
            ItemLink item = (ItemLink)other;
            
            return super.equals(other) && EqualityChecker.areEqual(link, item.link);
        }
        return false; 
    }
}
