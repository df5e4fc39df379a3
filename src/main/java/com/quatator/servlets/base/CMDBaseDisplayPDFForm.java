package com.quatator.servlets.base;

import com.quatator.pdf.PDFBuilder;
import com.quatator.pdf.PDFContext;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;

/**
 * Sends a generated PDF straight to the response instead of forwarding to a page. The display
 * steps it inherits still stage and read the data first.
 */
public class CMDBaseDisplayPDFForm extends CMDBaseDisplayPDF {
 
  /** 
   * This class doesn't do anything post execution of custom read data access, see executeCustomReadDataAccess
   * for details
   * 
   * 
   * {@inheritDoc} 
   */
  @Override
  public void forwardNextPage() throws ServletException, IOException {
    // Intentionally do nothing because this page won't be shown to the user
  }
  /** 
   * This method writes the PDF document out directly to the response stream instead of 
   * creating a bucket
   * 
   * {@inheritDoc} 
   */
  @Override
  protected void executeCustomReadDataAccess() throws APException {
    PDFBuilder pdfBuilder = new PDFBuilder();
    try
    {
      // TRANSACTION_NAME in the control data selects the transaction definition handed to the PDF
      // builder.
      String tranName = controlData.getStringValue("TRANSACTION_NAME");
      Transaction transaction = TransactionDefinitionManager.getTransaction(tranName);
  
      PDFContext context = new PDFContext();
      context.setAcordData(dataManager.getAPDataCollection());
      context.setTransaction(transaction);
      context.setSecurityProfile(this.getSecurityProfile());
      context.setWorkItem(this.controlData.getWorkItem());
      context.setDataManager(dataManager);
      
      String packageName = getRequestHelper().getParameterValueFromRequest("PACKAGE");
      
      // Without a PACKAGE request parameter the plain build runs; with one, only the named package
      // is built.
      if(StringUtilities.isEmpty(packageName))
      {
        pdfBuilder.build(context);
      }
      else
      {
        pdfBuilder.buildByPackage(context, packageName);
      }
      
      if (pdfBuilder.getFormDocument() != null)
      {
        // The content type is set before the output stream is taken and written, so the response
        // goes out as application/pdf.
        response.setContentType("application/pdf");

        OutputStream os = response.getOutputStream();

        pdfBuilder.write(os);
      }
      else
      {
        // No form document means nothing can be sent. The caller receives an APException instead
        // of an empty response.
        throw new APException("PDF is not available.");
      }
  }
    catch (IOException e)
    {
      // Stream errors are wrapped so callers only have to handle APException.
      throw new APException(e);
    }
    finally
    {
      pdfBuilder.close();
    }
  } // end executeCustomReadDataAccess
 

  
}
