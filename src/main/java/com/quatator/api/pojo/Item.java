package com.quatator.api.pojo;

import com.quatator.utils.EqualityChecker;
import com.quatator.utils.HashCodeCalculator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Name and title together decide equality, while the name alone is the sort key.
 */
public class Item implements IKey {

    private String name;
    private String title;

    public Item() {

    }

    public Item(String name, String title) {
        this.name = name;
        this.title = title;
    }

    /**
     * The name of the item.
     * @return A string that uniquely identifies the name of the item.
     */
    @XmlAttribute(name="name")
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The title of the item.
     * @return A string that uniquely identifies the title of the item
     */
    @XmlAttribute(name="title")
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return Item.class.getSimpleName()  + " [name=" + name + ", title=" + title + "]";
    }

    @Override
    public int hashCode() {
        return HashCodeCalculator.calculate(name, title);
    }

    @Override
    public boolean equals(Object other) {

        if (other instanceof Item) {
            Item item = (Item)other;

            return EqualityChecker.areEqual(name, item.name, title, item.title);
        }
        return false;
    }

   /**
    * Utility method used by POJOs that implement the IKey interface.
    * 
    * @param items A collection of Objects that implement the IKey interface.
    * @return A map where the principal key is the getKey() return value, and the values are the items themselves.
    */
    public static Map<String, ? extends IKey> makeMap(Collection<? extends IKey> items){
        // When two items share a key, the later one in iteration order replaces the earlier one.
        // An empty collection gives an empty map.
        Map<String, IKey> itemsMap = new HashMap<String, IKey>();
        
        for (IKey item : items) {
            itemsMap.put(item.getKey(), item);
        }
        
        return itemsMap;
    }

    @Override
    public String getKey() {
        // The sort key is the name, so items with the same name but different titles collide in
        // makeMap.
        return name;
    }
}
