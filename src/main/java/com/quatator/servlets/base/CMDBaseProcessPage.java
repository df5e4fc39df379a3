/*
 * Handles requests exactly as the data-entry command process does, adding nothing.
 */
package com.quatator.servlets.base;

public class CMDBaseProcessPage extends CMDBaseProcessDataEntry {

}
