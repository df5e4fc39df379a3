package com.quatator.html.elements;

import com.quatator.html.optionutils.OptionList;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.product.locale.ResourceBundleEntry;

import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

/**
 * Base list element
 * <p>Does not have a direct TDF tag</p>
 */
public abstract class BaseListElement extends BaseElement {

    /**
     * A List of OptionList keys
     */
    protected List<OptionList.Key> keys;

    /**
     *
     * @return optionListReferenceTag
     */
    public String getOptionListReferenceTag() {
        return OptionList.Key.reverseParse(this.keys);
    }

    /**
     *
     * @param optionListReferenceTag
     *            The optionListReferenceTag to set
     */
    public void setOptionListReferenceTag(final String optionListReferenceTag) {
        setOptionListKeys(OptionList.Key.parse(optionListReferenceTag));
    }

    /**
     * The list of keys which reference the option lists of this element.
     *
     * @return optionListKeys
     */
    public List<OptionList.Key> getOptionListKeys() {
        return this.keys;
    }

    /**
     * @param keys
     *            The keys to set.
     */
    public void setOptionListKeys(final List<OptionList.Key> keys) {
        this.keys = keys;
        // Each key is tagged with this element via setVersion, so keys should be set through this
        // method, not by assigning the field. A null list throws.
        for (Iterator<OptionList.Key> keyIterator = this.keys.iterator(); keyIterator.hasNext();) {
            final OptionList.Key key = keyIterator.next();
            key.setVersion(this);
        }
    }

    /**
     * Returns the option list for this element's keys from the options map, or an empty
     * option list if none is found.
     *
     * @return the option list
     */
    public OptionList getOptionList() {
        OptionList optionsList = null;
        if (this.controlData != null) {
            // This element is stored under "CURRENT_BASE_ELEMENT" before the lookup and is not
            // removed afterwards.
            this.controlData.put("CURRENT_BASE_ELEMENT", this);
        }
        optionsList = OptionsMap.getOptionsList(this.keys, this);
        // A missing list is logged as severe, but callers still get an empty OptionList, never
        // null.
        if (optionsList == null) {
            LOGGER.severe("No options list found for key ==> " + OptionList.Key.reverseParse(this.keys));
            optionsList = new OptionList();
        }
        return optionsList;
    }

    /**
     * Renders the element and adds an optionList element for each key
     *
     *
     * @param outputElement
     *            the parent element to populate with the option list elements
     */
    @Override
    protected void renderContent(final Element outputElement) {
        super.renderContent(outputElement);
        // The keys must be set before rendering. One optionList child per key is added after the
        // base content.
        final Iterator<OptionList.Key> keyIterator = this.keys.iterator();
        while (keyIterator.hasNext()) {
            final OptionList.Key key = keyIterator.next();
            final Element optionListElement = new Element("optionList");
            optionListElement.setAttribute("reader", key.getReader());
            optionListElement.setAttribute("source", key.getSource());
            optionListElement.setAttribute("target", key.getTarget());
            outputElement.addContent(optionListElement);
        }
    }


    /**
     * Obtains the entries for this specific xml tag element and also adds
     * the entries from the option lists referenced by this object.
     * {@inheritDoc}
     */
    @Override
    public List<ResourceBundleEntry> getEntries() {

        // The base entries are extended in place, so super.getEntries must return a modifiable
        // list.
        List<ResourceBundleEntry> entries = super.getEntries();

        for(OptionList.Key optionListKey : this.keys) {
            OptionsMap optionsMap = OptionsMap.getOptionsMap(optionListKey);
            // Keys with no option list in their map add nothing. getOptionsMap must not return
            // null here.
            OptionList optionList = optionsMap.get(optionListKey);
            if(optionList != null) {
                entries.addAll(optionList.getEntries());
            }
        }

        return entries;
    }
}
