package com.quatator.dashboard.reporting.model;

import com.quatator.dashboard.reporting.IRequestParameters;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.id.Id;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This <CODE>ReportParameterValue</CODE> represents the runtime value and attributes of a parameter 
 * which the user has specified for a given report.
 */
public final class ReportParameterValue {
	
	private final ReportParamProperty  parmProperty;
	private final Object value;
	private final String displayValue;

	private static final String START_DATE_TAG_NAME = "start_date";
	private static final String END_DATE_TAG_NAME = "end_date";
	private static final String ALL_LOBS = "ALL";

	public ReportParameterValue(ReportParamProperty parmProperty, IRequestParameters requestParameters, ISecurityProfile securityProfile)
		throws ParseException, APException {
		this.parmProperty = parmProperty;
		String name = getName();
		String initialValue = requestParameters.getValue(name,null);
		if (BaseValidator.checkIsEmpty(initialValue)) {
			initialValue = this.parmProperty.getDefaultValue();
		}
		
		ReportDataType type = this.parmProperty.getType();
		if (type.equals(ReportDataType.date)) {
			APDate date = null;
			Calendar calendar = null;
			if (BaseValidator.checkIsEmpty(initialValue)) {
				date = new APDate();
				calendar = date.get();
				if (START_DATE_TAG_NAME.equals(name)) {
				    calendar.set(Calendar.MONTH, 0);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
				}
				else if (END_DATE_TAG_NAME.equals(name)) {
				    calendar.set(Calendar.MONTH, 11);
                    calendar.set(Calendar.DAY_OF_MONTH, 31);
				}
			}
			else {
				date = new APDate(initialValue);
				calendar = date.get();
			}
			if (END_DATE_TAG_NAME.equals(name)) {
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
			}
			value = date;
			displayValue = date.getStringDate(ResourceBundleManager.get().getDefaultDateDisplayFormat("MM-dd-yyyy"));
		}
		else if (type.equals(ReportDataType.LOB)) {
			// Initialize a generic LOB type in case the database page setup is not quite right.  NOTE: Make sure
			// the generic LOB gets a policy type of 'none' so it is not used.
			
			if (BaseValidator.checkIsEmpty(initialValue)) {
				initialValue = ALL_LOBS;
			}
			
			Set<LOBCode> allLOBs;
			if (ALL_LOBS.equals(initialValue)) {
				allLOBs = TransactionDefinitionManager.getAllLOBs();
				if (allLOBs.size() < 1) {
					allLOBs.add(LOBCode.getLOBType("FeauxCode"));
				}
				displayValue = "all products";
			}
			else {
				allLOBs = new HashSet<LOBCode>();
				LOBCode lobCode = LOBCode.getLOBType(initialValue);
				allLOBs.add(lobCode);
				displayValue = lobCode.getDescription();
			}
			value = allLOBs;
		}
		else if (type.equals(ReportDataType.string)) {
			value = initialValue;
			displayValue = initialValue;
		}
		else if (type.equals(ReportDataType.numeric)) {
			value = Integer.valueOf(initialValue);
			displayValue = initialValue;
		}
		else if (type.equals(ReportDataType.decimal)) {
			value =  new Double(initialValue);
			displayValue = initialValue;
		}
		else if (type.equals(ReportDataType.user_groups)) {
			Set<Id> userGroupSets = new HashSet<Id>();
			if (BaseValidator.checkIsEmpty(initialValue)) {
				IUserGroups userGroups = securityProfile.getUserGroups();
				userGroupSets = userGroups.getUserGroupIds(securityProfile.getSubject().getPrincipal());
			}
			else {
				Id userGroupId = createUserGroupId(initialValue);
				userGroupSets.add(userGroupId);
			}
			
			value =  userGroupSets;
			displayValue = value.toString();
		}
		else {
			value = null;
			displayValue = null;
		}
	}
	
	private static Id createUserGroupId(String value)  {
		String userGroupDataType = AppProperties.getAppProperties().getStringProperty("user_group_id_data_type", "integer");
		if ("string".equalsIgnoreCase(userGroupDataType)) {
		    return new Id(value);
		}
		else {
		    return new Id(Integer.parseInt(value));
		}
	}
	
	/**
	 * Creates a string from the provided collection of values, joined by the
	 * separator and with each value wrapped in the delimiter. 
	 * 
	 * @param values
	 * @param valueSeparator
	 * @param valueDelimiter
	 * @return
	 */
	private String createSQLInList(Set<?> values, String valueSeparator, String valueDelimiter) 
		{
		StringBuffer returnBuffer = new StringBuffer();
		
		int valueCount = 0;
		for (Object valueObject : values) {
			if (valueCount > 0) {
				if (valueSeparator != null) {
					returnBuffer.append(valueSeparator);
				}
			}
			if (valueDelimiter != null) {
				returnBuffer.append(valueDelimiter);
			}
			returnBuffer.append(valueObject.toString());
			if (valueDelimiter != null) {
				returnBuffer.append(valueDelimiter);
			}
			valueCount ++;
		}
		return returnBuffer.toString();
	}
	
	
	/**
	 * Returns the parameter name value for this parameter.
	 * 
	 * @return
	 */
	public String getName() {
		return parmProperty.getName();
	}

	/**
	 * Returns the parameter value.
	 * 
	 * @return
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * @return Returns the displayValue.
	 */
	public String getDisplayValue() {
		return displayValue;
	}

	/**
	 * Sets the specified name - value pair in the provided properties object.
	 * Parameter values are being set by names which are to be substituted for the value.
	 * 
	 * The 'useDataValues' parameter indicates whether or not the 'value' or 'displayValue'
	 * will be used.
	 * 
	 * @param substitutables
	 * @param useDataValues
	 */
	@SuppressWarnings("unchecked")
	public void setParameterValue(Properties substitutables, boolean useDataValues) {
		if (value == null) {
			return;
		}
		
		
		ReportDataType type = parmProperty.getType();
		if (useDataValues) {
			if (type.equals(ReportDataType.user_groups)) {
				String userGroups = Id.idSetAsString((Set<Id>) value, ",");
				substitutables.put(getName(),userGroups);
			}
			else if (type.equals(ReportDataType.LOB)) {
				String lobs = createSQLInList((Set<LOBCode>) value, ",","'");
				substitutables.put(getName(),lobs);
			}
			else if (type.equals(ReportDataType.date)) {
				APDate usEnglishDate = new APDate(Locale.US);
				usEnglishDate.set(((APDate) value).getUtilDate());
				substitutables.put(getName(),usEnglishDate.getStringDate());
			}
			else {
				substitutables.put(getName(),displayValue);
			}
		}
		else {
			substitutables.put(getName(),displayValue);
		}
	}

	
	/**
	 * Set the specified parameter value in the prepared statement. Note that
	 * the prepared statement object must have been prepared to support this: the
	 * SQL must hold the placeholder of this parameter's number.
	 * 
	 * @param pstmt
	 * @throws ParseException
	 * @throws SQLException
	 * @throws ReportException
	 */
	public void setParameterValue(PreparedStatement pstmt)  
		throws ParseException, SQLException, ReportException {
		
		int number = parmProperty.getNumber();
		if (number < 1) {
			return;
		}
		
		if (value == null) {
			return;
		}
		
		ReportDataType type = parmProperty.getType();
		if (type.equals(ReportDataType.date)) {
			APDate date = (APDate) value;
			pstmt.setObject(number, date.getSQLDate());
		}
		else if (type.equals(ReportDataType.LOB)) {
			String lobs = createSQLInList((Set<?>) value, ",","'");
			pstmt.setString(number, lobs);
		}
		else if (type.equals(ReportDataType.string)) {
			pstmt.setString(number, (String)value);
		}
		else if (type.equals(ReportDataType.numeric)) {
			pstmt.setInt(number, (Integer) value);
		}
		else if (type.equals(ReportDataType.decimal)) {
			pstmt.setDouble(number, (Double)value);
		}
	}

	
	
	public String toString() {
		StringBuffer stateAsString = new StringBuffer();
		stateAsString.append("report parameter value { value: ");
		stateAsString.append(displayValue);
		stateAsString.append(" ");
		stateAsString.append(parmProperty.toString());
		stateAsString.append("} ");
		return stateAsString.toString();
	}
	
	/**
	 * Returns all parameter values as a <CODE>Properties</CODE> object, used
	 * for parameter substitution by name.
	 *   
	 * @param parameterValues
	 * @param useDataValues
	 * @return
	 */
	public static Properties getAsProperties(Map<String, ReportParameterValue> parameterValues, boolean useDataValues) {
		Properties props = new Properties();
		for (Iterator<Map.Entry<String, ReportParameterValue>> iter = parameterValues.entrySet().iterator(); iter.hasNext(); ) {
			ReportParameterValue parameterValue = iter.next().getValue();
			parameterValue.setParameterValue(props, useDataValues);
		}
		return props;
	}
		

}
