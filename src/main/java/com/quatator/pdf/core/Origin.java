package com.quatator.pdf.core;

import com.quatator.fieldvalidation.validators.BaseValidator;

/**
 * Provide a wrapper for the origin which is associated with a page in a PDF document. This class implements the
 * "TypesafeEnum" pattern.
 * 
 */
public final class Origin {

    // The left and right seem weird, but just think about them as
    // though they're oriented to a portrait page);
    /** Start the page from the bottom, left */
    public static final int ORIGIN_PAGEBOTTOM = 0x00;

    /** Start the page from the top, left */
    public static final int ORIGIN_PAGETOP = 0x01;

    /** Start the page from the left */
    public static final int ORIGIN_PAGELEFT = 0x00;

    /** Start the page from the right */
    public static final int ORIGIN_PAGERIGHT = 0x02;

    /** The value of the instance. */
    private final int originValue;

    /** The tag associated with the current instance */
    private final String originTag;

    /** Constant representing the top left */
    private static final String TOP_LEFT_TAG = "top,left";

    /** Constant representing the bottom left */
    private static final String BOTTOM_LEFT_TAG = "bottom,left";

    /** top left */
    public static final Origin TOP_LEFT = new Origin(ORIGIN_PAGETOP | ORIGIN_PAGELEFT, TOP_LEFT_TAG);

    /** bottom left */
    public static final Origin BOTTOM_LEFT = new Origin(ORIGIN_PAGEBOTTOM | ORIGIN_PAGELEFT, BOTTOM_LEFT_TAG);

    /**
     * Acquires an instance of Origin given a String representation of it
     * 
     * @param originTag
     *            The String
     * @return The Origin; TOP_LEFT if <code>originTag</code> is empty
     * @throws throws
     *             an {@link IllegalArgumentException} if <code>originTag</code> is not a recognized
     *             Origin value. For example, if the originTag value is not empty and is different
     *             from "top,left" and "bottom,left"
     */
    public static Origin acquire(String originTag) {
        // Null or empty gives TOP_LEFT. Matching ignores case, so "Top,Left" is accepted, but
        // "top, left" with a space is not.
        if (BaseValidator.checkIsEmpty(originTag) || originTag.equalsIgnoreCase(TOP_LEFT_TAG)) {
            return TOP_LEFT;
        } else if (originTag.equalsIgnoreCase(BOTTOM_LEFT_TAG)) {
            return BOTTOM_LEFT;
        } else {
            throw new IllegalArgumentException(originTag + " not a recognized unit of measure.");
        }
    }

    /**
     * Instantiates a new origin.
     * 
     * @param originValue
     *            necessary for comparing when doing a search
     * @param originTag
     *            the origin tag
     */
    private Origin(int originValue, String originTag)

    {
        // The constructor is private, so TOP_LEFT and BOTTOM_LEFT are the only instances.
        this.originValue = originValue;
        this.originTag = originTag;
    }

    /**
     * @return the value of the page origin
     */
    public int getValue() {

        return this.originValue;
    }

    /**
     * @return the tag representing the origin
     */
    public String getTag() {

        return this.originTag;
    }

    /**
     * Determines if two Origin entities are equal.
     * 
     * @param other
     *            the other instance to compare with
     * @return true if this equals that, false otherwise
     */
    @Override
    public boolean equals(Object other) {

        if (other instanceof Origin) {
            // Equality compares only the value, which is 1 for TOP_LEFT and 0 for BOTTOM_LEFT. The
            // tag plays no part.
            return (((Origin)other).getValue() == this.getValue());
        }

        return false;
    }

    /**
     * Return a hash code for this instance, which is its origin value.
     * 
     * @return a hash code for this instance.
     */
    @Override
    public int hashCode() {

        // Uses the same value as equals, which keeps the hashCode and equals contract.
        return this.getValue();
    }

    /**
     * Return a String version of this instance.
     * 
     * @return a String version of this instance.
     */
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append(this.originTag);
        return sb.toString();
    }

    /**
     * Predicate to test whether this origin is associated with the top of the page
     * 
     * @return true if the origin of the page is the upper left, false otherwise
     */
    public boolean isTopOriented() {

        // Tests only the ORIGIN_PAGETOP bit. TOP_LEFT is 0x01 | 0x00 = 1, which is true, and
        // BOTTOM_LEFT is 0, which is false.
        return (this.originValue & ORIGIN_PAGETOP) > 0;
    }

    /**
     * Predicate to test whether this origin is associated with the bottom of the page
     * 
     * @return true if the origin of the page is the bottom left, false otherwise
     */
    public boolean isBottomOriented() {

        // Any value without the top bit counts as bottom. The ORIGIN_PAGERIGHT bit plays no part
        // here.
        return !isTopOriented();
    }

}
