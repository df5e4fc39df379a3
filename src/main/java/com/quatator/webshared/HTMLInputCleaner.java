/*
 * Static string helpers: one strips CRLF pairs, backslashes and double quotes from input, and one
 * doubles apostrophes and turns backticks into two apostrophes for SQL literals.
 */
package com.quatator.webshared;

public class HTMLInputCleaner
{

    private static final String NEWLINE = "\r\n";

    public static String clean(String in)
    {
        StringBuffer sb = new StringBuffer(in);
        int i;
        // Each CRLF pair becomes one space, so "a\r\nb" yields "a b"; a lone newline stays.
        while ((-1) != (i = sb.indexOf(NEWLINE)))
        {
            sb.replace(i, i + 2, " ");
        }
        while ((-1) != (i = sb.indexOf("\\")))
        {
            sb.replace(i, i + 1, "");
        }
        while ((-1) != (i = sb.indexOf("\"")))
        {
            sb.replace(i, i + 1, "");
        }
        return sb.toString();
    }

    public static String encodeApostropheForSQL(String in)
    {
        StringBuffer sb = new StringBuffer(in);
        int i = 0;
        while ((-1) != (i = sb.indexOf("'", i)))
        {
            sb.replace(i, i + 1, "''");
            // Skipping past the inserted pair keeps the search from finding its own apostrophes
            // again.
            i += 2;
        }
        while ((-1) != (i = sb.indexOf("`", i)))
        {
            sb.replace(i, i + 1, "''");
            i += 2;
        }
        return sb.toString();
    }
}
