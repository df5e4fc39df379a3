package com.quatator.trandef.provider;

import com.quatator.utils.text.StringUtilities;

import java.util.HashSet;
import java.util.Set;

import org.jdom2.Element;

/**
 * Support class, which may be used to translate the value of a "class" XML
 * attribute to a Set of string entities.
 */
public final class EntityClassParser {

    /**
     * Not instantiable.
     */
    private EntityClassParser(){}

    /**
     * Extract the class names from a class attribute source string
     *
     * @param classSource
     *          A space separated list of class names
     * @return The set of extracted class names, each prefixed with a '.'
     */
    public static Set<String> parse(String classSource) {
        // Blank input yields the shared NULL_CLASSES instance, so every such call gets the same
        // object, which must not be modified.
        if ( StringUtilities.isEmptyOnTrim(classSource) ) {
            return CompoundKey.NULL_CLASSES;
        }

        String [] classes = classSource.trim().split(" +"); //$NON-NLS-1$
        Set<String> set = new HashSet<>();
        for (String clazz : classes) {
            // Each name gets a leading dot, and a repeated name is kept once. For example, "req
            // hidden req" gives {".req", ".hidden"}.
            set.add('.' + clazz);
        }
        return set;
    }

    /**
     * Extract the class names from an {@link Element} containing a potential 'class'
     * attribute.
     *
     * @param elementWithPotentialClassAttribute
     *          The element, possibly null
     * @return The set of extracted class names, each prefixed with a '.', or
     *         {@link CompoundKey#NULL_CLASSES}.
     */
    public static Set<String> parse(Element elementWithPotentialClassAttribute) {
        if ( elementWithPotentialClassAttribute == null ) {
            return CompoundKey.NULL_CLASSES;
        }
        // JDOM returns null for a missing attribute, which is handed on to parse(String)
        // unchanged.
        return parse( elementWithPotentialClassAttribute.getAttributeValue("class") ); //$NON-NLS-1$
    }

}
