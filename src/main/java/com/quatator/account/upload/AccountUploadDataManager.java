package com.quatator.account.upload;

import com.quatator.agencyconnect.ImportDataBundle;
import com.quatator.data.DataManager;
import com.quatator.data.TransactionDataReader;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.domXML.APDataCollection;
import com.quatator.pagebuilder.Page;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.upload.UploadDataManager;
import com.quatator.utils.AppProperties;

import java.util.List;

/**
 *	Account specific upload data manager to merge data from a variety of sources.
 */
public class AccountUploadDataManager extends UploadDataManager {
    
    private static final String NAME_INSURED = "MiscParty[0].MiscPartyInfo.MiscPartyRoleCd";   
  private static final  String ACCOUT_UPLOAD_FILL_PAGES = "account.upload.fill_pages";
    
    /**
     * @param dataManager a DataManager instance configured to fill the output 
     * document with data populated on the configuration pages
     * @param input the data document to be used as input
     * @param dataBundle the data bundle used to create the input document 
     * @throws APException 
     */
    public AccountUploadDataManager(DataManager dataManager,  
            APDataCollection input, ImportDataBundle dataBundle) throws APException {
        super(dataManager, input, null, dataBundle);
    }

    /**
     * Execute the data transfers selectively, only for pages
     * that are configured to fill.
     */
    @Override
    protected void executeDataTransfer(APDataCollection output, Transaction transaction,
            boolean retainIdAttributes) throws APException {
        
        Page pages[] = transaction.getAllPages();
        // Only pages whose ids are listed in account.upload.fill_pages are filled. When the
        // property is not set, the default list holds just the accountInformation page.
        List<String> filledPages =
            AppProperties.getAppProperties().getPropertyAsTokens(
                  ACCOUT_UPLOAD_FILL_PAGES,"accountInformation", false);
        TransactionDataReader tdr  = TransactionDataReader.create(
                transaction.getId(), dataManager, input, 3);

        for ( int pageIx = 0; pageIx < pages.length; pageIx++) {
            Page page = pages[pageIx];
            // Pages not listed are skipped. A listed page whose reader returns null adds nothing
            // to the output.
            if ( filledPages.contains(page.getId() ) ) {
                PageDataContainer pageDataContainer = tdr.read(page);
                if (pageDataContainer != null) {
                  update(output,pageDataContainer);
                }
            }
        }
        
    }
    
    
    /**
     * Post data transfer immplementation.
     */
    @Override
    protected void executePostDataTransfer(final APDataCollection output,
            final Transaction transaction, final boolean retainIdAttributes)
            throws APException {
        // The parent's post-transfer runs first, so the named insured check below sees its result.
        super.executePostDataTransfer(output, transaction, retainIdAttributes);
        // Makes sure some party carries the NamedInsured role. If none does, a new role code is
        // written after the role codes already under MiscParty[0], at an index equal to their
        // count. For example, two existing codes put the new one at index 2.
        if ( !output.exists("MiscParty.MiscPartyInfo[MiscPartyRoleCd='NamedInsured']") ) {
            int index = output.getCount(NAME_INSURED);    
            output.setFieldValue(NAME_INSURED + "[" + index + "]", "NamedInsured");
        }
    }


}
