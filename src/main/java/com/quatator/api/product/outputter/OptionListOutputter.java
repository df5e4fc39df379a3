/*
 * Writes an option list under results then optionList: its title and description as attributes,
 * then an optionEntries array with one option entity per entry, in the list's iteration order. An
 * empty list still yields an empty optionEntries array.
 */
package com.quatator.api.product.outputter;

import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.rest.StandardOutputter;
import com.quatator.rest.StandardResponseEntity;
import com.quatator.rest.forwardwriter.IForwardWriter;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

public class OptionListOutputter extends StandardOutputter {
  private final OptionList optionList;

  public OptionListOutputter(final MediaType mediaType,
      final OptionList optionList) {
    super(mediaType);
    this.optionList = optionList;
  }

  @Override
  protected void renderResults(IForwardWriter fw,
      StandardResponseEntity entity) throws IOException {
    fw.writeObjectFieldStart("results");
    fw.writeObjectFieldStart("optionList");

    fw.startAttributeSequence();
    fw.writeStringField("title", optionList.getTitle());
    fw.writeStringField("description", optionList.getDescription());
    fw.endAttributeSequence();

    fw.writeArrayFieldStart("optionEntries");
    for (OptionEntry opt : optionList) {
      fw.writeStartEntity("option");
      fw.writeStringField("value", opt.getValue());
      fw.writeStringField("displayText", opt.getDisplayText());
      // Each option entity is closed before the next one starts; the two final writeEndObject
      // calls close optionList and then results.
      fw.writeEndObject();
    }
    fw.writeEndArray();

    fw.writeEndObject();
    fw.writeEndObject();

  }
}
