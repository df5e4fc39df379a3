/*
 * One generated message instance, with the field names it refers to kept as a single delimited
 * string. getFieldValNames and getFirstFieldName split that string on commas or semicolons. Both
 * treat an empty string, or one starting with "workstep", as having no field names. Message class
 * and severity level are set separately and default to null and 0.
 */
package com.quatator.xarc.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class MessageContainer {

    private String fieldValNames;

    private String message;

    private String messageClass;

    private int severityLevel;

    public MessageContainer(String names, String msg) {
        fieldValNames = names;
        message = msg;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Example: "a,b;c" gives [a, b, c]. StringTokenizer skips consecutive delimiters, so no empty
     * names appear.
     */
    public List<String> getFieldValNames() {
        if (fieldValNames.length() == 0) {
            return null;
        }
        if (fieldValNames.indexOf("workstep") == 0) {
            return null;
        }
        List<String> fieldVals = new ArrayList<String>();
        String s = fieldValNames.replaceAll(",", ";");
        StringTokenizer st = new StringTokenizer(s, ";");
        while (st.hasMoreTokens()) {
            fieldVals.add(st.nextToken());
        }
        return fieldVals;
    }

    /**
     * Example: "a;b" gives "a", while a string made only of delimiters, such as ",;", gives null.
     */
    public String getFirstFieldName() {
        if (fieldValNames.length() == 0) {
            return null;
        }
        if (fieldValNames.indexOf("workstep") == 0) {
            return null;
        }
        String s = fieldValNames.replaceAll(",", ";");
        StringTokenizer st = new StringTokenizer(s, ";");
        if (st.hasMoreTokens()) {
            return st.nextToken();
        } else {
            return null;
        }
    }

    public String getMessage() {
        return message;
    }

    public String getMessageClass() {
        return messageClass;
    }

    public void setMessageClass(String messageClass) {
        this.messageClass = messageClass;
    }

    public int getSeverityLevel() {
        return severityLevel;
    }

    public void setSeverityLevel(int severityLevel) {
        this.severityLevel = severityLevel;
    }
}
