package com.quatator.trandef.validation;

import com.quatator.data.corrections.BaseCorrector;
import com.quatator.factory.GenericFactory;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.shared.APException;
import com.quatator.utils.ArrayHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Derives field-level facts from a report, seeing only the results its current filter lets
 * through.
 */
public class TransactionValidationReportEvaluator {
  
  /**
   * The transaction validation report to be evaluated.
   */
  protected TransactionValidationReport transactionValidationReport;
  
  /**
   * Static factory to get an instance of a TransactionValidationReportEvaluator
   *
   * @param transactionValidationReport - the instance of the transaction validation report to be evaluated.
   * @return a new evaluator of the configured class, bound to the given report.
   */
  public static TransactionValidationReportEvaluator create(final TransactionValidationReport transactionValidationReport) throws APException {
    final TransactionValidationReportEvaluator evaluator = (TransactionValidationReportEvaluator) GenericFactory.create("tvr_evaluator_class_name", TransactionValidationReportEvaluator.class.getName());
    // The setter is private, so a report is bound only through create.
    evaluator.setTransactionValidationReport(transactionValidationReport);
    return evaluator;
  }

  /**
   * @param transactionValidationReport the transactionValidationReport to set
   */
  private void setTransactionValidationReport(final TransactionValidationReport transactionValidationReport) {
    this.transactionValidationReport = transactionValidationReport;
  }
  
  /**
   * @return the transactionValidationReport
   */
  public TransactionValidationReport getTransactionValidationReport() {
    return transactionValidationReport;
  }
  
  /**
   * Determine the base field definitions in error, might include/be related to stuff off screen.
   */
  public BaseElement[] getFieldDefinitionsInError() {
    // A set, because several results may point at one field element. The resulting order is not
    // preserved.
    final Set<BaseElement> fieldsInError = new HashSet<BaseElement>();
    final ValidationResults[] tranResults = transactionValidationReport.getResults();
    for (int ix = 0; ix < tranResults.length; ix++) {
      final ValidationResult[] validationResults = tranResults[ix].getResults();
      for (int ij = 0; ij < validationResults.length; ij++) {
        final ValidationResult validationResult = validationResults[ij];
        if (validationResult.appliesToFieldElement()) {
          final BaseElement errorElement = validationResult.getRelatedFieldElement();
          if (errorElement != null) {
            fieldsInError.add(errorElement);
          }
        }
      }
    }
    
    return ArrayHelper.copyToArray(fieldsInError, BaseElement.class);    
  }
  
  /**
   * Counts the field definitions in error having a "useSubstitute" correction
   * element whose source is the prototype document (source 2).
   * 
   * @return the number of field definitions in error where the prototype document is related.
   */
  public int numberFieldsInErrorWherePrototypeDocumentRelated() {
    final BaseElement[] fieldsInError = getFieldDefinitionsInError();
    int errorFieldsWherePrototypeDocumentRelated = 0;
    for (int ix = 0; ix < fieldsInError.length; ix++) {
      final BaseElement errorField = fieldsInError[ix];      
      final CorrectionElement[] correctionElements = errorField.getCorrectionElements();
      for (int ij = 0; ij < correctionElements.length; ij++) {        
        final CorrectionElement correctionElement = correctionElements[ij];
        // getType must not return null here, since equals is called on it.
        final String type = correctionElement.getType();
        if (type.equals("useSubstitute") &&
            (BaseCorrector.determineSource(correctionElement) == 2)) {
          errorFieldsWherePrototypeDocumentRelated++;
          // Each field is counted at most once, even if several of its corrections match.
          break;
        }
      }
    }
    return errorFieldsWherePrototypeDocumentRelated;
  }
}
