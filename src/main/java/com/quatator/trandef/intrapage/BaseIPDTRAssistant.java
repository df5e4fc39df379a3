package com.quatator.trandef.intrapage;

import com.quatator.connector.IAjaxMessagingAssistant;
import com.quatator.connector.MessageMap;
import com.quatator.data.IndexManager;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.BaseListElement;
import com.quatator.locale.LocaleStore;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.text.StringUtilities;

import java.text.ParseException;

/**
 * Base class for {@link IIntraPageDTRAssistant} implementors<br>
 */
public class BaseIPDTRAssistant implements IIntraPageDTRAssistant, IAjaxMessagingAssistant {

	/**
	 * Default hooks do nothing, so subclasses override only the ones they need.
	 */
	@Override
	public void postInitialize(IntraPageDTRBehaviorManager intraPageDTRBehaviorManager) throws APException {
	}

	/**
	 * @see IIntraPageDTRAssistant#reassignValue(BaseElement, BaseElement,
	 *      IntraPageDTRBehaviorManager)
	 */
	@Override
	public boolean reassignValue(BaseElement baseElement, BaseElement origin, IntraPageDTRBehaviorManager intraPageDTRBehaviorManager) {
		// False means no substitute value was assigned.
		return false;
	}

	@Override
	public void setupIndexManager(IndexManager indexManager, IntraPageDTRBehaviorManager intraPageDTRBehaviorManager) {
	}

	@Override
	public boolean shouldRefreshListContents(BaseListElement baseListElement, BaseElement origin, IntraPageDTRBehaviorManager intraPageDTRBehaviorManager) {
		// False leaves the list contents as they are.
		return false;
	}

	/**
	 * Obtain the value of the {@link IntraPageDTRField} from the passed collection
	 * referenced by the given fieldId.
	 * <p>
	 * Note that this method will throw a {@link NullPointerException} should
	 * there be no matching field.
	 * 
	 * @param intraPageDTRBehaviorManager The {@link IntraPageDTRBehaviorManager}
	 *                                    containing the field.
	 * @param fieldId                     The ID of the contained field.
	 * @return The value of the field.
	 */
	protected String getFieldValue(IntraPageDTRBehaviorManager intraPageDTRBehaviorManager, String fieldId) {
		// An unknown fieldId yields a null field here and a NullPointerException on the next line.
		IntraPageDTRField field = intraPageDTRBehaviorManager.getField(fieldId);
		return field.getValue();
	}

	@Override
	public int prepareMessageRenderingInstructions(Context context, MessageMap messageMap) {
		return 6;
	}

	/**
	 * When the target element is the expiration date field and the origin is the
	 * effective date field, assign the target element the effective date plus one
	 * year.
	 * 
	 * @param effectiveDateFieldId        The ID of the effective date field
	 * @param expirationDateFieldId       The ID of the expiration date field
	 * @param baseElement                 The target element
	 * @param origin                      The origin element, whence the call was
	 *                                    initiated
	 * @param intraPageDTRBehaviorManager The {@link IntraPageDTRBehaviorManager}
	 *                                    containing the fields.
	 * 
	 * @return True if the expiration date was assigned a value.
	 */
	protected final boolean calculateExpirationDateOneYearFromEffectiveDate(String effectiveDateFieldId, String expirationDateFieldId, BaseElement baseElement, BaseElement origin,
			IntraPageDTRBehaviorManager intraPageDTRBehaviorManager) {

		boolean success = false;
		// Both ids must match. A change from any other origin, or any other target, leaves the
		// target untouched and returns false.
		if (baseElement.getUniqueId().equals(expirationDateFieldId) && origin.getUniqueId().equals(effectiveDateFieldId)) {
			String effectiveDate = getFieldValue(intraPageDTRBehaviorManager, effectiveDateFieldId);
			String expirationDate = addYearsToDateString(effectiveDate, 1);

			// An empty effective date comes back empty and an unparseable one comes back null; in
			// both cases the target keeps its value.
			if (!StringUtilities.isEmpty(expirationDate)) {
				// Set the expiration date's value to the value which was calculated.
				baseElement.setValue(expirationDate);
				success = true;
			}
		}
		return success;

	}

	/**
	 * Utility to add years (positive to future, negative to past) to a date
	 * string.
	 *
	 * @param inDate a date string
	 * @param yearsToAdd the number of years to add (positive to future,
	 *                   negative to past)
	 *
	 * @return The resulting date formatted with the locale's date display format
	 *         (defaulting to "MM-dd-yyyy"), the String unchanged if it is empty,
	 *         or null if it cannot be parsed.
	 */
	protected static String addYearsToDateString(String inDate, int yearsToAdd) {
		// Empty input is returned as is, so no parse is attempted and nothing is logged.
		if (StringUtilities.isEmpty(inDate)) {
			return inDate;
		}
		try {
			APDate expirationDt = new APDate(inDate);
			expirationDt.addYears(yearsToAdd);
			// The output pattern comes from the locale's resource bundle, falling back to
			// "MM-dd-yyyy", so it may differ from the input's pattern.
			return expirationDt.getStringDate(ResourceBundleManager.get().getDateDisplayFormat("MM-dd-yyyy", LocaleStore.getLocale()));
		} catch (ParseException pe) {
			// The parse failure is logged and swallowed; callers see only the null below.
			ExceptionLogger.log(pe, BaseIPDTRAssistant.class, "addYearsToDateString");
		}
		return null;

	}

}
