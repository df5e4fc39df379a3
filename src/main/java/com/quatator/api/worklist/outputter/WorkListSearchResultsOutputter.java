package com.quatator.api.worklist.outputter;

import com.quatator.api.worklist.pojo.WorkListView;
import com.quatator.rest.StandardOutputter;
import com.quatator.rest.StandardResponseEntity;
import com.quatator.rest.forwardwriter.IForwardWriter;
import com.quatator.searchindex.IQueryResults;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * Writes one page of work list search results: the view searched with, the number of hits, the
 * position and size of the page, and one row per hit holding the hit's index fields.
 */
public class WorkListSearchResultsOutputter extends StandardOutputter {

	private final IQueryResults results;
	private final WorkListView view;

	/**
	 * @param mediaType the media type the client accepts
	 * @param results the page of hits
	 * @param view the view that was searched with
	 */
	public WorkListSearchResultsOutputter(MediaType mediaType, IQueryResults results, WorkListView view) {
		super(mediaType);
		this.results = results;
		this.view = view;
	}

	@Override
	protected void renderResults(IForwardWriter fw, StandardResponseEntity entity) throws IOException {
		fw.writeObjectFieldStart("results");
		fw.startAttributeSequence();
		fw.writeStringField("view", view.getName());
		fw.writeNumberField("numberOfHits", results.getNumberOfHits());
		fw.writeNumberField("start", results.getStartingRecordNumber());
		fw.writeNumberField("count", results.getNumberOfResults());
		fw.endAttributeSequence();
		fw.writeArrayFieldStart("rows");
		for (int ix = 0; ix < results.getNumberOfResults(); ix++) {
			fw.writeStartEntity("row");
			for (Map.Entry<String, Object> value : results.getQueryResult(ix)) {
				fw.writeObjectField(value.getKey(), value.getValue());
			}
			fw.writeEndObject();
		}
		fw.writeEndArray();
		fw.writeEndObject();
	}
}
