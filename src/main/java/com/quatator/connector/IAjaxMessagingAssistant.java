package com.quatator.connector;

import com.quatator.trandef.intrapage.IntraPageDTRBehaviorManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Allows implementations of this interface to control the rendering of Ajax status message boxes following a submit to
 * Ajax.
 */
public interface IAjaxMessagingAssistant {
    /** Clear all display messages that were rendered on initial canvas load */
    int CLEAR_INITIAL_DISPLAY_MESSAGES = 0x1;

    /** Clear all Ajax status display messages */
    int CLEAR_EXISTING_AJAX_DISPLAY_MESSAGES = 0x2;

    /** Only error messages are rendered when at least one exists */
    int RENDER_CRITICAL_MESSAGES_EXCLUSIVELY = 0x4;

    /** Default rendering instructions for Ajax response messages */
    int RENDERING_DEFAULTS = CLEAR_EXISTING_AJAX_DISPLAY_MESSAGES | RENDER_CRITICAL_MESSAGES_EXCLUSIVELY;

    /**
     * Sets bit-wise flags in a single integer value indicating the preferred rules for turning messages into Ajax
     * status response messages.
     *
     * @param context For optimization reasons, the context object is provided which depending on the context may or may
     *            not contain important information for the implementer.
     * @param messageMap The accumulation of results that occurred during the current user interaction.
     *
     *
     * @return A bit-wise result of all valid rules impacting the rendering response for the current interaction.
     */
    int prepareMessageRenderingInstructions(Context context, MessageMap messageMap);

    /**
     * A container object that the underlying framework may use to communicate context as needed to all downstream
     * clients.
     */
    final class Context {
        /**
         * Backed by a plain HashMap, so keys match by equals and hashCode, null keys and values
         * are accepted, and nothing here guards against use from several threads.
         */
        private final Map<Object, Object> context = new HashMap<>();

        public Object getItem(final Object key) {
            return context.get(key);
        }

        public void putItem(final Object key, final Object item) {
            context.put(key, item);
        }

        @Override
        public String toString() {
            return context.toString();
        }

        /**
         * The behavior manager lives in the same map as other items, so putItem with this same
         * string key replaces it.
         */
        private static final String IPDTR_BEHAVIOR_MGR = "IPDTR_BEHAVIOR_MGR";

        public IntraPageDTRBehaviorManager getIPDTRBehaviorManager() {
            // Returns null when nothing was set; an object of another class stored under this key
            // through putItem makes the cast throw ClassCastException.
            return (IntraPageDTRBehaviorManager) getItem(IPDTR_BEHAVIOR_MGR);
        }

        public void setIPDTRBehaviorManager(final IntraPageDTRBehaviorManager intraPageDTRBehaviorManager) {
            putItem(IPDTR_BEHAVIOR_MGR, intraPageDTRBehaviorManager);
        }
    }
}
