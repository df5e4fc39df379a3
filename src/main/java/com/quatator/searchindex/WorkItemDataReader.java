package com.quatator.searchindex;

import com.quatator.api.worklist.pojo.Field;
import com.quatator.shared.APException;
import com.quatator.solr.manager.SolrManager;
import com.quatator.utils.APDate;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemStatus;

import java.util.Date;

/**
 * Reads the index fields of a work item from its properties: a field names the property that holds
 * its value ({@link Field#getWorkItemPropertyName()}); a field without one has no value. Dates are
 * written in Solr's form, statuses as their mnemonics, numbers as they are and all else as text.
 */
public class WorkItemDataReader implements IDataReader {

	private IWorkItem workItem;

	@Override
	public void setDataSource(Object dataSource) throws APException {
		if (!(dataSource instanceof IWorkItem)) {
			throw new APException("Unacceptable data source " + dataSource + ", expected a work item");
		}
		this.workItem = (IWorkItem) dataSource;
	}

	@Override
	public Object read(Field field) throws APException {
		return fetchValue(field);
	}

	@Override
	public Object fetchValue(Field field) throws APException {
		Object value = field.getWorkItemPropertyName() == null ? null : workItem.getPropertyValue(field.getWorkItemPropertyName());
		if (value instanceof IWorkItemStatus) {
			return ((IWorkItemStatus) value).getMnemomic();
		}
		if (value instanceof APDate) {
			value = ((APDate) value).getUtilDate();
		}
		if (value instanceof Date) {
			return SolrManager.formatDate((Date) value);
		}
		return value == null || value instanceof Integer || value instanceof Long ? value : value.toString();
	}
}
