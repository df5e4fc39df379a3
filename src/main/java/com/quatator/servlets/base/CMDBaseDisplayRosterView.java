/*
 * Shows the roster page as the edit command does, but marks the page read-only.
 */
package com.quatator.servlets.base;

public class CMDBaseDisplayRosterView extends CMDBaseDisplayRosterEdit {
    /**
     * (non-Javadoc)
     *
     * @see com.quatator.servlets.base.APCommandDisplay#initPage()
     */
    @Override
    public void initPage() {
        super.initPage();
        page.setReadOnly(true);
    }
}
