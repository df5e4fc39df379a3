/*
 * Holds one immutable menu entry whose int status is read as the page status bit field; the
 * predicates each test a single bit, except isSelected, which needs the exact selected value, and
 * toString renders both status values through Decoder's literal decoding.
 */
package com.quatator.menu;

/**
 * An immutable menu entry.
 */
public final class MenuEntry {

  private final int status;
  private final int pageVisitedStatus;
  private final String name;
  private final String displayName;
  private final String url;
  private final String parentId;
  private final boolean slowLoader;

  /**
   * Package-private, so entries can be created only inside the menu package, alongside
   * Menu.addEntry.
   */
  MenuEntry( String name, String displayName, String parentId, int status, int pageVisitedStatus, String url,
      boolean slowLoader ) {
    super();
    this.name = name;
    this.displayName = displayName;
    this.parentId = parentId;
    this.status = status;
    this.pageVisitedStatus = pageVisitedStatus;
    this.url = url;
    this.slowLoader = slowLoader;
  }

  public int getStatus() {
    return status;
  }

  public String getName() {
    return name;
  }

  /**
   * Tests bit 0 only, so a selected status of 9 also counts as available while 8 does not.
   */
  public boolean isAvailable() {
    return ( status & IMenuConstants.PAGE_STATUS_AVAILABLE ) > 0;
  }

  public boolean isProblematic() {
    return ( status & IMenuConstants.PAGE_STATUS_PROBLEM ) > 0;
  }

  /**
   * Exact match: 11 (selected plus problem) returns false here although isAvailable and
   * isProblematic both return true.
   */
  public boolean isSelected() {
    return status == IMenuConstants.PAGE_STATUS_SELECTED;
  }

  public String getDisplayName() {
    return this.displayName;
  }

  public String getUrl() {
    return this.url;
  }

  public String getParentId() {
    return this.parentId;
  }

  @Override
  public String toString() {
    final StringBuffer asString = new StringBuffer( "menu entry: " );
    asString.append( "display name: '" + getDisplayName() + "', " );
    asString.append( "status: '" + Decoder.decodeStatusForLiteral( getStatus() ) + "', " );
    // The visited value goes through the same status decoder, so 1 renders as available and 0 as
    // not available.
    asString.append( "visited: '" + Decoder.decodeStatusForLiteral( getPageVisitedStatus() ) + "', " );
    asString.append( "parent id: '" + getParentId() + "', " );
    asString.append( "name: '" + getName() + "', " );
    asString.append( "slow loader: '" + isSlowLoader() + "', " );
    asString.append( "url: '" + getUrl() + "'" );
    return asString.toString();
  }

  public boolean isSlowLoader() {
    return slowLoader;
  }

  public int getPageVisitedStatus() {
    return pageVisitedStatus;
  }

}
