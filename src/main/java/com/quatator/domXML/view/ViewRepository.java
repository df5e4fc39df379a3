package com.quatator.domXML.view;

import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The views of the product, by key. Views are added, then made available by {@link #commit()}.
 */
public class ViewRepository {

	/**
	 * A view compiled from a resource.
	 */
	public static final class CompiledView extends CompiledResourceEntity {

		private static final long serialVersionUID = 6010834915536151023L;

		private transient IView view;

		/**
		 * @param resource the resource defining the view
		 * @param view the view
		 */
		public CompiledView(Resource resource, IView view) {
			super(resource);
			this.view = view;
		}

		@Override
		public Object getCompiledObject() {
			return this.view;
		}

		@Override
		public void setCompiledObject(Object compiledObject) {
			this.view = (IView) compiledObject;
		}
	}

	private final Map<ViewKey, CompiledView> pending = new HashMap<ViewKey, CompiledView>();

	private volatile Map<ViewKey, CompiledView> views = Collections.emptyMap();

	/**
	 * @return the repository of the view resource provider
	 */
	public static ViewRepository get() {
		try {
			return (ViewRepository) ResourceRepository.getRepository().get(ResourceProvider.getResourceProvider(ResourceType.VIEW));
		} catch (ResourceException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Queues a view for the next {@link #commit()}.
	 *
	 * @param key the key
	 * @param view the view
	 * @param resource the resource defining it
	 * @return false when a view with that key is already there (it is kept)
	 */
	public synchronized boolean add(ViewKey key, IView view, Resource resource) {
		if (this.pending.containsKey(key) || this.views.containsKey(key)) {
			return false;
		}
		this.pending.put(key, new CompiledView(resource, view));
		return true;
	}

	/**
	 * Makes the queued views available.
	 *
	 * @throws APException if a queued view has no id
	 */
	public synchronized void commit() throws APException {
		for (Map.Entry<ViewKey, CompiledView> entry : this.pending.entrySet()) {
			IView view = (IView) entry.getValue().getCompiledObject();
			if (view == null || view.getId() == null) {
				throw new APException("View without id under key " + entry.getKey());
			}
		}
		Map<ViewKey, CompiledView> all = new HashMap<ViewKey, CompiledView>(this.views);
		all.putAll(this.pending);
		this.pending.clear();
		this.views = Collections.unmodifiableMap(all);
	}

	/**
	 * @param key the key
	 * @return the view, null when unknown
	 */
	public IView getView(ViewKey key) {
		CompiledView compiled = this.views.get(key);
		return compiled == null ? null : (IView) compiled.getCompiledObject();
	}

	/**
	 * @return the committed views, by key
	 */
	public Map<ViewKey, CompiledView> getCompiledEntities() {
		return this.views;
	}
}
