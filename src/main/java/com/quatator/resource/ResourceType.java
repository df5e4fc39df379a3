package com.quatator.resource;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of product definition resources. Each type names the format of its content and the
 * class of the provider that loads it (the property <code>resource_provider.&lt;type&gt;</code>
 * may name another class).
 */
public final class ResourceType implements Serializable {

	private static final long serialVersionUID = -1856209575839226150L;

	/** How the content of a resource of a type is read. */
	enum Format {
		/** An XML document. */
		XML,
		/** Text. */
		TEXT,
		/** Bytes. */
		BINARY
	}

	private static final List<ResourceType> TYPES = new ArrayList<ResourceType>();

	/** Transaction definition files. */
	public static final ResourceType TDF = new ResourceType("TDF", Format.XML, "com.quatator.trandef.TDFResourceProvider");
	/** Page libraries (pages that transactions import). */
	public static final ResourceType PAGE_LIBRARY = new ResourceType("PAGE_LIBRARY", Format.XML, "com.quatator.trandef.PageLibraryResourceProvider");
	/** Dynamic transaction behaviours. */
	public static final ResourceType DTR_BEHAVIOR = new ResourceType("DTR_BEHAVIOR", Format.XML, "com.quatator.trandef.provider.builtin.BehaviorResourceProvider");
	/** Option lists. */
	public static final ResourceType OPTION_LIST = new ResourceType("OPTION_LIST", Format.XML, "com.quatator.html.optiongen.DefaultXMLOptionProvider");
	/** Dynamic list templates. */
	public static final ResourceType DYNAMIC_LIST_TEMPLATE = new ResourceType("DYNAMIC_LIST_TEMPLATE", Format.XML, "com.quatator.dynamiclists.DynamicListProvider");
	/** Views of the data collection. */
	public static final ResourceType VIEW = new ResourceType("VIEW", Format.XML, "com.quatator.view.ViewResourceProvider");
	/** Rule libraries of the rules engine. */
	public static final ResourceType XARC_RULE = new ResourceType("XARC_RULE", Format.XML, "com.quatator.xarc.rule.RuleSetManager");
	/** Reference tables of the rules engine. */
	public static final ResourceType XARC_REFERENCE = new ResourceType("XARC_REFERENCE", Format.XML, "com.quatator.xarc.adaptors.ReferenceManager");
	/** PDF documents. */
	public static final ResourceType PDF = new ResourceType("PDF", Format.BINARY, "com.quatator.pdf.core.PDFResourceProvider");
	/** PDF forms. */
	public static final ResourceType PDF_FORM = new ResourceType("PDF_FORM", Format.BINARY, "com.quatator.pdf.resource.PDFFormResourceProvider");
	/** PDF page layouts. */
	public static final ResourceType PDF_LAYOUT = new ResourceType("PDF_LAYOUT", Format.XML, "com.quatator.pdf.core.LayoutDefinitionManager");
	/** PDF form definitions. */
	public static final ResourceType PDF_DEFINITION = new ResourceType("PDF_DEFINITION", Format.XML, "com.quatator.pdf.resource.PDFDefinitionResourceProvider");
	/** Special field helpers (each file names a helper class). */
	public static final ResourceType SFH = new ResourceType("SFH", Format.TEXT, "com.quatator.widgets.SpecialFieldHelperFactory");
	/** Data collection transformers. */
	public static final ResourceType TRANSFORMER = new ResourceType("TRANSFORMER", Format.XML, "com.quatator.domXML.transform.TransformerResourceProvider");
	/** Work item assistants. */
	public static final ResourceType WORK_ITEM_ASSISTANT = new ResourceType("WORK_ITEM_ASSISTANT", Format.XML, "com.quatator.trandef.workitemassistant.WorkItemAssistantResourceProvider");
	/** Work item statuses. */
	public static final ResourceType WORK_ITEM_STATUS = new ResourceType("WORK_ITEM_STATUS", Format.XML, "com.quatator.workitem.impl.WorkItemStatusResourceProvider");
	/** Work item actions. */
	public static final ResourceType WORK_ITEM_ACTION_DEFINITION = new ResourceType("WORK_ITEM_ACTION_DEFINITION", Format.XML, "com.quatator.workitem.impl.WorkItemActionDefinitionResourceProvider");
	/** Work list definitions. */
	public static final ResourceType WORK_LIST_DEFINITION = new ResourceType("WORK_LIST_DEFINITION", Format.XML, "com.quatator.worklist.WorkListDefinitionResourceProvider");
	/** Work list views. */
	public static final ResourceType WORK_LIST_VIEW_DEFINITION = new ResourceType("WORK_LIST_VIEW_DEFINITION", Format.XML, "com.quatator.worklist.view.WorkListViewResourceProvider");
	/** Menu definitions. */
	public static final ResourceType MENU_DEFINITION = new ResourceType("MENU_DEFINITION", Format.XML, "com.quatator.secure.menu.provider.MenuDefinitionResourceProvider");
	/** Search index mappings. */
	public static final ResourceType INDEX_MAPPING_DEFINITION = new ResourceType("INDEX_MAPPING_DEFINITION", Format.XML, "com.quatator.searchindex.IndexMappingResourceProvider");
	/** Maps of ACORD data to work item properties. */
	public static final ResourceType ACORD_TO_WORKITEM_MAP = new ResourceType("ACORD_TO_WORKITEM_MAP", Format.XML, "com.quatator.workitem.impl.AcordToWorkItemMapResourceProvider");
	/** Property files of products. */
	public static final ResourceType PROPERTY_FILE = new ResourceType("PROPERTY_FILE", Format.TEXT, FileReferenceResourceProvider.class.getName());

	private final String type;
	private final Format format;
	private final String providerClassName;

	private ResourceType(String type, Format format, String providerClassName) {
		this.type = type;
		this.format = format;
		this.providerClassName = providerClassName;
		TYPES.add(this);
	}

	/**
	 * @return the name of the type, as product definitions write it
	 */
	public String getType() {
		return this.type;
	}

	Format getFormat() {
		return this.format;
	}

	String getProviderClassName() {
		return this.providerClassName;
	}

	/**
	 * @return all resource types
	 */
	public static ResourceType[] values() {
		return TYPES.toArray(new ResourceType[TYPES.size()]);
	}

	/**
	 * @param type the name of a type (case is ignored)
	 * @return the type of that name, or null
	 */
	public static ResourceType get(String type) {
		for (ResourceType resourceType : TYPES) {
			if (resourceType.type.equalsIgnoreCase(type)) {
				return resourceType;
			}
		}
		return null;
	}

	private Object readResolve() throws ObjectStreamException {
		return get(this.type);
	}

	@Override
	public String toString() {
		return this.type;
	}
}
