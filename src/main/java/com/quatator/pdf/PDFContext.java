package com.quatator.pdf;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.html.elements.BaseElement;
import com.quatator.pagebuilder.Page;
import com.quatator.pdf.resource.FormField;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.trandef.Transaction;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.ControlData;
import com.quatator.workitem.model.IWorkItem;

/**
 * Basically a value object for the following data which is used by the pdf process flow:
 * <ul>
 * <li>transaction,</li>
 * <li>acord data, </li>
 * <li>security profile,</li>
 * <li>work item associated with transaction and</li>
 * <li>data manager</li>
 * </ul>
 * 
 */
public class PDFContext {

   /** The transaction. */
   private Transaction transaction;
   
   /** The acord data. */
   private APDataCollection acordData;
   
   /** The security profile. */
   private ISecurityProfile securityProfile;
   
   /** The work item. */
   private IWorkItem workItem;
   
   /** The data manager. */
   private DataManager dataManager;

   /** The data processor. */
   private BaseDataProcessor dataProcessor;
  
   /** The pages of the current transaction. */
   private Page[] currentPages;
   
   /**
    * Gets the transaction.
    *
    * @return the transaction
    */
   public Transaction getTransaction() {
      return transaction;
   }

   /**
    * Sets the transaction.
    *
    * @param transaction the new transaction
    */
   public void setTransaction(Transaction transaction) {
      this.transaction = transaction;
      // The pages are cached when the transaction is set. findBaseElement depends on this cache,
      // so setTransaction must be called before findBaseElement.
      currentPages = this.transaction.getAllPages();
   }

   /**
    * Gets the acord data.
    *
    * @return the acord data
    */
   public APDataCollection getAcordData() {
      return acordData;
   }

   /**
    * Sets the acord data.
    *
    * @param acordData the new acord data
    */
   public void setAcordData(APDataCollection acordData) {
      this.acordData = acordData;
   }

   /**
    * Gets the security profile.
    *
    * @return the security profile
    */
   public ISecurityProfile getSecurityProfile() {
      return securityProfile;
   }

   /**
    * Sets the security profile.
    *
    * @param securityProfile the new security profile
    */
   public void setSecurityProfile(ISecurityProfile securityProfile) {
      this.securityProfile = securityProfile;
   }

   /**
    * Gets the work item.
    *
    * @return the work item
    */
   public IWorkItem getWorkItem() {
      return workItem;
   }

   /**
    * Sets the work item.
    *
    * @param workItem the new work item
    */
   public void setWorkItem(IWorkItem workItem) {
      this.workItem = workItem;
   }

   /**
    * Gets the data manager.
    *
    * @return the data manager
    */
   public DataManager getDataManager() {
      return dataManager;
   }

   /**
    * Sets the data manager.
    *
    * @param dataManager the new data manager
    */
   public void setDataManager(DataManager dataManager) {
      this.dataManager = dataManager;
   }

   /**
    * Gets the data processor.
    *
    * @return the data processor
    */
   public BaseDataProcessor getDataProcessor() {
      return dataProcessor;
   }

   /**
    * Sets the data processor.
    *
    * @param dataProcessor the new data processor
    */
   public void setDataProcessor(BaseDataProcessor dataProcessor) {
      this.dataProcessor = dataProcessor;
   }

   /**
    * Find base element.
    *
    * @param uniqueId the unique id
    * @return the base element
    */
   public BaseElement findBaseElement(String uniqueId){
      
      // A null or empty id returns null without searching the pages.
      if(StringUtilities.isEmpty(uniqueId)){
         return null;
      }
      
      // Pages are searched in the order getAllPages returned them, and the first page holding the
      // id wins.
      for(Page page : currentPages){
         BaseElement currentField = page.getBaseElement(uniqueId);
         if(currentField != null){
            // Each lookup attaches fresh control data to the element it found. That data carries
            // the current transaction and the data manager under the key DATAMANAGER, replacing
            // whatever the element held before.
            ControlData controlData = new ControlData();
            controlData.setTransaction(transaction);
            controlData.put("DATAMANAGER", dataManager); //$NON-NLS-1$
            currentField.setControlData(controlData);
            return currentField;
         }
      }
      return null;
   }   
   
   /**
    * Gets the xpath from the form field TDF element.  If the xpath is empty on the field,
    * then it attempts to find the TDF element in the transaction so that it can read the 
    * xpath from there.
    *
    * @param field the field
    * @return the xpath
    */
   public String getXpath(FormField field){

      String xPath = field.getXpath();

      // An xpath set on the form field takes precedence. Only when it is empty is the TDF element
      // looked up, and its id is used as the xpath. If no element is found, the empty value is
      // returned unchanged.
      if (StringUtilities.isEmpty(xPath)) {
         BaseElement fieldElement = findBaseElement(field.getTdfId(transaction.getId()));
         if(fieldElement != null){
            xPath = fieldElement.getId();
         }
      }

      return xPath;
   }   
}
