package com.quatator.html.elements;

import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.jsp.JSPHelper;
import com.quatator.logging.ExceptionLogger;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FilterListElement represents an HTML form/filterlist element.
 * 
 *
 */
public class FilterListElement extends BaseListElement
{
    /**
     *  The size.
     */
    private int size;
    
    /**
     * The Unique Id Assigned to the filter find element.
     * 
     * A second unique id is assigned so that the helper text does not overwrite
     * the filter when the list is empty.
     */
    private String filterFindElementName;
    
    /**
     * The Unique Id Assigned to the filter element.
     */
    private String filterElementName;

    /**
     * Constructor
     */
    public FilterListElement()
    { 
        super();
        this.templateName = this.getTemplateName("FILTERLIST"); //$NON-NLS-1$
    }
    
    
    /**
     * Sets the size of the list.
     * @param size  the size of the list.
     */
    public void setSize( int size )
    {
        this.size = size;
    }
    
    /**
     * When we encounter candidate string variables perform any substitutions.
     * @param variable - string to consider for substitution. 
     * @return the substitution string, or the superclass result for variables not handled here.
     */
    @SuppressWarnings("nls")
    protected String replaceVariableInHtmlTemplate(String variable)
    { 
        
        // For our filter input name, we filter out the period as this 
        // is what jQuery treats as a special character.
        if (variable.equals("@size")) 
        {
            return Integer.toString(size);
        }

        else if ( variable.equals( "@filterElementName" ))
        {
            // Built from the unique id plus "filter" with periods removed, then passed through
            // removeFunckyCharacters. For example, an id of "a.b" gives "abfilter" before that
            // last step. The result is also stored in the field.
            filterElementName = removeFunckyCharacters(filterOutPeriods());
            return filterElementName;
        }
        
        else if ( variable.equals( "@filterFindElementName" ))
        {
            //Define a second filter find name with a slightly altered name
            //so that the fields can coexist in the page.
            filterFindElementName = removeFunckyCharacters(getUniqueId() + "filterFind");
            return filterFindElementName;
        }

        // The ap.<filtername>.hook sets elementHook of the FilterList javascript to the filtername input.
        else if (variable.equals("@filterElementNameHook"))
        {
            String temp = removeFunckyCharacters(filterOutPeriods());
            // The returned text includes a trailing space after ".hook".
            return (temp + ".hook "); 
        }
        
        // The ap.<filtername>.set() sets value of filter text to <filtername>
        else if (variable.equals("@onkeyup")) {
            String temp = removeFunckyCharacters(filterOutPeriods());
            // For example, a filter name of "abfilter" yields "ap.abfilter.set(this.value)".
            return ("ap." + temp + ".set(this.value)"); 
        }

        else if ( variable.equals("@options"))
        {
            OptionList optionlist =  getOptionList();
            return buildOptionJSONString(optionlist);
        }
        
        else if ( variable.equals("@jsEncodedValue"))
        {
            // Falls back to the default value when no value is set. If both are null, null is
            // returned.
            String jsEncodedValue = value;
            if (value == null) {
                jsEncodedValue = defaultValue;
            }
            if (jsEncodedValue != null) {
                jsEncodedValue = JSPHelper.prepareForJavaScript(jsEncodedValue);
            }
            return jsEncodedValue;
        }
        
        else
        {
            return super.replaceVariableInHtmlTemplate( variable );
        }
    }
    
    /**
     * Each option becomes an object with title, selected, displayText and value. On a
     * JSONException the error is logged and the partly filled object is still added, so the array
     * always has one element per option.
     */
    private String buildOptionJSONString(OptionList optionlist)
    {
        JSONArray jsonArray = new JSONArray();
        
        Iterator<OptionEntry> it =  optionlist.iterator();
        
        while (it.hasNext() )
        {
            OptionEntry entry = it.next();
          
            JSONObject jsonOutput = new JSONObject();
            
            try {
                //the title and selected flag are stored as they are.
                jsonOutput.put("title", entry.getTitle());
                jsonOutput.put("selected", entry.isSelected());
                
                //The displayText and value are prepared for JavaScript.
                String displayLabel = JSPHelper.prepareLabelForJavaScript(entry.getDisplayText());
                String dataValue = JSPHelper.prepareForJavaScript(entry.getValue());
                
                //The display label is further prepared for the filter list.
                displayLabel = JSPHelper.prepareLabelForFilterList(displayLabel);
                    
                jsonOutput.put("displayText", displayLabel);
                jsonOutput.put("value", dataValue);
                
            } catch (JSONException e) {
                ExceptionLogger.log( e, FilterListElement.class, "buildOptionJSONString");
            }
            
            jsonArray.put(jsonOutput);            
        }
        
        return jsonArray.toString();
    }
    
    /**
     * Filter out occurrences of '.' 
     * @return tempString with no '.'
     */
    private String filterOutPeriods() {
        String tempString = getUniqueId() + "filter"; 
        // The brackets make the regex match a literal period rather than any character.
        tempString = tempString.replaceAll( "[.]", "");
        return tempString;
    }
    
    /**
     * Nothing special handling required.
     */
    protected void specialHandling()
    {
        // nothing to do here
    }
    
    public String getJavascriptSnippet()
    {
         // This element contributes no script snippet.
         return null;
    }

}
