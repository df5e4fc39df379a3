package com.quatator.pdf;

import com.quatator.factory.GenericFactory;
import com.quatator.pdf.resource.Form;
import com.quatator.pdf.resource.FormCriteria;
import com.quatator.pdf.resource.FormGroup;
import com.quatator.pdf.resource.PDFDefinitionResourceProvider;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.utils.FileStreamHelper;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/**
 * The Class PDFBuilder is the main class used to create PDFs.
 * It looks up the PDF metadata, uses the DataProcessor to fetch the data map from the Transaction,
 * FormDataMap is formed, then this map is written to the form using the FormProcessor.
 * 
 */
public class PDFBuilder {
   /**
    * Configuration key naming the IFormProcessor class; when it is not set,
    * DEFAULT_PDF_FORM_PROCESSOR is created instead.
    */
   private static String PDF_FORM_PROCESSOR = "app.pdf_form_processor"; //$NON-NLS-1$
   private static String DEFAULT_PDF_FORM_PROCESSOR = "com.quatator.pdf.FDFFormProcessor"; //$NON-NLS-1$
   
   /** The result pdf document to which all PDFs are appended, if multiple are created. */
   private PDDocument resultPDFDocument;
   
   /** The form processor used to populate form data. */
   private IFormProcessor formProcessor;

   /**
    * Builds the PDF.
    *
    * @param context the context
    * @throws APException the AP exception
    */
   public void build(PDFContext context) throws APException{
      
      // A new form processor is created on every build, so overflow documents collected by an
      // earlier build are not carried into this one.
      formProcessor = (IFormProcessor)GenericFactory.create(PDF_FORM_PROCESSOR, DEFAULT_PDF_FORM_PROCESSOR);

      PDFDefinitionResourceProvider transformResourceProvider = (PDFDefinitionResourceProvider)ResourceProvider.getResourceProvider(ResourceType.PDF_DEFINITION);
      if (transformResourceProvider == null) {
         throw new APException("No PDFDefinitionResourceProvider!"); //$NON-NLS-1$
      }

      // Get all for the specified lob
      List<Form> formArtifacts = transformResourceProvider.getFormArtifacts(context.getTransaction().getLob());
      List<PDDocument> documents = new ArrayList<PDDocument>();

      for (Form formArtifact : formArtifacts) {
         PDDocument doc = buildPDF(formArtifact, context, documents);

         if (doc != null) {
            // The first valid form becomes the root document and every later one is queued to be
            // merged into it. This field is not reset here; only close() clears it, so a second
            // build without close() keeps the earlier root.
            if (resultPDFDocument == null) {
               resultPDFDocument = doc;
            }
            else {
               documents.add(doc);
            }
            // Overflow documents are queued right after the form that produced them. They are then
            // cleared so the next form does not queue them again.
            documents.addAll(formProcessor.getOverflowDocuments());
            formProcessor.getOverflowDocuments().clear();
         }
      }
      
      // When no form was valid the root is still null and the queue is empty, since overflow is
      // only collected for built documents.
      formProcessor.merge(resultPDFDocument, documents);
      // This runs after the merge so that fields brought in by appended documents are made read
      // only too.
      makeFormReadOnly();
   }
   
   /**
    * Gets the available PDF's for that transaction.
    *
    * @param context the context
    * @return the available pd fs
    * @throws APException the AP exception
    */
   public List<String> getAvailablePDFs(PDFContext context) throws APException{
      
      List<String> candidates = new ArrayList<>();
      PDFDefinitionResourceProvider transformResourceProvider = (PDFDefinitionResourceProvider)ResourceProvider.getResourceProvider(ResourceType.PDF_DEFINITION);

      // Get all for the specified lob
      List<Form> formArtifacts = transformResourceProvider.getFormArtifacts(context.getTransaction().getLob());
      
      for (Form formArtifact : formArtifacts) {
         // Each check creates a new validator instance, so validation is repeated for every call.
         if(isFormValid(formArtifact, context)){
            candidates.add(formArtifact.getFormName());
         }
      }
      
      return candidates;
   } 
   
   /**
    * Gets the form groups.
    *
    * @param context the context
    * @return the form groups
    * @throws APException the AP exception
    */
   public List<FormGroup> getFormGroups(PDFContext context) throws APException{
      
      List<FormGroup> candidates = new ArrayList<>();
      PDFDefinitionResourceProvider transformResourceProvider = (PDFDefinitionResourceProvider)ResourceProvider.getResourceProvider(ResourceType.PDF_DEFINITION);
      List<FormGroup> formGroups = transformResourceProvider.getFormGroups(context.getTransaction().getLob());
      
      for (FormGroup formGroup : formGroups) {
         if(isFormPackageValid(formGroup, context)){
            candidates.add(formGroup);
         }
      }
      
      return candidates;
   }
   
   /**
    * Checks if is form package valid.
    *
    * @param formGroup the form group
    * @param pdfContext the pdf context
    * @return true, if is form package valid
    * @throws APException the AP exception
    */
   private boolean isFormPackageValid(FormGroup formGroup, PDFContext pdfContext) throws APException{
    
    // A group counts as valid if at least one of its forms is valid; a group with no forms is
    // never valid.
    for(Form form : formGroup.getForms()){
        if(isFormValid(form, pdfContext)){
            return true;
        }
    }
    return false;
   }
   
   /**
    * Checks if is form valid.
    *
    * @param formArtifact the form artifact
    * @param pdfContext the pdf context
    * @return true, if is form valid
    * @throws APException the AP exception
    */
   private boolean isFormValid(Form formArtifact, PDFContext pdfContext) throws APException{
      
      FormCriteria criteria = formArtifact.getFormCriteria();
      
      // A form without criteria is always valid.
      if(criteria == null){
         return true;
      }
      
      String javaClass = criteria.getJavaClass();
      
      // When no validator class is configured, FormValidator is used.
      if(StringUtilities.isEmpty(javaClass)){
         javaClass = "com.quatator.pdf.FormValidator"; //$NON-NLS-1$
      }
      
      IFormValidator validator = (IFormValidator)GenericFactory.create(javaClass);
      
      return validator.validate(formArtifact, pdfContext);
   }
   
   /**
    * Builds the pdf by resource id.
    *
    * @param context the context
    * @param formResourceIds the form resource ids
    * @throws APException the AP exception
    */
   public void buildByResourceID(PDFContext context, List<String> formResourceIds) throws APException{

      formProcessor = (IFormProcessor)GenericFactory.create(PDF_FORM_PROCESSOR, DEFAULT_PDF_FORM_PROCESSOR);

      PDFDefinitionResourceProvider transformResourceProvider = (PDFDefinitionResourceProvider)ResourceProvider.getResourceProvider(ResourceType.PDF_DEFINITION);
      List<PDDocument> documents = new ArrayList<PDDocument>();
      
      for (String formResourceId : formResourceIds) {
         Form formArtifact = transformResourceProvider.getFormArtifact(context.getTransaction().getLob(), formResourceId);
         // Ids that do not resolve to a form for this lob are skipped without error.
         if (formArtifact != null) {
            PDDocument doc = buildPDF(formArtifact, context, documents);
            storeDocument(doc, documents);

            // The isEmpty check only skips a no-op; the result matches the unconditional add and
            // clear in build().
            if(!formProcessor.getOverflowDocuments().isEmpty()){
               documents.addAll(formProcessor.getOverflowDocuments());
               formProcessor.getOverflowDocuments().clear();
            }
         }
      }
      
      formProcessor.merge(resultPDFDocument, documents);
      makeFormReadOnly();
   }
      
   /**
    * Builds the pdf by package.
    *
    * @param context the context
    * @param packageName the package name
    * @throws APException the AP exception
    */
   public void buildByPackage(PDFContext context, String packageName) throws APException{

      formProcessor = (IFormProcessor)GenericFactory.create(PDF_FORM_PROCESSOR, DEFAULT_PDF_FORM_PROCESSOR);

      PDFDefinitionResourceProvider transformResourceProvider = (PDFDefinitionResourceProvider)ResourceProvider.getResourceProvider(ResourceType.PDF_DEFINITION);
      List<FormGroup> resourcePackages = transformResourceProvider.getFormGroups(context.getTransaction().getLob());
      List<PDDocument> documents = new ArrayList<PDDocument>();
      
      for (FormGroup resourcePackage : resourcePackages) {
         // The name match is exact and case sensitive, and a null packageName matches nothing. If
         // several groups share the name, the forms of all of them are built in list order.
         if (resourcePackage.getName().equals(packageName)) {
            for (Form form : resourcePackage.getForms()) {
               PDDocument doc = buildPDF(form, context, documents);
               storeDocument(doc, documents);
               documents.addAll(formProcessor.getOverflowDocuments());
               formProcessor.getOverflowDocuments().clear();
            }
         }
      }
      
      formProcessor.merge(resultPDFDocument, documents);
      makeFormReadOnly();
   }
   
   /**
    * Store document.
    *
    * @param document stores the PDDocument to the document list or sets this document,
    * thus becoming the root document, if no root document exists
    */
   private void storeDocument(PDDocument document, List<PDDocument> documents){
      
      if (document != null) {
         if (resultPDFDocument == null) {
            resultPDFDocument = document;
         }
         else {
            documents.add(document);
         }
      }
   }

   /**
    * Builds the PDF; when that fails, the documents queued so far are closed.
    *
    * @param formArtifact the form artifact
    * @param context the context
    * @param queued the documents queued to be merged
    * @return the built document, or null if the form is not valid
    * @throws APException the AP exception
    */
   private PDDocument buildPDF(Form formArtifact, PDFContext context, List<PDDocument> queued) throws APException{
      try {
         return buildPDF(formArtifact, context);
      }
      catch (APException | RuntimeException e) {
         for (PDDocument document : queued) {
            FileStreamHelper.safeClose(document);
         }
         throw e;
      }
   }

   /**
    * Builds the PDF.
    *
    * @param formArtifact the form artifact
    * @param context the context
    * @return the built document, or null if the form is not valid
    * @throws APException the AP exception
    */
   private PDDocument buildPDF(Form formArtifact, PDFContext context) throws APException{
      
      
      // Invalid forms return before the timer starts, so skipped forms are not measured.
      if (!isFormValid(formArtifact, context)){
         return null;
      }
      
      
      PerfObject mainPerfObject = PerfObjectCollector.startNew("PDFBuilder.buildPDF"); //$NON-NLS-1$

      try {

         String className = formArtifact.getClassName();

         if (StringUtilities.isEmpty(className)){
            className = "com.quatator.pdf.DataProcessor"; //$NON-NLS-1$
         }

         // The processor class is created with (context, formArtifact) as constructor arguments;
         // DataProcessor is the default when the form names no class.
         BaseDataProcessor processor = (BaseDataProcessor)GenericFactory.create(className, new Object[]{context, formArtifact});              
         FormDataMap formData = processor.process();
         
         PDDocument pdfDocument = formProcessor.build(context, formArtifact, formData);
         // Post processing receives the same document and data map that build used.
         boolean processed = false;
         try {
            formProcessor.postBuildProcess(pdfDocument, context, formArtifact, formData);
            processed = true;
         }
         finally {
            if (!processed && pdfDocument != null) {
               FileStreamHelper.safeClose(pdfDocument);
            }
         }
         
         return pdfDocument;
         
      }
      finally {
         // The timer is stopped even when data processing or the build throws.
         mainPerfObject.stop();
      }
      
   }

   
   /**
    * Gets the form document.
    *
    * @return the form document
    */
   public PDDocument getFormDocument(){
      return resultPDFDocument;
   }
   
   /**
    * Close.
    *
    * @throws APException the AP exception
    */
   public void close() throws APException{
      if(resultPDFDocument != null){
         try {
            resultPDFDocument.close();
            // The field is only cleared when close succeeds; after an IOException it still refers
            // to the document.
            resultPDFDocument = null;
         }
         catch (IOException e) {
            throw new APException(e);
         }
      }
   }
      
   /**
    * Write.
    *
    * @param out the out
    * @throws APException the AP exception
    */
   public void write(OutputStream out) throws APException{
      if(resultPDFDocument != null){
         try {
            resultPDFDocument.save(out);
         }
         catch (COSVisitorException | IOException e) {
            throw new APException(e);
         }
         // Writing also closes the document, so a second write does nothing and getFormDocument
         // returns null afterwards. If save throws, the document is left open.
         close();
      }
   }

   /**
    * Make all fields of the form read only.
    *
    * @throws APException the AP exception
    */
   private void makeFormReadOnly() throws APException {
      if(resultPDFDocument != null){
         try {
            List<PDField> fields = resultPDFDocument.getDocumentCatalog().getAcroForm().getFields();
            for (PDField field : fields) {
               field.setReadonly(true);
            }
         }
         catch (IOException e) {
            throw new APException(e);
         }
      }
   }

}
