package com.quatator.domXML.index;

/**
 * Holds the index manager of the request served by the current thread, so that code without
 * access to the request's data manager can read the current indices.
 */
public final class IndexStore {

	private static final ThreadLocal<IIndexManager> CURRENT = new ThreadLocal<IIndexManager>();

	private IndexStore() {
	}

	/**
	 * @param indexManager the index manager of the current thread, null to forget it
	 */
	public static void setIndexManager(IIndexManager indexManager) {
		if (indexManager == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(indexManager);
		}
	}

	/**
	 * @return the index manager of the current thread, null when none was set
	 */
	public static IIndexManager getIndexManager() {
		return CURRENT.get();
	}
}
