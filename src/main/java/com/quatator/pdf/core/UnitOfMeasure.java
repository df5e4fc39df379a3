/*
 * Represents a length unit by its size in points, with INCHES at 72 and POINTS at 1, and converts
 * values between the two by going through points. acquire maps a text tag to one of these
 * constants, and since the constructor is private they are the only instances.
 */
package com.quatator.pdf.core;

import com.quatator.fieldvalidation.validators.BaseValidator;

public final class UnitOfMeasure {
  public static final float UNITS_INCHES = 72F;
  public static final float UNITS_POINTS = 1F;

  private final float unitOfMeasure;
  private final String unitOfMeasureTag;

  private static final String INCHES_TAG_NAME = "inches";
  private static final String POINTS_TAG_NAME = "points";

  public static final UnitOfMeasure INCHES = new UnitOfMeasure(UNITS_INCHES, INCHES_TAG_NAME);
  public static final UnitOfMeasure POINTS = new UnitOfMeasure(UNITS_POINTS, POINTS_TAG_NAME);

  public static UnitOfMeasure acquire(String unitOfMeasureTag) {
    // A tag that BaseValidator.checkIsEmpty reports as empty defaults to INCHES; tags match
    // case-insensitively, and anything else throws IllegalArgumentException.
    if (BaseValidator.checkIsEmpty(unitOfMeasureTag) || unitOfMeasureTag.equalsIgnoreCase(INCHES_TAG_NAME)) {
      return INCHES;
    } else if (unitOfMeasureTag.equalsIgnoreCase(POINTS_TAG_NAME)) {
      return POINTS;
    } else {
      throw new IllegalArgumentException(unitOfMeasureTag + " not a recognized unit of measure.");
    }
  }

  private UnitOfMeasure(float unitOfMeasure, String unitOfMeasureTag) {
    this.unitOfMeasure = unitOfMeasure;
    this.unitOfMeasureTag = unitOfMeasureTag;
  }

  public float convert(float value, UnitOfMeasure requestedUnitOfMeasure) {
    return convert(value, this, requestedUnitOfMeasure);
  }

  public static float convert(float value, UnitOfMeasure fromUnitOfMeasure, UnitOfMeasure toUnitOfMeasure) {
    if (fromUnitOfMeasure.equals(toUnitOfMeasure)) {
      return value;
    }
    // Scales into points, then into the target unit: 2 inches gives 2 * 72 = 144, and 144 points
    // to inches gives 144 / 72 = 2.
    float valueInPoints = value * fromUnitOfMeasure.getValue();
    valueInPoints = valueInPoints / toUnitOfMeasure.getValue();
    return valueInPoints;
  }

  public float getValue() {
    return this.unitOfMeasure;
  }

  public String getTag() {
    return this.unitOfMeasureTag;
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof UnitOfMeasure) {
      // Equality compares only the points-per-unit factor, not the tag.
      return ((UnitOfMeasure) other).getValue() == getValue();
    }
    return false;
  }

  @Override
  public int hashCode() {
    return getTag().hashCode();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(this.unitOfMeasureTag);
    return sb.toString();
  }
  
}
