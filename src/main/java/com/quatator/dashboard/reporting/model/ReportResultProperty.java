package com.quatator.dashboard.reporting.model;

import com.quatator.domXML.widgets.LOBCode;
import com.quatator.domXML.widgets.PolicyType;
import com.quatator.id.Id;
import com.quatator.utils.APDate;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItemStatusManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public final class ReportResultProperty extends ReportProperty {
	
	/**
	 * If <CODE>true</CODE>, this result column specifies a key to a data series, 
	 * hence the output of this column is the series label. This property is only needed
	 * on report processors like <CODE>MixedJFreeChartReportProcessor</CODE>.
	 */
	private final boolean isSeries;
	
	/**
	 * If <CODE>true</CODE>, this result column is the key field (identification, not a value) for 
	 * the graph than can be transmitted to the initiating client to redraw the 
	 * graph as a higher resolution image. This property is only needed
	 * on report processors like <CODE>MixedJFreeChartReportProcessor</CODE>.
	 */
	private final boolean isGid;
	
	/**
	 * If <CODE>true</CODE>, this result column is the value to be plotted, 
	 * otherwise it is only a label for this data series
	 * It is used to assist graph reports the values must be column 2+ as the first column is either 
	 * the series label or a constant legand value for the graph.
	 */
	private final boolean isValue;
	
	public ReportResultProperty(Id id, int number, String type, boolean isSeries, boolean isGid, boolean isValue, String defaultValue) {
		super(id, number, type, defaultValue); 
		this.isSeries = isSeries;
		this.isGid = isGid;
		this.isValue = isValue;
	}
	
	/**
	 * @return Returns the isSeries.
	 */
	public boolean isSeries() {
		return isSeries;
	}

	/**
	 * @return Returns true if this column works as a graph id (key to graph cache).
	 */
	public boolean isGid() {
		return isGid;
	}

	/**
	 * @return Returns true if this result column is the value to be plotted, if false only a label.
	 */
	public boolean isValue() {
		return isValue;
	}

	/**
	 * Reads this column from the current row of the result set and converts it
	 * according to the column type.
	 * 
	 * @param resultSet
	 * @throws SQLException 
	 */
	public Object normalizeValue(ResultSet resultSet) throws SQLException {

		Object rawObject = resultSet.getObject(getNumber());
		if (rawObject == null) {
			return getDefaultValue();	
		}
		String stringValue = rawObject.toString();
		
		if (getType().equals(ReportDataType.LOB))
		{
			LOBCode lobCode = LOBCode.getLOBType(stringValue);
			if (lobCode.getPolicyType() != PolicyType.UNKNOWN) {
				return lobCode;
			}
			return null;
		}
		if (getType().equals(ReportDataType.status)) {
			IWorkItemStatusManager statusMgr = WorkItemFactory.createWorkItemStatusManager();
			Id statusValue = new Id(resultSet.getInt(getNumber()));
			return statusMgr.get(statusValue);
		}
		else if (getType().equals(ReportDataType.date)) {
			int dashPos = stringValue.indexOf('-');
			if (dashPos > -1) {
				String monthValuePart = stringValue.substring(0, dashPos);
				APDate date = new APDate();
				APDate usEnglishDate = new APDate(Locale.US);
				String[] usMonths = usEnglishDate.getMonthsOfYear(true);
				String[] currentLocaleMonths = date.getMonthsOfYear(true);
				for (int i = 0; i < usMonths.length; i++) {
					if (monthValuePart.equals(usMonths[i])) {
						return  currentLocaleMonths[i] + stringValue.substring(dashPos);
					}
				}
			}
		}
		return rawObject;
	}

	public String toString() {
		StringBuffer stateAsString = new StringBuffer();
		stateAsString.append("report result { ");		
		stateAsString.append(super.toString());
		stateAsString.append(", is series: ");
		stateAsString.append(isSeries());
		stateAsString.append(", is graph id: ");
		stateAsString.append(isGid());
		stateAsString.append(", is graph value: ");
		stateAsString.append(isValue());
		stateAsString.append("} ");
		return stateAsString.toString();
	}

}
