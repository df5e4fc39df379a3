package com.quatator.data;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.Index;
import com.quatator.domXML.refintegrity.BasicReferentialIntegrityManager;
import com.quatator.pagebuilder.IndexPageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.shared.APException;

import java.util.List;

import org.jdom2.Document;

/**
 * Referential integrity manager that also maintains the dependent indices of the current page.
 */

public class ComprehensiveReferentialIntegrityManager extends BasicReferentialIntegrityManager {

  /**
   * Maintain the dependent indices.
   * @param dataCollection the data collection
   * @exception APException 
   */
  @Override
  protected void maintainDependentIndices(final APDataCollection dataCollection) throws APException {
     
    // Nothing happens unless the access type is 2 and the collection is dirty.
    int dataAccessType = getVariables().getDataAccessType();

    if (dataAccessType == 2 && dataCollection.isDirty()) { 
      DataManager dataManager = (DataManager) getVariables().getDataManager();
      IndexManager indexManager = dataManager.getIndexManager();
      // Taken once, before any derive, so the finally block can put the index manager back after
      // each element. Without it, id arrays set for one element would carry into the next element
      // and out to the caller.
      IndexManager save = (IndexManager) indexManager.clone();

      // Dependent indices are only recomputed when the last index entry carries index state.
      Index currentIndex = indexManager.getLastEntry();
      if(Index.hasIndexState(currentIndex)){
        Page currentPage = dataManager.getPage();
        if(currentPage != null){
          List<IndexPageElement> indexPageElements = currentPage.getDependentIndexPageElements();
          for(IndexPageElement indexPageElement : indexPageElements){
            // Snapshots the previous-view document and the view type before switching views, so
            // the finally block can restore both.
            Document savedPreviousDocument = dataCollection.getDocument(APDataCollection.VIEW_PREVIOUS).clone();
            int saveView = dataCollection.changeViewType(APDataCollection.VIEW_PREVIOUS);
            try{

              // First derives this element's index against the previous view. A result without
              // index state means the element is left alone.
              Index existingIndex = indexManager.derive(indexPageElement, dataAccessType, Index.NULL);
              if(Index.hasIndexState(existingIndex)){
                String indexElementPath = new ElementPathExpression(indexPageElement.getIndex()).getExpressionWithOnlyElementHierarchy();
                // Switches back to the view that was active on entry. Then it seeds the element's
                // path with the id array found in the previous view and derives again against that
                // view.
                dataCollection.changeViewType(saveView);
                dataCollection.setDocument(savedPreviousDocument, 1, false);
                indexManager.setCurrentIdArray(indexElementPath, existingIndex.getIdArray());           
                indexManager.derive(indexPageElement, dataAccessType);
              }
            }
            finally {
              // Runs even if derive throws. It writes the snapshot back, resets the view and
              // restores the index manager, so each element starts from the same state.
              dataCollection.setDocument(savedPreviousDocument, 1, false);
              dataCollection.changeViewType(saveView); 
              indexManager.reset(save);
            }
          }
        }
      }
    }
  }

}
