package com.quatator.data;

import com.quatator.domXML.view.IView;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.ColumnElement;
import com.quatator.logging.ExceptionLogger;
import com.quatator.webshared.HTMLDataContainer;

import java.util.List;

public final class Bucket implements Comparable<Bucket> {

  private String name;
  private String uniqueId;
  private String sValue;
  private Object oValue;
  private String originalValue;
  private int flag1; // Use this for programmatic purposes
  private boolean isEmpty;
  public static final int PROCESSED = 1;

  public Bucket(final String name, final String uniqueId, final String sValue) {
    setName(name);
    setUniqueId(uniqueId);
    setSValue(sValue);
  }

  public Bucket(final String name, final String uniqueId, final Object oValue) {
    setName(name);
    setUniqueId(uniqueId);
    setOValue(oValue);
  }

  public Bucket copy() {
    Bucket bucket = new Bucket(getName(), getUniqueId(), getOValue());
    bucket.setSValue(sValue);
    bucket.setOriginalValue(getOriginalValue());
    bucket.setFlag1(getFlag1());
    bucket.setIsEmpty(isEmpty);
    return bucket;
  }

  /* (non-Javadoc)
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  @Override
  public int compareTo(final Bucket compareClass) {
    return getName().compareTo(compareClass.getName());
  }

  @Override
  public String toString() {
    String oString = "";
    if (getOValue() != null) {
      oString = "\n" + getOValue().toString();
    }
    return "Bucket => name: " + getName() + ", sValue: " + getSValue() + ", oValue: " + oString + ", isEmpty: " + isEmpty();
  }

  public boolean isEmpty() {
    return isEmpty || getSValue() == null || getSValue().length() == 0;
  }

  /**
   * Marks this bucket as empty regardless of its value.
   * @param isEmpty the empty flag to set
   */
  public void setIsEmpty(final boolean isEmpty) {
    this.isEmpty = isEmpty;
  }

  public boolean shouldApplyEmptyAggregateManagementAtGroupLevel() {
    BaseElement be = (BaseElement) getOValue();
    if (be != null) {
      return !be.allowEmptyNode() && be.getGroupId() != null;
    }

    return false;

  }

  public String getGroupId() {
    BaseElement be = (BaseElement) getOValue();
    if (be != null) {
      return be.getGroupId();

    }
    return null;

  }

  public static Bucket find(final List<Bucket> buckets, final String name) {
    for (Bucket candidate : buckets) {
      if (candidate.getName() == null) {
        continue;
      } else if (!candidate.getName().equals(name)) {
        continue;
      } else {
        return candidate;
      }
    }
    return null;
  }

  public IView getView() {
    try {
      BaseElement baseElement = (BaseElement) getOValue();

      return (baseElement != null ) ? baseElement.getView() : null;

    } catch (Exception ex) {
      ExceptionLogger.log(ex, getClass(), "getView");
    }

    return null;
  }

  /**
   * Given a list of buckets find the associated BaseElement in the xml
   */
  public static void connectToRespectiveBaseElements(final List<Bucket> buckets, final HTMLDataContainer htmlDataContainer) { 

    if (buckets.isEmpty()) {
      return;
    }

    for (Bucket bucket : buckets) {

      BaseElement baseEl = htmlDataContainer.getAssociatedField(bucket.getName());

      if (baseEl != null) {
        bucket.setOValue(baseEl);
      }
    }
  }

  /**
   * @param name the name to set
   */
  public void setName(final String name) {
    this.name = name;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @param uniqueId the uniqueId to set
   */
  public void setUniqueId(final String uniqueId) {
    this.uniqueId = uniqueId;
  }

  /**
   * @return the uniqueId
   */
  public String getUniqueId() {
    return uniqueId;
  }

  /**
   * @param sValue the sValue to set
   */
  public void setSValue(final String sValue) {
    this.sValue = sValue;
  }

  /**
   * @return the sValue
   */
  public String getSValue() {
    if (oValue instanceof ColumnElement && ((ColumnElement) oValue).getFormatMaskElement() != null) {
      return ((ColumnElement) oValue).getFormatMaskElement().getFormattedValue(sValue);
    }
    return sValue;
  }

  /**
   * @param oValue the oValue to set
   */
  public void setOValue(final Object oValue) {
    this.oValue = oValue;
  }

  /**
   * @return the oValue
   */
  public Object getOValue() {
    return oValue;
  }

  /**
   * @param originalValue the originalValue to set
   */
  public void setOriginalValue(final String originalValue) {
    this.originalValue = originalValue;
  }

  /**
   * @return the originalValue
   */
  public String getOriginalValue() {
    return originalValue;
  }

  /**
   * @param flag1 the flag1 to set
   */
  public void setFlag1(final int flag1) {
    this.flag1 = flag1;
  }

  /**
   * @return the flag1
   */
  public int getFlag1() {
    return flag1;
  }

}
