/*
 * Renders the role codes of a party as one comma-separated, human-readable string. init reads an
 * optional display limit and derives two things from the view's first field id: the party-info
 * element path and the role code field beneath it. read then walks the party-info entries by index
 * and maps each code to a label from the contact role code list.
 */
package com.quatator.account.view;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.view.View;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.shared.APException;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.StringUtilities;

import java.util.Map;

import org.jdom2.Element;

/**
 * This view class is for reading role information and displaying
 * that information in a more human readable format.
 */
public class ContactRoleView extends View 
{
    /**
     * Upper bound on the party-info positions that read examines. init replaces it with the
     * maxRolesToDisplay attribute of the customArgument element when that element is present.
     */
    private int maxRolesToDisplay = 3;
    private ElementPathExpression partyInfoElementPath;
    private APDataCollection.FieldId roleCodeFieldId;

    @Override
    public void init(Element viewElement) throws APException 
    {
        super.init(viewElement);
        Element customArgument = viewElement.getChild( "customArgument" );
        if ( customArgument != null ) 
        {
            String maxRolesToDisplayValue = customArgument.getAttributeValue( "maxRolesToDisplay", "3" );
            // A non-numeric attribute value makes parseInt throw NumberFormatException, so init
            // fails.
            this.maxRolesToDisplay = Integer.parseInt(maxRolesToDisplayValue);
        }
        
        partyInfoElementPath = new ElementPathExpression(this.getFirstFieldId());
        // The role code field keeps every predicate of the party-info path, so read can address
        // one entry by its index.
        roleCodeFieldId = APDataCollection.FieldId.acquire( partyInfoElementPath.getExpressionWithAllPredicates() + ".MiscPartyRoleCd");
    }
    
    public String read(APDataCollection apData, int[] idArray, String defaultValue, String associatedElementPath) throws APException {

        Map<String,String> map = OptionsMap.getSingleMap( "xmlreader:accountCodeListRef.xml:contactRoleCd" );

        int partyInfoCount = apData.getCount(partyInfoElementPath, idArray);
        StringBuilder buff = new StringBuilder();

        int displayIx = 0;
        int[] displayIndex = ArrayHelper.append(idArray,displayIx);
        // The last slot of displayIndex holds the party-info index. It changes on each pass while
        // the leading ids from idArray stay fixed.
        int partyInfoIndexPosition = displayIndex.length-1;
        int rolesDisplayed = 0;

        // An empty role code uses up one position without lowering the count. Example: five coded
        // entries with a limit of three show three labels and leave the count at two, so the
        // result is "A, B, C...".
        while ( displayIx < maxRolesToDisplay && partyInfoCount > 0 ) 
        {
            if ( rolesDisplayed > 0 ) 
            {
                buff.append( ", " );
            }
            displayIndex[partyInfoIndexPosition] = displayIx;
            String roleCode = apData.getFieldValue(roleCodeFieldId,displayIndex,null);
            if (StringUtilities.isEmpty(roleCode)==false) 
            {
                // A code with no label in the code list is shown as the raw code instead.
                String role = map.get( roleCode );
                if ( StringUtilities.isEmpty( role ) == false ) 
                {
                    buff.append( role );
            } 
                else 
                {
                    buff.append( roleCode );
            }
                partyInfoCount--;
                rolesDisplayed++;
            }
            displayIx++;
    }
        if (partyInfoCount>0) 
            buff.append( "..." );
        return buff.toString();
}
}
