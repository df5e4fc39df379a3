package com.quatator.api.product.pojo;

import com.quatator.rest.AtomLink;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Read-only link to one page. JAXB writes name and title as attributes and the link as a child
 * element.
 */
@XmlRootElement
public class PageLink {
    private final String m_name;
    private final String m_title;
    private final AtomLink m_link;

    /**
     * The constructor.
     *
     * @param name
     * @param title
     * @param link
     */
    public PageLink(final String name, final String title, final AtomLink link) {
        super();
        this.m_name = name;
        this.m_title = title;
        this.m_link = link;
    }

    /**
     * A no-arg constructor to support persistence.
     */
    public PageLink() {
        // Leaves all three values null. There are no setters, so they stay null.
        this(null, null, null);
    }

    /**
     * @return the name
     */
    @XmlAttribute
    public String getName() {
        return this.m_name;
    }

    /**
     * @return the title
     */
    @XmlAttribute
    public String getTitle() {
        return this.m_title;
    }

    /**
     * @return the link
     */
    @XmlElement(name="link")
    public AtomLink getLink() {
        return this.m_link;
    }
}
