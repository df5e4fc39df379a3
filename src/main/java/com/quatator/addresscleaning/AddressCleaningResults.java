/*
 * Builds an HTML script block that hands an address form's field ids, the user's original address
 * and any suggested addresses to a page-side function named addressValidationHelper. Callers set
 * the original address and add suggestions, then printJavascript joins the parts in a fixed order:
 * opening script tag, comment, field-id array, suggestions array, original address string, control
 * field id, and finally the helper call with the closing tag. The original address has to be set
 * before printing, because the field and original-address parts dereference it.
 */
package com.quatator.addresscleaning;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the original address and the suggested addresses and renders them
 * as a javascript block for the address validation helper.
 */
public class AddressCleaningResults {
    /**
     * Newline followed by carriage return, the same pair written literally in the other output
     * strings.
     */
    private static final String NEW_LINE = "\n\r";
    private OriginalAddress originalAddress;
    /**
     * Each call to setPotentialAddress appends, so suggestions keep insertion order and duplicates
     * are kept.
     */
    private final List<String> potentialAddresses = new ArrayList<String>();


    /**
     * Adds a suggested address.
     *
     * @param potentialAddress the suggested address
     */
    public void setPotentialAddress(String potentialAddress)
    {
        this.potentialAddresses.add(potentialAddress);
    }


    /**
     * @return true if there is at least one suggested address
     */
    public boolean haveResultsToDisplay()
    {
        if(this.potentialAddresses.isEmpty())
        {
            return false;
        }
        return true;
    }


    /**
     * @return the complete javascript block
     */
    public String printJavascript()
    {
        StringBuilder theText = new StringBuilder();
        // The order matters because the helper call appended last expects every variable above it
        // to be assigned already.
        theText.append(printJavaScriptHeader());
        theText.append(printFirstComment());
        theText.append(printAddressValidationFields());
        theText.append(printSuggestedAddresses());
        theText.append(this.printOriginalAddress());
        theText.append(printControlField());
        theText.append(printTheEnd());
        return theText.toString();
    }


    public String printControlField()
    {
        return "// id of the control field used to manage state\n\r addressValidation_controlField = \"addressCleaningControl\"\n\r" ;
    }


    public String printTheEnd()
    {
        return "// now call the external javascript to do your bidding\n\r addressValidationHelper();\n\r </script>\n\r";
    }


    public String printOriginalAddress()
    {
        // The value is the parts joined with "||"; a null part appears as the text null before
        // escaping.
        return  new StringBuilder().append("// original address is a string containing the address originally entered by the user ")
                .append(NEW_LINE).append("addressValidation_original = \"")
                .append(escapeJavaScript(this.originalAddress.printOriginalAddress()))
                .append("\";")
                .append(NEW_LINE).toString();
    }


    public String printSuggestedAddresses()
    {
        StringBuilder addresses = new StringBuilder();
        addresses.append(" //  addressValidation_suggests is an array that includes 0-n suggested addresses\n\r");
        addresses.append(" addressValidation_suggestions = new Array();\n\r");

        // The index becomes the array slot, so three suggestions fill slots 0, 1 and 2; with none,
        // only the empty array declaration and a trailing line break are written.
        for (int i = 0; i < this.potentialAddresses.size(); i++)
        {
            addresses.append("\n\r");
            addresses.append(" addressValidation_suggestions[");
            addresses.append(i);
            addresses.append("]=\"");
            addresses.append(escapeJavaScript(this.potentialAddresses.get(i)));
            addresses.append("\";");
        }
        addresses.append("\n\r");
        return addresses.toString();
    }


    public String printAddressValidationFields()
    {
       // Field ids are written as given; a null id appends the text null inside the quotes.
       return new StringBuilder().append(" addressValidation_fields = new Array();\n\r addressValidation_fields[\"address1\"] = \"")
               .append(this.originalAddress.getAddressLineOneId())
               .append("\"; ")
               .append(NEW_LINE)
               .append(" addressValidation_fields[\"address2\"] = \"")
               .append(originalAddress.getAddressLineTwoId())
               .append("\"; ")
               .append(NEW_LINE)
               .append(" addressValidation_fields[\"city\"] = \"")
               .append(originalAddress.getCityId()).append("\"; ")
               .append(NEW_LINE)
               .append(" addressValidation_fields[\"state\"] = \"")
               .append(originalAddress.getStateId()).append("\"; ")
               .append(NEW_LINE)
               .append(" addressValidation_fields[\"zip\"] = \"")
               .append(originalAddress.getZipCodeId()).append("\"; ")
               .append(NEW_LINE).toString();
    }


    public String printFirstComment()
    {
        return " // the addressValidation_fields array contains the id's of the sub-component fields that\n\r // make up the html form for the address in question.\n\r" ;
    }


    public String printJavaScriptHeader()
    {
        return " <script type=\"text/javascript\">\n\r";
    }


    /**
     * @param originalAddress_in the address as entered by the user
     */
    public void setOriginalAddress(OriginalAddress originalAddress_in)
    {
        this.originalAddress = originalAddress_in;
    }


    /**
     * Escapes a value for use inside a double quoted javascript string literal
     * within a script block. A null value is returned unchanged.
     */
    private static String escapeJavaScript(String value)
    {
        // A null here is appended by the caller's StringBuilder as the text null.
        if (value == null)
        {
            return null;
        }
        // Backslashes are doubled first so the ones added by the later replacements are not
        // doubled again, for example a"b becomes a\"b. Turning "</" into "<\/" stops a value
        // holding "</script>" from closing the surrounding script block.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\r", "\\r").replace("\n", "\\n").replace("</", "<\\/");
    }
}
