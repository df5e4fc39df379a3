package com.quatator.turnstile;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IFieldAccessMonitor;
import com.quatator.domXML.changemanagement.ids.comprehensive.IdTrackingItemKey;
import com.quatator.utils.text.StringUtilities;

import java.util.HashSet;
import java.util.Set;

import org.jdom2.Element;

/**
 * A field access monitor implementation capable of collecting field values and associating them with their represented
 * elements' id attributes.
 *
 *
 */
public class IdValueGrabber implements IFieldAccessMonitor {

    private final Set<IdTrackingItemKey> ids = new HashSet<>();

    private final IFieldAccessMonitor previousFieldAccessMonitor;

    public IdValueGrabber(APDataCollection dataSource) {
        previousFieldAccessMonitor = dataSource.getFieldAccessMonitor();
        dataSource.setFieldAccessMonitor(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRead(APDataCollection dataCollection, APDataCollection.FieldId fieldId, Element element, int[] index, String value,
            ElementPathExpression governingElementPath) {
        if (dataCollection.getViewType() == APDataCollection.VIEW_CURRENT) {
            // Collect the id information from whatever field's value was requested with an id attribute.
            if (!fieldId.isAttribute() && !StringUtilities.isEmptyOnTrim(value)) {
                String idValue = element.getAttributeValue("id", element.getNamespace());
                if ((!StringUtilities.isEmptyOnTrim(idValue))) {
                    IdTrackingItemKey key = new IdTrackingItemKey(fieldId, index, idValue.trim());
                    ids.add(key);
                }
            }
        }
        if (previousFieldAccessMonitor != null) {
            previousFieldAccessMonitor.onRead(dataCollection, fieldId, element, index, value,
                    governingElementPath);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpdate(APDataCollection dataCollection, APDataCollection.FieldId fieldId, Element element, int[] index, String value,
            ElementPathExpression governingElementPath) {
        if (previousFieldAccessMonitor != null) {
            previousFieldAccessMonitor.onUpdate(dataCollection, fieldId, element, index, value,
                    governingElementPath);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDelete(APDataCollection dataCollection, APDataCollection.FieldId fieldId, Element element, int[] index) {
        if (previousFieldAccessMonitor != null) {
            previousFieldAccessMonitor.onDelete(dataCollection, fieldId, element, index);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean managesIdAttributes() {
        return false;
    }

    /**
     * @return always true; this monitor is always active.
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Ignored; this monitor is always active.
     *
     * @param isActive
     */
    public void setIsActive(boolean isActive) {
        ;
    }

    /**
     * Instantiate and install this monitor into the provided data collection.
     *
     * @param dataSource
     * @return the installed monitor.
     */
    public static IdValueGrabber install(APDataCollection dataSource) {
        return new IdValueGrabber(dataSource);
    }

    /**
     * Restores the field access monitor that was in place before the id value grabber was installed, or none if there was none.
     *
     * @param idValueGrabber
     * @param dataSource
     */
    public static void uninstall(IdValueGrabber idValueGrabber, APDataCollection dataSource) {
        if (idValueGrabber != null) {
            dataSource.setFieldAccessMonitor(idValueGrabber.previousFieldAccessMonitor);
        }
    }

    /**
     *
     * @param clearExistingIds whether the currently tracked Ids should be cleared
     * @return a copy of the tracked ids
     */
    public Set<IdTrackingItemKey> getIds(boolean clearExistingIds) {
        Set<IdTrackingItemKey> copy = new HashSet<IdTrackingItemKey>(ids);

        if (clearExistingIds) {
            ids.clear();
        }

        return copy;
    }

}
