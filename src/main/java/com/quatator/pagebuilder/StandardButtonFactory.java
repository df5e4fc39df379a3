package com.quatator.pagebuilder;

import com.quatator.bootservice.IBootServiceIntf;
import com.quatator.factory.GenericFactory;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.utils.NameValuePair;

/**
 * Also a boot service. init always reports success, and flagAsInitialized ignores its flag.
 */
public class StandardButtonFactory implements IStandardButtonFactory, IBootServiceIntf {

    /** Standard button factory */
    private static final IStandardButtonFactory STANDARD_BUTTON_FACTORY = createButtonFactory();

    /** Name of the bean entry for the standard button factory class name */
    private static final String STANDARD_BUTTON_FACTORY_CLASS_NAME = "standard_button_factory_class_name";

    /** Static Mapping table of transaction type to button group html tag */
    private static final NameValuePair[] TRANSACTION_TYPE_TO_HTML_BUTTONS_TAG = {
        new NameValuePair("NEW_BUSINESS","STANDARD_BUTTONS"),
        new NameValuePair("QUICK_QUOTE","QUICK_QUOTE_BUTTONS"),
        new NameValuePair("ENDORSEMENT","ENDORSEMENT_ACTIONS"),
        new NameValuePair("RENEWAL","RENEWAL_ACTIONS"),
        new NameValuePair("REISSUE","REISSUE_ACTIONS"),
        new NameValuePair("ACCOUNT","ACCOUNT_ACTIONS")
    };

    /**
     * Uses the definition files to determine if there is a custom IStandardButtonFactory implementation to use.
     * @return custom IStandardButtonFactory implementation or default StandardButtonFactory if custom
     *          implementation is not defined.
     */
    private static IStandardButtonFactory createButtonFactory() {
        try {
            // Runs during static initialization, before the name constant's declaration. This
            // works only because that name is a compile-time constant; a non-constant value would
            // still be null here.
            return (IStandardButtonFactory) GenericFactory.create(STANDARD_BUTTON_FACTORY_CLASS_NAME,
                    StandardButtonFactory.class.getName());
        } catch (APException apException) {
            // Thrown from a static initializer, this fails class initialization, and the class is
            // unusable afterwards.
            throw new IllegalArgumentException(apException);
        }
    }

    /**
     * @return the standard button factory.
     */
    public static IStandardButtonFactory getStandardButtonFactory() {
        return STANDARD_BUTTON_FACTORY;
    }

    /**
     * Creates the standard set of buttons for given transaction page.
     *
     * @param transaction the current Transaction
     * @param page the page for which this Standard button collection exists.
     *
     * @return the button section page element
     */
    @Override
    public ButtonPageElement createStandardButtons(Transaction transaction, Page page) {
        String tranType = transaction.getType();
        // Used when the transaction type is not in the table. The _WITH_DEFAULTS suffix is applied
        // only to mapped types, e.g. ENDORSEMENT with defaults gives
        // ENDORSEMENT_ACTIONS_WITH_DEFAULTS.
        String buttonSetElementTemplateName = "STANDARD_BUTTONS";
        for (int ix = 0; ix < TRANSACTION_TYPE_TO_HTML_BUTTONS_TAG.length; ix++) {
            String evalTranType = (String) TRANSACTION_TYPE_TO_HTML_BUTTONS_TAG[ix].getName();
            // A null transaction type matches nothing and keeps STANDARD_BUTTONS.
            if (evalTranType.equals(tranType)) {
                buttonSetElementTemplateName = (String) TRANSACTION_TYPE_TO_HTML_BUTTONS_TAG[ix].getValue();
                if (transaction.supportsDefaults()) {
                    buttonSetElementTemplateName = buttonSetElementTemplateName + "_WITH_DEFAULTS";
                }
                break;
            }
        }
        ButtonPageElement buttonPageElement = new ButtonPageElement(buttonSetElementTemplateName, page);
        // Metadata is interpreted before the element is handed back.
        buttonPageElement.interpretMetaData();
        return buttonPageElement;
    }

    @Override
    public boolean init() {
        return true;
    }

    @Override
    public String getName() {
        return "StandardButtonFactory";
    }

    @Override
    public void flagAsInitialized(boolean flag) {
    }
}
