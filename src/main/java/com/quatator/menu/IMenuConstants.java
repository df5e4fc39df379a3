/*
 * Collects shared menu constants: request and XML attribute keys, the page status bit flags with
 * their literal and CSS names, page-visited states and the accepted menu display visibility
 * values.
 */
package com.quatator.menu;

/**
 * Holds menu-related constants.
 */
public interface IMenuConstants {
  public static final String MENU = "MENU";
  public static final String MENU_CONTROLLER = "MENU_CONTROLLER";
  public static final String TRANSACTION_NAME = "TRANSACTION_NAME";
  public static final String PAGE_NAME = "PAGE_NAME";

  /**
   * Page status is a bit field: bit 0 available, bit 1 problem, bit 2 excluded, bit 3 selected;
   * Decoder rejects any value outside MIN to MAX.
   */
  public static final int MIN_PAGE_STATUS = 0;
  public static final int PAGE_STATUS_NOT_AVAILABLE = 0;
  public static final int PAGE_STATUS_AVAILABLE = 1;
  public static final int PAGE_STATUS_PROBLEM = 1 << 1;
  /**
   * Selected always carries the available bit, so it equals 9; isSelected and the decoders compare
   * with == against this whole value, so 8 alone or 11 is not treated as selected.
   */
  public static final int PAGE_STATUS_SELECTED = (1 << 3) | PAGE_STATUS_AVAILABLE;
  public static final int PAGE_STATUS_EXCLUDED = 1 << 2;
  /**
   * 9 | 2 gives 11, so a status such as 13 (selected plus excluded) fails Decoder's range check.
   */
  public static final int MAX_PAGE_STATUS = PAGE_STATUS_SELECTED | PAGE_STATUS_PROBLEM;

  public static final String PAGE_STATUS_NOT_AVAILABLE_LIT = "not available";
  public static final String PAGE_STATUS_AVAILABLE_LIT = "available";
  public static final String PAGE_STATUS_PROBLEM_LIT = "problem";
  public static final String PAGE_STATUS_SELECTED_LIT = "active";
  public static final String PAGE_STATUS_EXCLUDED_LIT = "excluded";

  public static final String PAGE_STATUS_NOT_AVAILABLE_CSS = "disabled";
  public static final String PAGE_STATUS_AVAILABLE_CSS = "available";
  public static final String PAGE_STATUS_PROBLEM_CSS = "problem";
  public static final String PAGE_STATUS_SELECTED_CSS = "active";

  public static final String XML_NAME_STRING = "name";
  public static final String XML_PAGE_STRING = "page";
  public static final String XML_STATUS_STRING = "status";
  public static final String XML_DISPLAYNAME_STRING = "displayName";
  public static final String XML_VISIBLE_STRING = "visible";
  public static final String XML_PREVIOUS_STATUS_STRING = "previousStatus";

  public static final String XML_PARENT_ID_STRING = "parentId";
  public static final String XML_PAGE_VISITED_STRING = "visited";
  /**
   * Visited states form their own scale, separate from the status bits, with -1 meaning unknown.
   */
  public static final int PAGE_NOT_VISISTED = 0;
  public static final int PAGE_VISISTED_STATE_UNKNOWN = -1;
  public static final int PAGE_VISISTED = 1;

  /**
   * Kept upper case because Decoder.normalizeMenuDisplayToVisibility upper-cases its input before
   * comparing it with these four.
   */
  public static final String VISIBLE_ALWAYS = "ALWAYS";
  public static final String VISIBLE_EVEN_WHEN_EXCLUDED = "EVEN_WHEN_EXCLUDED";
  public static final String VISIBLE_NEVER_SHOW = "NEVER";
  public static final String VISIBLE_CONDITIONAL = "CONDITIONAL";
}
