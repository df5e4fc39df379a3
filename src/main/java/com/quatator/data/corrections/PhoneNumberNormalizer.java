package com.quatator.data.corrections;

import java.util.regex.Pattern;

/**
 * This class will extract all the digits from a String and when
 * appropriate will return the digits organized into a basic US
 * Format in the form of <country code> (<area code>) <prefix>-<remaining-digits>
 *
 */
public class PhoneNumberNormalizer {

    protected final boolean preserveWithCountryCode;

    /**
     * Drops any country code: "+1 617 555 1234" formats as "(617) 555-1234".
     */
    public static final PhoneNumberNormalizer US_PHONE_NUMBER_NORMALIZER = new PhoneNumberNormalizer(false);

    /**
     * Keeps the country code: the same input formats as "+1 (617) 555-1234".
     */
    public static final PhoneNumberNormalizer GLOBAL_PHONE_NUMBER_NORMALIZER = new PhoneNumberNormalizer(true);

    private static final Pattern NOT_DIGIT_PATTERN = Pattern.compile("\\D");  // non digit characters.

    protected PhoneNumberNormalizer(boolean preserveWithCountryCode) {
        this.preserveWithCountryCode = preserveWithCountryCode;
    }

    public boolean startsWithCountryCode(String phone) {
        if (phone == null) {
            return false;
        }
        return phone.startsWith("+");
    }

    public String parseOutDigits(String phone) {
        return NOT_DIGIT_PATTERN.matcher(phone).replaceAll("");
    }

    /**
     * @return the number in the form of <+country code> (<area code>) <the prefix-detail>, the caller is
     * expected to send it through any format manager.
     */
    public String format(String phoneNumber) {
        if (phoneNumber == null) {
            return "";
        }
        // Checked on the raw input, because the '+' is stripped along with the other non-digits.
        boolean startsWithCountryCode = startsWithCountryCode(phoneNumber);
        String onlyDigits = parseOutDigits(phoneNumber);

        // process from the right (low order) to the left.
        int length =  onlyDigits.length();

        String detail = null;
        String exchange = null;
        String areaCode = null;
        String countryCode = null;

        // can't have more than 11 digits at the moment.
        if (length > 11) {
            // Over 11 digits, the leading digits are kept and the tail is cut off. With a leading
            // '+', one country-code digit survives; otherwise 10 digits remain.
            if (startsWithCountryCode) {
                // we won't wipe out the country code
                length = 11;
            }
            else {
                length = 10;
            }
            onlyDigits = onlyDigits.substring(0, length);
        }

        // Groups are taken from the right, so leading digits that fill no whole group are dropped.
        // "12345" gives "2345" and "123456789" gives "345-6789". Under 4 digits the result is "".
        if (length >= 4) {  // =X  where X is the last digit meaning it is 1 based, and its value is inclusive.
            detail = onlyDigits.substring(length - 4, length);
        }
        if (length >= 7) {
            exchange = onlyDigits.substring(length - 7, length - 4);
        }
        if (length >= 10) {
            areaCode = onlyDigits.substring(length - 10, length - 7);
        }
        if (length >= 11) {
            countryCode = onlyDigits.substring(0, length - 10);
        }

        StringBuilder phone = new StringBuilder();
        if (preserveWithCountryCode && countryCode != null) {
            phone.append('+');
            phone.append(countryCode);
            phone.append(' ');
        }
        if (areaCode != null) {
            phone.append('(');
            phone.append(areaCode);
            phone.append(')');
            phone.append(' ');
        }
        if (exchange != null) {
            phone.append(exchange);
            phone.append('-');
        }

        if (detail != null) {
            phone.append(detail);
        }

        return phone.toString();
    }
}
