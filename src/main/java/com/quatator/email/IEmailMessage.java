package com.quatator.email;

import com.quatator.trandef.Transaction;
import com.quatator.workitem.model.IWorkItem;

/**
 * An interface to implement when providing the ability for an
 * email sub system retrieve the workitem subject and display html
 * template. 
 * 
 *
 */
public interface IEmailMessage {

  /**
   * Returns an printable HTML string for the email provider 
   * @return String
   */
  public String printHTML();
  
  /**
   * Set the workitem associated with the email
   * @param workItem
   */
  public void setWorkItem(IWorkItem workItem);
  
  /**
   * Set the transaction associated with the email
   * @param transaction Transaction
   */
  public void setTransaction(Transaction transaction);
  
  /**
   * Returns the subject line for the email message
   * @return String
   */
  public String getSubjectLine();

}
