package com.quatator.domXML.changemanagement;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;

/**
 * Finds where an aggregate of one view of a data collection sits in another view: the aggregate is
 * addressed by its id predicate based path (see {@link IdPredicate}), which is resolved to an id array
 * in the target view.
 */
public class ViewTypeResolver {

	private final APDataCollection data;

	/**
	 * @param data the data collection
	 */
	public ViewTypeResolver(APDataCollection data) {
		this.data = data;
	}

	/**
	 * @param elementPath an element path, usually id predicate based
	 * @param viewType the target view
	 * @return the id array of the path in the target view; unresolved when the path does not exist there
	 */
	public Result resolveElementPathForView(ElementPathExpression elementPath, int viewType) {
		int save = data.changeViewType(viewType);
		try {
			if (data.exists(elementPath.getExpressionWithAllPredicates())) {
				return new Result(true, data.normalizeXPathExpressionToIdArray(elementPath, null), viewType);
			}
		} catch (RuntimeException e) {
			// a path that cannot be resolved in this view stays unresolved
		} finally {
			data.changeViewType(save);
		}
		return new Result(false, null, viewType);
	}

	/**
	 * @param elementPath the element path of an aggregate
	 * @param idArray the aggregate's id array in the data collection's current view
	 * @param viewType the target view
	 * @return the id array of the same aggregate in the target view; unresolved when it is not there
	 */
	public Result resolveIdArrayForView(ElementPathExpression elementPath, int[] idArray, int viewType) {
		Aggregate aggregate = new Aggregate();
		if (!aggregate.acquireFrom(data, elementPath.getExpressionWithAllPredicates(), idArray)) {
			return new Result(false, null, viewType);
		}
		return resolveElementPathForView(IdPredicate.buildIdPredicateBasedExpression(aggregate), viewType);
	}

	/**
	 * The outcome of a resolution.
	 */
	public static final class Result {

		private final boolean resolved;
		private final int[] idArray;
		private final int targetView;

		Result(boolean resolved, int[] idArray, int targetView) {
			this.resolved = resolved;
			this.idArray = idArray;
			this.targetView = targetView;
		}

		/**
		 * @return whether the aggregate exists in the target view
		 */
		public boolean isResolved() {
			return resolved;
		}

		/**
		 * @return the id array in the target view, or null when unresolved
		 */
		public int[] getIdArray() {
			return idArray;
		}

		/**
		 * @return the target view
		 */
		public int getTargetAPDataCollectionView() {
			return targetView;
		}
	}
}
