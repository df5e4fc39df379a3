package com.quatator.connect.conversion.shared;

import com.quatator.utils.TypeStringAssociation;

/**
 * This class is used to translate type values to their relative text descriptors. It
 * functions in both directions, if translations from a type to a text or reverse direction.
 *
 */
public class TypeCode2StringTranslator {

    private final int unknownType;
    private final String unknownTypeDescription;
    private final  TypeStringAssociation[] associationMap;

    public TypeCode2StringTranslator(TypeStringAssociation[] associationMapIn, int unknownTypeIn, String unknownTypeDescriptionIn) {
        // The array is cloned so later changes to the caller's array do not alter this translator.
        // The association objects are still shared.
        associationMap = associationMapIn.clone();

        unknownType = unknownTypeIn;
        unknownTypeDescription = unknownTypeDescriptionIn;
    }

    /**
     * Converts a type description to its associated type.  If type description is not found the unknown type value
     * is returned.
     * @param typeDescription Type description to find
     * @return the associated type, or the unknown type value
     */
    public int convertTypeDescriptionToType(String typeDescription) {

        // Linear scan where the first match wins, compared ignoring case. A null description
        // throws NullPointerException.
        for(int ix = 0;ix<associationMap.length;ix++) {
            if(typeDescription.equalsIgnoreCase(associationMap[ix].typeDescription)) {
                return associationMap[ix].type;
            }
        }

        return unknownType;
    }

    /**
     * Converts a type to it's associated type description.  If type not found the unknown type description is
     * returned.
     * @param type Type value to find its description
     * @return the associated type description, or the unknown type description
     */
    public String convertTypeToDescription(int type) {

        // The first entry with an equal code wins, so duplicate codes resolve to the earliest
        // description.
        for(int ix = 0;ix<associationMap.length;ix++) {
            if(type == associationMap[ix].type) {
                return associationMap[ix].typeDescription;
            }
        }

        return unknownTypeDescription;
    }

    /**
     * Check if this is a valid type.
     * @param type
     * @return True if it is a valid type.
     */
    public boolean isValidType(int type) {

        // The unknown type value counts as valid only if it also appears in the map.
        for(int ix = 0;ix<associationMap.length;ix++) {
            if(type == associationMap[ix].type) {
                return true;
            }
        }
        return false;
    }
}
