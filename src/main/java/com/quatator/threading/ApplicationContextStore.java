package com.quatator.threading;

/**
 * Holds one item of the current thread under a store name (see {@link ThreadLocalStorage}).
 * Subclasses are singletons that give the item a typed access.
 * @param <T> the item type
 */
public abstract class ApplicationContextStore<T> {

	private final String name;

	/** @param name the store name, unique among stores (usually a class name) */
	protected ApplicationContextStore(String name) {
		this.name = name;
	}

	/** @return the current thread's item, or null */
	@SuppressWarnings("unchecked")
	public T getItem() {
		return (T) ThreadLocalStorage.get(name);
	}

	/** @param item the current thread's item (null clears it) */
	public void setItem(T item) {
		ThreadLocalStorage.set(name, item);
	}

	/** @return whether the current thread has an item */
	public boolean exists() {
		return ThreadLocalStorage.get(name) != null;
	}

	/** Removes the current thread's item. */
	public void clear() {
		ThreadLocalStorage.set(name, null);
	}
}
