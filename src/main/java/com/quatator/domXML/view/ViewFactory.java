package com.quatator.domXML.view;

import com.quatator.shared.APException;

import org.jdom2.Element;

/**
 * Creates views from their definitions; the attribute <code>class</code> names the view class
 * (a {@link View}), {@link View} itself when absent.
 */
public final class ViewFactory {

	private static final ViewFactory INSTANCE = new ViewFactory();

	private ViewFactory() {
	}

	/**
	 * @return the factory
	 */
	public static ViewFactory get() {
		return INSTANCE;
	}

	/**
	 * @param viewElement the view definition
	 * @return the view, initialised
	 * @throws APException if the class cannot be made or the definition is wrong
	 */
	public IView create(Element viewElement) throws APException {
		String className = viewElement.getAttributeValue("class", View.class.getName()).trim();
		View view;
		try {
			view = Class.forName(className).asSubclass(View.class).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new APException("Cannot create view class " + className, e);
		}
		view.init(viewElement);
		return view;
	}
}
