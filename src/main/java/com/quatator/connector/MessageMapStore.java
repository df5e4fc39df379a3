package com.quatator.connector;

import com.quatator.threading.ApplicationContextStore;

/**
 * The default message map store that exists with the context of
 * the current thread.
 */
public final class MessageMapStore extends ApplicationContextStore<MessageMap> {

    /**
     * The one store instance, keyed by the MessageMap class name. Per the class description, each
     * thread sees its own map.
     */
    private static final MessageMapStore CONTEXT_STORE = new MessageMapStore();
    
    private MessageMapStore() {
        super(MessageMap.class.getName());
    }
    
    public static boolean hasMessageMap() {
        return CONTEXT_STORE.exists();
    }

    /**
     * Gets the current message map. If
     * the message map is not set, this
     * method will set it and return it.
     * @return a non-null message map.
     */
    public static MessageMap getMessageMap() {
        // Never returns null. hasMessageMap reports false until the first call here creates and
        // registers a map.
        MessageMap messageMap = CONTEXT_STORE.getItem();
        // Lazily create and register a message map when none is set yet.
        if ( messageMap == null ) {
            messageMap = new MessageMap();
            setMessageMap(messageMap);
        }
        
        return messageMap;
    }

    /**
     * Sets the message map in the context.
     * @param messageMap the MessageMap to be set.
     */
    private static void setMessageMap(final MessageMap messageMap) {
        CONTEXT_STORE.setItem(messageMap);
    }
    
    /**
     * Unregisters the message map from the context.
     */
    public static void clearMessageMap() {
        // After this, the next getMessageMap call creates and registers a fresh, empty map.
        CONTEXT_STORE.clear();
    }
}
