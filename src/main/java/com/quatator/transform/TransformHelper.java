package com.quatator.transform;

import com.quatator.constants.TurnstileConstantsProvider;
import com.quatator.domXML.APDataCollection;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;

/**
 * TransformHelper contains utility methods for moving turnstile snippet data between fields.
 *
 *
 */
public final class TransformHelper {

    private static final boolean SNIPPETS_TURNED_ON = AppProperties.getAppProperties().getTrueFalseBooleanProperty("enable_turnstile_snippets", false);

    private TransformHelper() {
        // no-op
    }

    /**
     * Move the snippet data along with the field id
     *
     * @param dataCollection
     * @param fromFieldId
     * @param toFieldId
     */
    public static void moveSnippetData(APDataCollection dataCollection, APDataCollection.FieldId fromFieldId, APDataCollection.FieldId toFieldId) {
        moveSnippetData(dataCollection, fromFieldId.getElementPathExpression().toString(), toFieldId.getElementPathExpression().toString());
    }

    /**
     * Move the snippet data along with the field path
     *
     * @param dataCollection
     * @param fromFieldPath
     * @param toFieldPath
     */
    public static void moveSnippetData(APDataCollection dataCollection, String fromFieldPath, String toFieldPath) {

        if (TurnstileConstantsProvider.isTurnstileEnabled() && SNIPPETS_TURNED_ON) {
            String[] attributes = TurnstileConstantsProvider.getSnippetsAttributeList();
            for (String attributeName : attributes) {
                String attribute = dataCollection.getAttributeText(fromFieldPath, attributeName);
                if (!StringUtilities.isEmpty(attribute)) {
                    dataCollection.setAttributeText(toFieldPath, attributeName, attribute);
                }
            }
        }

    }
}
