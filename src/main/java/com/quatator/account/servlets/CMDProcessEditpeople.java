/*
 * Edits the people roster through RosterEditCommand, forwarding to the contact helper page under
 * the "contact" attribute. After data staging on a write, MiscPartyInfo entries without a role
 * code are stripped. Each MiscParty then gets a saved attribute of "true" or "false", depending on
 * whether any MiscPartyInfo remains, and the collection is marked dirty.
 */
package com.quatator.account.servlets;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class CMDProcessEditpeople extends RosterEditCommand
{
    private String nextPage = "/account/contactHelper.jsp";

    /**
     * @see com.quatator.servlets.base.RosterEditCommand#getNextPage()
     */
    @Override
	protected String getNextPage()
    {
        return nextPage;
    }


    /**
     * @see com.quatator.servlets.base.RosterEditCommand#getPageAttribueName()
     */
    @Override
	protected String getPageAttribueName()
    {
        return "contact";
    }
    
    /*
     * (non-Javadoc)
     * @see com.quatator.servlets.base.RosterEditCommand#executeCustomPostDataStaging(int)
     */
    @Override
	protected void executeCustomPostDataStaging(int dataAccessType) throws APException
    {
        APDataCollection apData = dataManager.getAPDataCollection();
        String miscParty = "MiscParty";
        // On a write, remove every MiscPartyInfo that has no MiscPartyRoleCd
        if (dataAccessType == 2)
        {
          // Matches are collected first and removed afterwards, because removing from JDOM's live
          // child lists while iterating them throws ConcurrentModificationException.
          List<Element> elements = new ArrayList<Element>();
          Element root = apData.getDocument().getRootElement();
          // Only MiscParty elements directly under the root element are checked.
          List<Element> miscParties = root.getChildren(miscParty);
          if(null != miscParties)
          {
            for(Element miscPartyElm : miscParties)
            {
                List<Element> miscPartyInfo = miscPartyElm.getChildren("MiscPartyInfo");
                for(Element miscPartyInfoElm : miscPartyInfo)
                {
                    List<Element> elms = miscPartyInfoElm.getChildren("MiscPartyRoleCd");
                    // Example: a MiscParty whose only MiscPartyInfo holds no MiscPartyRoleCd loses
                    // that info here; its count below becomes 0, and it is marked saved="false".
                    if( null == elms || elms.size() == 0)
                    {
                        elements.add(miscPartyInfoElm);
                    }
                }
            }
          }
          for(Element element : elements)
          {
                element.getParent().removeContent(element);
          }

        }

       
        // Mark each MiscParty as saved only when it still has a role
        int contacts = apData.getCount(miscParty);
        for (int i = 0; i < contacts; i++)
        {
            int roles = apData.getCount(miscParty + "[" + i + "].MiscPartyInfo");
            if (roles == 0)
            {
                // This loop runs for every staging type, not only writes, so the flag follows the
                // current MiscPartyInfo count each time.
                apData.setAttributeText(miscParty, i, "saved", Boolean.FALSE.toString());
            }
            else
            {
                apData.setAttributeText(miscParty, i, "saved", Boolean.TRUE.toString());
            }
        }
        // The dirty flag is set even when no element was removed or changed.
        apData.setDirtyFlag(true);
    }
}
