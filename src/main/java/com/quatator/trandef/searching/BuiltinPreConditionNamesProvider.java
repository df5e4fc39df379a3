/*
 * Holds display labels paired with the built-in precondition constants from PreConditions, filled
 * once in the private constructor of an eagerly created singleton. The constructor registers the
 * instance with the application shutdown officer, and its release call empties the list. Since
 * nothing refills it, both accessors return empty results after shutdown. Callers read the pairs
 * either as a copied list or as a freshly built option list.
 */
package com.quatator.trandef.searching;

import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.preconditions.PreConditions;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * A resource destroyer which provides names for built in pre-condition method names
 */
public final class BuiltinPreConditionNamesProvider implements IResourceDestroyer {
    /**
     * Each pair's name is the human-readable label and its value the PreConditions constant;
     * insertion order is the order both accessors return.
     */
    private final List<NameValuePair<String, String>> builtinPreConditionsNames = new ArrayList<>();

    /**
     * Created during class initialization, so the constructor, and with it the shutdown
     * registration, runs exactly once.
     */
    private static final BuiltinPreConditionNamesProvider SINGLETON = new BuiltinPreConditionNamesProvider();

    /**
     * @return the singleton of this class.
     */
    public static BuiltinPreConditionNamesProvider get() {
        return SINGLETON;
    }

    /**
     * Registration means release runs at shutdown; the pairs below are the only content the list
     * ever receives.
     */
    private BuiltinPreConditionNamesProvider() {
        // when shutting down, we need to destroy ourselves
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().register(this);
        builtinPreConditionsNames.add(new NameValuePair<>("in roster page edit mode",
                PreConditions.BUILTIN_PRECONDITION_IN_ROSTER_EDIT_MODE));
        builtinPreConditionsNames.add(new NameValuePair<>("in IPDTR mode",
                PreConditions.BUILTIN_PRECONDITION_IN_IPDTR_MODE));
        builtinPreConditionsNames.add(new NameValuePair<>("is current page visited",
                PreConditions.BUILTIN_PRECONDITION_IS_CURRENT_PAGE_VISITED));
        builtinPreConditionsNames.add(new NameValuePair<>("in upload writer mode",
                PreConditions.BUILTIN_PRECONDITION_IN_UPLOADWRITER_MODE));
        builtinPreConditionsNames.add(new NameValuePair<>("upload writer operation type",
                PreConditions.BUILTIN_PRECONDITION_IN_UPLOADWRITER_OPERATION_TYPE));
        builtinPreConditionsNames.add(new NameValuePair<>("in prevalidation mode",
                PreConditions.BUILTIN_PRECONDITION_IN_PREVALIDATION_MODE));
        builtinPreConditionsNames.add(new NameValuePair<>("is user in role",
                PreConditions.BUILTIN_PRECONDITION_IS_USER_IN_ROLE));
        builtinPreConditionsNames.add(new NameValuePair<>("does user have permission",
                PreConditions.BUILTIN_PRECONDITION_HAS_PERMISSION));
        builtinPreConditionsNames.add(new NameValuePair<>("record lock status",
                PreConditions.BUILTIN_RECORD_LOCK_STATUS));
        builtinPreConditionsNames.add(new NameValuePair<>("has data changed", PreConditions.BUILTIN_HAS_DATA_CHANGED));
        builtinPreConditionsNames.add(new NameValuePair<>("is data available", PreConditions.BUILTIN_IS_DATA_AVAILABLE));
        builtinPreConditionsNames.add(new NameValuePair<>("work item status code",
                PreConditions.BUILTIN_WORK_ITEM_STATUS_CODE));
        builtinPreConditionsNames.add(new NameValuePair<>("user id", PreConditions.BUILTIN_PRECONDITION_USER_ID));
    }

    @Override
    public void release() throws APException {
        // Empties the shared list rather than replacing it, so later calls see zero pairs.
        builtinPreConditionsNames.clear();
    }

    /**
     * @return the list as a collection of name value pairs.
     */
    public List<NameValuePair<String, String>> getPreConditionsNamesAndValues() {
        // Copies the list so callers can add or remove pairs without altering the singleton's
        // list; the pair objects themselves are shared.
        return new ArrayList<>(builtinPreConditionsNames);
    }

    /**
     * @return the list as an option list.
     */
    public OptionList getAsOptionList() {
        OptionList builtinPreConditions = new OptionList();
        for (NameValuePair<String, String> pair : builtinPreConditionsNames) {
            // Arguments are passed value first, then name, so the pair ("user id",
            // BUILTIN_PRECONDITION_USER_ID) yields an entry built with the constant followed by
            // the label.
            OptionEntry entry = new OptionEntry(pair.getValue(), pair.getName());
            builtinPreConditions.add(entry);
        }
        return builtinPreConditions;
    }
}
