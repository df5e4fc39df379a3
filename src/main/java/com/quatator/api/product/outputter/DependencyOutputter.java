/*
 * Writes one product dependency under results then dependency: an attribute block with its id,
 * referenced product type and version, then an Atom link to the dependency's raw-product URI. The
 * static render holds the field output so that ProductOutputter can reuse it inside its own
 * dependency entities.
 */
package com.quatator.api.product.outputter;

import com.quatator.api.product.RawProductResource;
import com.quatator.product.Dependency;
import com.quatator.rest.AtomLink;
import com.quatator.rest.StandardOutputter;
import com.quatator.rest.StandardResponseEntity;
import com.quatator.rest.forwardwriter.IForwardWriter;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

public class DependencyOutputter extends StandardOutputter {
  private final Dependency dependency;

  public DependencyOutputter(final MediaType mediaType,
    final Dependency dependency) {
    super(mediaType);
    this.dependency = dependency;
  }

  @Override
  protected void renderResults(final IForwardWriter fw,
      final StandardResponseEntity entity) throws IOException {
    fw.writeObjectFieldStart("results");
    fw.writeObjectFieldStart("dependency");
    render(fw, dependency);
    fw.writeEndObject();
    fw.writeEndObject();
  }

  public static void render(final IForwardWriter fw,
    final Dependency dependency) throws IOException {
    fw.startAttributeSequence();
    fw.writeStringField("id", dependency.getId());
    fw.writeStringField("productRefType", dependency
      .getProductRefType());
    // The version is turned into text with toString, so a null version makes this throw
    // NullPointerException.
    fw.writeStringField("version", dependency.getProductRefVersion()
      .toString());
    fw.endAttributeSequence();
    // Unlike the artifact and product links, this link is built without a parameter-name list.
    fw.writeObjectField("link", new AtomLink(RawProductResource
      .createDependencyURI(dependency)));
  }
}
