/*
 * Writes a products array under results, with one product entity per held product: its attribute
 * block, an Atom link to the product's raw URI, an artifacts array and a dependencies array. The
 * artifact and dependency bodies come from the static render methods of ArtifactOutputter and
 * DependencyOutputter, while this class opens and closes each entity around them. The
 * returnArtifactContent flag set at construction goes to every artifact, so it applies to the
 * whole response.
 */
package com.quatator.api.product.outputter;

import com.quatator.api.product.RawProductResource;
import com.quatator.product.Artifact;
import com.quatator.product.Dependency;
import com.quatator.product.Product;
import com.quatator.resource.ResourceException;
import com.quatator.rest.AtomLink;
import com.quatator.rest.ParameterNames;
import com.quatator.rest.StandardOutputter;
import com.quatator.rest.StandardResponseEntity;
import com.quatator.rest.forwardwriter.IForwardWriter;

import java.io.IOException;
import java.util.Arrays;

import javax.ws.rs.core.MediaType;

public class ProductOutputter extends StandardOutputter {
  private final Product[] products;
  private final boolean returnArtifactContent;

  public ProductOutputter(final MediaType mediaType,
      final Product[] products, final boolean returnArtifactContent) {
    super(mediaType);
    // The array is copied, so later changes to the caller's array do not change what is rendered,
    // though the Product objects are shared; a null array throws NullPointerException here.
    this.products = Arrays.copyOf(products, products.length);
    this.returnArtifactContent = returnArtifactContent;
  }

  public ProductOutputter(final MediaType mediaType,
      final Product product, final boolean returnArtifactContent) {
    super(mediaType);
    // The single-product form wraps the product in a one-element array so that renderResults
    // treats both forms the same way.
    this.products = new Product[1];
    this.products[0] = product;
    this.returnArtifactContent = returnArtifactContent;
  }

  @Override
  protected void renderResults(final IForwardWriter fw,
      final StandardResponseEntity entity) throws IOException {
    fw.writeObjectFieldStart("results");
    fw.writeArrayFieldStart("products");
    for (final Product product : products) {
      fw.writeStartEntity("product");
      // product attributes
      fw.startAttributeSequence();
      fw.writeStringField("type", product.getType());
      // The version is written through toString, so a product with a null version fails at this
      // point.
      fw.writeStringField("version", product.getVersion()
          .toString());
      fw.writeStringField("id", product.getId());
      fw.writeStringField("path", product.getPath());
      fw.writeStringField("title", product.getTitle());
      fw.writeStringField("description", product
          .getDescription());
      fw.endAttributeSequence();
      // get the uri for the product
      fw.writeObjectField("link", new AtomLink(
          RawProductResource.createProductURI(product),
          ParameterNames.RAW_PRODUCT_ARTIFACT_PARAMETERS));
      // A ResourceException while reading artifacts, dependencies or artifact content is rethrown
      // as IOException; by then the product's attributes and link are already written and the
      // product entity is left unclosed.
      try {
        // artifacts
        fw.writeArrayFieldStart("artifacts");

        for (final Artifact artifact : product.getArtifacts()) {
          fw.writeStartEntity("artifact");
          // Each artifact gets its own entity here, and render fills it with attributes, a link
          // and, if the flag is set, content.
          ArtifactOutputter.render(fw, artifact,
              returnArtifactContent);
          fw.writeEndObject();
        }

        fw.writeEndArray();

        // dependencies
        fw.writeArrayFieldStart("dependencies");
        for (final Dependency dependency : product.getDependencies()) {
          fw.writeStartEntity("dependency");
          DependencyOutputter.render(fw, dependency);
          fw.writeEndObject();
        }
        fw.writeEndArray();

      } catch (final ResourceException resourceException) {
        throw new IOException(resourceException);
      }
      fw.writeEndObject();
    }
    fw.writeEndArray();
    fw.writeEndObject();
  }
}
