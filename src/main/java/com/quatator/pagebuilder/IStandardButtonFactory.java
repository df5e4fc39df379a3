package com.quatator.pagebuilder;

import com.quatator.trandef.Transaction;

/**
 * Factory used to create standard buttons that may or may not adjust based on page and transaction
 * context.
 *
 *
 */
public interface IStandardButtonFactory {

  /**
   * Create standard buttons
   *
   * @param transaction transaction
   * @param page page
   * @return button page element
   */
  public ButtonPageElement createStandardButtons( final Transaction transaction, final Page page );
}
