package com.quatator.api.pojo;

import com.quatator.workitem.model.WorkItemType;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The comparison operators a work list query offers for the fields of each data type: equality
 * for every type, containment for text, ranges for numbers, dates and times, and lists of values
 * for text, statuses and lines of business.
 */
@XmlRootElement
public final class Operators {

	private final int workItemType;
	private final List<DataTypeOperators> dataTypes = new ArrayList<DataTypeOperators>();

	private Operators(WorkItemType workItemType) {
		this.workItemType = workItemType.intValue();
		for (DataType dataType : DataType.values()) {
			dataTypes.add(new DataTypeOperators(dataType, opCodes(dataType)));
		}
	}

	/**
	 * @param workItemType the type of the work items queried
	 * @return the operators for the fields of the work items
	 */
	public static Operators create(WorkItemType workItemType) {
		return new Operators(workItemType);
	}

	private static List<OpCode> opCodes(DataType dataType) {
		switch (dataType) {
		case STRING:
			return Arrays.asList(OpCode.EQUALS, OpCode.NOT_EQUAL, OpCode.CONTAINS, OpCode.ONE_OF);
		case STATUS:
		case LOB:
			return Arrays.asList(OpCode.EQUALS, OpCode.NOT_EQUAL, OpCode.ONE_OF);
		default:
			return Arrays.asList(OpCode.EQUALS, OpCode.NOT_EQUAL, OpCode.GREATER_THAN, OpCode.LESS_THAN,
					OpCode.BETWEEN);
		}
	}

	/**
	 * @return the number of the work item type queried
	 */
	@XmlAttribute(name = "workItemType")
	@JsonProperty("workItemType")
	public int getWorkItemType() {
		return workItemType;
	}

	/**
	 * @return the operators of each data type
	 */
	@XmlElementWrapper(name = "dataTypes")
	@XmlElement(name = "dataType")
	@JsonProperty("dataTypes")
	public List<DataTypeOperators> getDataTypes() {
		return dataTypes;
	}

	/**
	 * The operators of one data type.
	 */
	public static final class DataTypeOperators {

		private final DataType dataType;
		private final List<OpCode> opCodes;

		DataTypeOperators(DataType dataType, List<OpCode> opCodes) {
			this.dataType = dataType;
			this.opCodes = opCodes;
		}

		/**
		 * @return the data type
		 */
		@XmlAttribute(name = "type")
		@JsonProperty("type")
		public DataType getDataType() {
			return dataType;
		}

		/**
		 * @return the operators offered for it
		 */
		@XmlElementWrapper(name = "operators")
		@XmlElement(name = "operator")
		@JsonProperty("operators")
		public List<OpCode> getOpCodes() {
			return opCodes;
		}
	}
}
