package com.quatator.menu;

import com.quatator.utils.text.StringUtilities;

/**
 * Menu status decoder
 */
public final class Decoder {

  private static final String[] VALID_MENU_DISPLAY_VALUES = new String[] {IMenuConstants.VISIBLE_ALWAYS,
      IMenuConstants.VISIBLE_EVEN_WHEN_EXCLUDED, IMenuConstants.VISIBLE_NEVER_SHOW, IMenuConstants.VISIBLE_CONDITIONAL};

  private Decoder() {}

  static private void verifyStatus( int status ) {

    // The accepted range is 0..11, since MAX is SELECTED (9) | PROBLEM (2). Values outside it
    // throw rather than decoding to a default.
    if ( status < IMenuConstants.MIN_PAGE_STATUS || status > IMenuConstants.MAX_PAGE_STATUS ) {
      throw new IllegalArgumentException( "Illegal value for status decode  ==>" + status );
    }
  }

  /**
   * Converts one-digit menu status codes to the corresponding css style names
   * 
   * @param status
   * @return css name
   */
  static public String decodeStatusForCSS( int status ) {

    verifyStatus( status );

    // The default covers 0 and any value with none of the tested bits set, e.g. 8.
    String cssStyle = IMenuConstants.PAGE_STATUS_NOT_AVAILABLE_CSS;

    // Selected (9) is tested by equality first, so 11 (selected plus problem) falls through to
    // "problem". The order of the tests sets precedence: problem beats available, and available
    // beats excluded.
    if ( status == IMenuConstants.PAGE_STATUS_SELECTED ) {

      cssStyle = IMenuConstants.PAGE_STATUS_SELECTED_CSS;
    } else if ( ( status & IMenuConstants.PAGE_STATUS_PROBLEM ) > 0 ) {

      cssStyle = IMenuConstants.PAGE_STATUS_PROBLEM_CSS;
    } else if ( ( status & IMenuConstants.PAGE_STATUS_AVAILABLE ) > 0 ) {

      cssStyle = IMenuConstants.PAGE_STATUS_AVAILABLE_CSS;
    } else if ( ( status & IMenuConstants.PAGE_STATUS_EXCLUDED ) > 0 ) {

      cssStyle = IMenuConstants.PAGE_STATUS_NOT_AVAILABLE_CSS;
    }
    return cssStyle;
  }

  /**
   * Joins the parts with " | ", with no separator before the first part.
   */
  private static void appendStatusForLiteral( StringBuffer finalMenuStatus, String menuStatus ) {

    if ( finalMenuStatus.length() > 0 ) {

      finalMenuStatus.append( " | " );
    }
    finalMenuStatus.append( menuStatus );
  }

  /**
   * Converts one-digit menu status codes into their literal description.
   * 
   * @param status
   * @return literal name
   */
  public static String decodeStatusForLiteral( int status ) {

    verifyStatus( status );

    // For example, 5 (available|excluded) gives "excluded | available" and 2 gives "problem | not
    // available". Non-selected output always ends with an availability part, so it is never empty.
    final StringBuffer statusForLiteral = new StringBuffer( 64 );

    if ( status == IMenuConstants.PAGE_STATUS_SELECTED ) {

      appendStatusForLiteral( statusForLiteral, IMenuConstants.PAGE_STATUS_SELECTED_LIT );
      appendStatusForLiteral( statusForLiteral, IMenuConstants.PAGE_STATUS_AVAILABLE_LIT );
    } else {

      if ( ( status & IMenuConstants.PAGE_STATUS_PROBLEM ) > 0 ) {

        appendStatusForLiteral( statusForLiteral, IMenuConstants.PAGE_STATUS_PROBLEM_LIT );
      }
      if ( ( status & IMenuConstants.PAGE_STATUS_EXCLUDED ) > 0 ) {

        appendStatusForLiteral( statusForLiteral, IMenuConstants.PAGE_STATUS_EXCLUDED_LIT );
      }
      if ( ( status & IMenuConstants.PAGE_STATUS_AVAILABLE ) > 0 ) {
        appendStatusForLiteral( statusForLiteral, IMenuConstants.PAGE_STATUS_AVAILABLE_LIT );
      } else {

        appendStatusForLiteral( statusForLiteral, IMenuConstants.PAGE_STATUS_NOT_AVAILABLE_LIT );
      }
    }
    return statusForLiteral.toString();
  }

  /**
   * Validates and if needed upper-cases the supplied menu display value; returns either the
   * valid value or the supplied default value (when null or an unknown value was passed)
   * 
   * @param menuDisplayValue
   * @param defaultValueIfNotDefined
   * @return menu display value that is valid
   */
  public static String normalizeMenuDisplayToVisibility( String menuDisplayValue, String defaultValueIfNotDefined ) {

    String result = null;

    if ( menuDisplayValue == null ) {

      result = defaultValueIfNotDefined;
    } else {

      // Upper-casing makes the match case-insensitive. The canonical constant is returned, not the
      // caller's spelling.
      menuDisplayValue = menuDisplayValue.toUpperCase();

      boolean isValid = false;

      for ( String validMenuValue : VALID_MENU_DISPLAY_VALUES ) {

        if ( menuDisplayValue.equals( validMenuValue ) ) {

          isValid = true;
          result = validMenuValue;
          break;
        }
      }

      if ( !isValid ) {
        result = defaultValueIfNotDefined;
      }
    }

    return result;
  }

  /**
   * If status value invalid - will return 0. Good idea to make sure that status has been decoded
   * and contains valid value afterwards
   * 
   * @param statusString
   * @return integer representation of the status
   */
  public static int decodeStatusString( String statusString ) {
    // Empty or non-numeric input yields 0 (not available). Parsed numbers are not range-checked,
    // so out-of-range values are returned as is and make the decode methods throw.
    int status = IMenuConstants.PAGE_STATUS_NOT_AVAILABLE;
    if ( StringUtilities.isEmpty( statusString ) == false ) {
      try {
        status = Integer.parseInt( statusString );
      } catch ( NumberFormatException nfEx ) {

      }
    }

    return status;
  }

}
