/*
 * Writes one product artifact through a forward writer, nested as results then artifact.
 * renderResults opens those two objects and hands the body to the static render, which writes an
 * attribute block, an Atom link built from the artifact's raw-product URI and, only when the
 * constructor flag is set, the artifact's metadata as content. ProductOutputter also calls render
 * for each artifact, so render writes fields only and leaves opening and closing the entity to its
 * caller.
 */
package com.quatator.api.product.outputter;

import com.quatator.api.product.RawProductResource;
import com.quatator.product.Artifact;
import com.quatator.resource.ResourceException;
import com.quatator.rest.AtomLink;
import com.quatator.rest.ParameterNames;
import com.quatator.rest.StandardOutputter;
import com.quatator.rest.StandardResponseEntity;
import com.quatator.rest.forwardwriter.IForwardWriter;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

public class ArtifactOutputter extends StandardOutputter {
  private final Artifact artifact;
  private final boolean returnArtifactContent;

  public ArtifactOutputter(final MediaType mediaType,
    final Artifact artifact, final boolean returnArtifactContent) {
    super(mediaType);
    this.artifact = artifact;
    this.returnArtifactContent = returnArtifactContent;
  }

  @Override
  protected void renderResults(final IForwardWriter fw,
      final StandardResponseEntity entity) throws IOException {
    fw.writeObjectFieldStart("results");
    fw.writeObjectFieldStart("artifact");
    // render writes only fields, so the two writeEndObject calls below close the artifact and
    // results objects in the reverse order of their opening.
    render(fw, artifact, returnArtifactContent);
    fw.writeEndObject();
    fw.writeEndObject();
  }

  public static void render(final IForwardWriter fw,
    final Artifact artifact, final boolean returnArtifactContent)
    throws IOException {
    // attributes
    fw.startAttributeSequence();
    fw.writeStringField("type", artifact.getResourceType().getType());
    fw.writeStringField("id", artifact.getId());
    fw.writeStringField("resourceId", artifact.getResourceId());
    fw.writeStringField("title", artifact.getTitle());
    fw.writeStringField("description", artifact.getDescription());
    fw.endAttributeSequence();

    // get the uri for this artifact
    fw.writeObjectField("link", new AtomLink(
      RawProductResource.createArtifactURI(artifact),
      ParameterNames.RAW_PRODUCT_ARTIFACT_PARAMETERS));
    // A ResourceException from loading the metadata is wrapped in IOException to fit the writer's
    // signature; by then the attributes and link have already gone to the writer.
    try {
      if (returnArtifactContent) {
        fw.writeObjectField("content", artifact.getMetaData(true));
      }
    } catch (final ResourceException resourceException) {
      throw new IOException(resourceException);
    }
  }
}
