package com.quatator.searchindex.solr;

import com.quatator.api.worklist.pojo.Field;
import com.quatator.resource.ResourceException;
import com.quatator.searchindex.IDataReader;
import com.quatator.searchindex.IndexDataMapper;
import com.quatator.shared.APException;

import org.apache.solr.common.SolrInputDocument;

/**
 * Maps data to a Solr document: each field of the index mapping, read by the reader, becomes a
 * document field named by the field's index field name (fields without value are left out).
 */
public class SolrIndexDataMapper extends IndexDataMapper {

	/**
	 * @param index the name of the index
	 * @param reader the reader of the data
	 * @throws ResourceException when the index has no mapping
	 */
	public SolrIndexDataMapper(String index, IDataReader reader) throws ResourceException {
		super(index, reader);
	}

	@Override
	public Object createIndexDocument(Object documentObject) throws APException {
		getReader().setDataSource(documentObject);
		SolrInputDocument document = new SolrInputDocument();
		for (Field field : getIndexMap()) {
			Object value = getReader().read(field);
			if (value != null) {
				document.addField(field.getIndexFieldName(), value);
			}
		}
		return document;
	}
}
