/*
 * Row element that overrides the action cell step with an empty body, so display rows never get
 * action cells and every argument passed to that step is ignored.
 */
package com.quatator.pagebuilder;

import com.quatator.html.elements.ActionElement;
import com.quatator.html.elements.ColumnElement;
import com.quatator.html.elements.RowElement;

import java.util.List;

public class DisplayRowElement extends RowElement {

  public DisplayRowElement( final String templateName ) {
    super( templateName );
  }

  /**
   * Display rows have no action cells.
   */
  @Override
  protected void setActionCells( int workItemId, final Page page, final String unqualifiedSourceName,
      final String path, final List<String> theData, List<ActionElement> actionElements,
      final List<ColumnElement> columns ) {
  }
}
