package com.quatator.pagebuilder;

import com.quatator.html.elements.MessageElement;

import java.util.List;

import org.jdom2.Element;

/**
 * This class supports configuring a TIPS b/PageElement from metadata.
 */
public class TipsPageElement extends BasePageElement
{

	/**
	 * Constructor for this class
	 * 
	 * @param pageElementMetaData The page element meta data (XML) used to
	 *        configure this b/PageElement.
	 * @param owningPage The Page to which this b/PageElement will belong.
	 */
	public TipsPageElement(Element pageElementMetaData, Page owningPage)
	{
		super(pageElementMetaData, owningPage);
		templateName = this.getTemplateName("TIPS");
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.quatator.pagebuilder.BasePageElement#interpretMetaData()
	 */
	@Override
	public void interpretMetaData()
	{
		@SuppressWarnings("unchecked")
		final
		List<Element> fieldElements =
				pageElementMetaData.getChildren("fieldElement");

		for (int ix = 0; ix < fieldElements.size(); ix++)
		{

			final Element fieldElement = fieldElements.get(ix);

			// Every fieldElement must have type "message". Any other type stops configuration of
			// the whole element, and one with no type attribute fails on the equals call itself.
			if (!fieldElement.getAttributeValue("type").equals("message"))
			{
				throw new IllegalStateException(
				        "Tips fieldElements can only  have a type attribute value of message.");
			}

			final MessageElement messageElement = new MessageElement();
			initializeMessageElement(messageElement, fieldElement);

			// Messages are added in the order the fieldElements appear in the metadata.
			addContent(messageElement);
		}
	}
}
