package com.quatator.pagebuilder;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Generally restricts the contents of the roster view based on the values in the entities underlying the roster row. 
 * The filter expression has the form path='value1'||'value2'...
 */
public final class RosterDataFilter {

    
   public  static final String      DATA_FILTER = "dataFilter";
   private String elementPath;
   private Set<String> filterList = new HashSet<String>();
   private String rawFilterExpression;
   
   
   /**
    * Parsing happens on construction, so a malformed expression makes createDataFilter throw
    * IllegalArgumentException.
    */
   private RosterDataFilter(String rawFilterExpression)
   {
      setRawFilterExpression(rawFilterExpression);
   }
   
   /**
    * @param inValue a raw value enclosed in single quotes
    * @return the value between the single quotes
    */
   private static String getQuotedValue(String inValue) {
      String quotedValue = null;
      
      // Takes the text between the first two single quotes and ignores the rest. Example: " 'a'x"
      // gives "a"; '' gives an empty value.
      int firstQuotePos = inValue.indexOf('\'');
      if (-1 != firstQuotePos) {
         int secondQuotePos = inValue.indexOf('\'', firstQuotePos + 1);
         if (-1 != secondQuotePos) {
            quotedValue = inValue.substring(firstQuotePos+1, secondQuotePos);
         }
      }
      
      if (quotedValue == null) {
    	  throw new IllegalArgumentException(
                  "Invalid data filter list. Not parsable: '"
                        + inValue + "'. Missing single quote delimiters.");
      }
      return quotedValue;
   }
   
   /**
    * @return the xpath 1.0 based path specification to the value 
    * that is subject to screening when filtering is performed.
    */
   public String getElementPath()
   {
      return elementPath;
   }
   
   
   /**
    * Exact, case-sensitive set membership; null never passes.
    */
   public boolean passes(String value)
   {
      return filterList.contains(value);
   }
   
   /**
    * returns a RosterDataFilter based on the rosterRow configuration
    * 
    * @param rowConfiguration
    * @return RosterDataFilter, or null if no data filter attribute is present
    */
   static RosterDataFilter createDataFilter(Element rowConfiguration)
   {
      Attribute dataFilterAttr = rowConfiguration.getAttribute(DATA_FILTER);
      // No dataFilter attribute means no filtering, signalled by null.
      if(dataFilterAttr == null) {
    	  return null;
      }
      String rawFilterExpression = dataFilterAttr.getValue();
      return createDataFilter(rawFilterExpression);
   }
   
   static RosterDataFilter createDataFilter(String rawFilterExpression)
   {
      
      return new RosterDataFilter(rawFilterExpression);
   }
   
   public String getRawFilterExpression()
   {
      return rawFilterExpression;
   }
   
   public void setRawFilterExpression(String rawFilterExpression)
   {
      this.rawFilterExpression = rawFilterExpression;
      // Splits at the first '='. Example: "State='MA'||'NH'" gives path "State" and values {MA,
      // NH}.
      int pos = rawFilterExpression.indexOf('=');
      if (pos == -1) {
         throw new IllegalArgumentException("Invalid dataFilter expression. Missing equal sign: " 
               + rawFilterExpression);
      }
      this.elementPath = rawFilterExpression.substring(0, pos);
      String rawFilterList = rawFilterExpression.substring(pos+1);
      // StringTokenizer treats each '|' as a delimiter and skips empty tokens. A value containing
      // '|' is split apart and fails the quote check. An empty list after '=' yields a filter that
      // passes nothing.
      StringTokenizer valuesParser = new StringTokenizer(rawFilterList, "||");
      // Cleared so that resetting the expression replaces the values instead of adding to them.
      filterList.clear();
      while(valuesParser.hasMoreTokens())
      {
    	  String rawValue = valuesParser.nextToken();
          
          filterList.add(getQuotedValue(rawValue));
      }
   }
  
}
