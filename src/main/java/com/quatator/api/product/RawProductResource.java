package com.quatator.api.product;

import com.quatator.api.BaseResource;
import com.quatator.api.URIBuilder;
import com.quatator.api.product.outputter.ArtifactOutputter;
import com.quatator.api.product.outputter.DependencyOutputter;
import com.quatator.api.product.outputter.ProductOutputter;
import com.quatator.id.Id;
import com.quatator.product.Artifact;
import com.quatator.product.Dependency;
import com.quatator.product.Product;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.product.VersionKey;
import com.quatator.product.install.ExportManager;
import com.quatator.product.install.validate.ArtifactValidator;
import com.quatator.product.install.validate.ArtifactValidatorFactory;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.rest.IConstants;
import com.quatator.rest.StandardResponseEntity;
import com.quatator.rest.Status;
import com.quatator.shared.APException;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.PerfObject;
import com.quatator.version.VersionNumber;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/**
 * The Class RawProductResource which represents product/artifact/dependency
 * level CRUD APIs available to clients.
 */
@Path(value = "/resources")
public class RawProductResource extends BaseResource {

    /**
     * Create URI to this resource.
     *
     * @param product the product to use for generating URI elements.
     * @return the URI to this resource.
     */
    public static String createProductURI(final Product product) {
        // The map keys must match the placeholders in the template, here "productid". A key with
        // no matching placeholder leaves that part of the URI unfilled.
        final Map<String, String> variables = new HashMap<>();
        variables.put("productid", product.getId());
        final String uriTemplate = "/products/{productid}";
        return URIBuilder.createURI(RawProductResource.class, uriTemplate, variables, null);
    }

    /**
     * Create URI to this resource.
     *
     * @param artifact the artifact to use for generating URI elements.
     * @return the URI to this resource.
     */
    public static String createArtifactURI(final Artifact artifact) {
        final Map<String, String> variables = new HashMap<>();
        // Artifact URIs are nested under the owning product, so both ids are required.
        variables.put("productid", artifact.getProduct().getId());
        variables.put("artifactid", artifact.getId());
        final String uriTemplate = "/products/{productid}/artifacts/{artifactid}";
        return URIBuilder.createURI(RawProductResource.class, uriTemplate, variables, null);
    }

    /**
     * Create URI to this resource.
     *
     * @param dependency the dependency to use for generating URI elements.
     * @return the URI to this resource.
     */
    public static String createDependencyURI(final Dependency dependency) {
        final Map<String, String> variables = new HashMap<>();
        // Dependency URIs are nested under the owning product in the same way as artifact URIs.
        variables.put("productid", dependency.getProduct().getId());
        variables.put("dependencyid", dependency.getId());
        final String uriTemplate = "/products/{productid}/dependencies/{dependencyid}";
        return URIBuilder.createURI(RawProductResource.class, uriTemplate, variables, null);
    }

    /**
     * Gets the product.
     *
     * @param productId the product ID
     * @param returnArtifactMetaData the return artifact meta data
     * @return the product
     */
    @GET
    @Path(value = "/products/{productid}")
    @Produces(value = { "text/xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_ATOM_XML,
            MediaType.APPLICATION_JSON, MediaType.WILDCARD, "application/zip", "application/octet-stream" })
    public Response getProduct(@PathParam("productid") final Id productId,
            @QueryParam("return_artifact_meta_data") final boolean returnArtifactMetaData) {
        // Each annotated endpoint reads the Accept media type and passes it to a public overload,
        // so other Java code can call the same logic with an explicit media type and no HTTP
        // request.
        return this.getProduct(this.getAccepts(), productId, returnArtifactMetaData);

    }

    /**
     * Gets the product.
     *
     * @param accepts the accepts
     * @param productId the product ID
     * @param returnArtifactMetaData the return artifact meta data
     * @return the product
     */
    public Response getProduct(final MediaType accepts, final Id productId, final boolean returnArtifactMetaData) {

        final String functionName = "getProduct";
        final PerfObject perf = this.startPerfObject(functionName);
        try {

            final Response.ResponseBuilder builder = this.getBuilder(accepts);
            // A wildcard Accept is answered as a zip archive. The wildcard also satisfies the
            // export test below, so the content type set here and the zip body always agree.
            if (accepts.equals(MediaType.WILDCARD_TYPE)) {
                builder.type("application/zip");
            } else {
                builder.type(accepts);
            }

            final Product product = ProductDefinitionsManager.get().getProduct(productId);
            // Zip, octet-stream and wildcard requests all get a file export. Every other media
            // type gets a serialized description of the product instead.
            if (accepts.equals(IConstants.ZIP_MEDIA_TYPE) || accepts.equals(MediaType.WILDCARD_TYPE)
                    || accepts.equals(MediaType.APPLICATION_OCTET_STREAM_TYPE)) {
                // The archive holds the requested product together with everything
                // getSelfAndAllDependencies returns, not the single product alone.
                final Product[] products = product.getSelfAndAllDependencies();
                final File zipFile = this.exportProducts(products);
                builder.entity((StreamingOutput) out -> ExportManager.send(zipFile, out));
            } else {
                builder.entity(StandardResponseEntity.create()
                        .generate(accepts, new ProductOutputter(accepts, product, returnArtifactMetaData)));
            }
            return builder.build();
        } catch (final ResourceException x) {
            return this.generateExceptionResponse(accepts, x, Status.PRODUCT_DEFINITION_ISSUE, functionName,
                    Response.Status.NOT_FOUND);

        } catch (final Exception x) {
            return this.generateExceptionResponse(accepts, x, Status.PRODUCT_DEFINITION_ISSUE, functionName);
        } finally {
            // The timer is stopped in finally, so timings are recorded for failed requests as well
            // as successful ones.
            perf.stop();
        }
    }

    /**
     * Adds the product.
     *
     * @param rawProduct the POJO product (raw)
     * @return the response
     */
    @POST
    @Path(value = "/products")
    @Consumes(value = { "text/xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response addProduct(final com.quatator.api.product.pojo.Product rawProduct) {
        return this.addProduct(this.getAccepts(), rawProduct);
    }

    /**
     * Adds the product.
     *
     * @param accepts the media type that the client has asked for
     * @param rawProduct the POJO product (raw)
     * @return the response
     */
    public Response addProduct(final MediaType accepts, final com.quatator.api.product.pojo.Product rawProduct) {
        final String functionName = "addProduct";
        final PerfObject perf = this.startPerfObject(functionName);
        try {
            // Adding passes false to validateSelf, while updating passes true. Keep the flag
            // matched to the operation.
            rawProduct.validateSelf(false);

            final ProductDefinitionsManager pdm = ProductDefinitionsManager.get();

            /*
             * Did the user already create this product?
             */
            Product product = pdm.getProductByPath(rawProduct.getPath());
            if (product != null) {
                throw new ResourceException("Existing product id:" + product.getId() + " already exists with the path value: " + product.getPath());
            }

            final String versionValue = rawProduct.getVersion();
            // The version text is parsed here. A value VersionNumber cannot parse fails the
            // request through the generic exception branch.
            final VersionNumber version = new VersionNumber(versionValue);
            final VersionKey versionKey = new VersionKey(rawProduct.getType(), version);

            product = pdm.getProduct(versionKey, false);
            if (product != null) {
                throw new ResourceException("Existing product id:" + product.getId() + "  already exists for type/version values: " + versionKey);
            }

            // The product is created, filled from the request and registered before commit. Commit
            // is reached only if every earlier step succeeds.
            product = pdm.createProduct();
            rawProduct.transferTo(product);
            pdm.addProduct(product);
            pdm.commit();
            return this.generateResponse(accepts, new ProductOutputter(accepts, product, false));

        } catch (final Exception x) {
            // The duplicate-path and duplicate-version ResourceExceptions above land here. This
            // method has no separate ResourceException branch, so they get the default error
            // status, not 404.
            return this.generateExceptionResponse(accepts, x, Status.PRODUCT_DEFINITION_ISSUE, functionName);
        } finally {
            perf.stop();
        }
    }

    /**
     * Update product.
     *
     * @param rawProduct the POJO product (raw) with new attributes.
     * @return the response
     */
    @PUT
    @Path(value = "/products")
    @Consumes(value = { "text/xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response updateProduct(final com.quatator.api.product.pojo.Product rawProduct) {
        return this.updateProduct(this.getAccepts(), rawProduct);
    }

    /**
     * Update product.
     *
     * @param accepts the media type that the client has asked for
     * @param rawProduct the POJO product (raw) with new attributes
     * @return the response
     */
    public Response updateProduct(final MediaType accepts, final com.quatator.api.product.pojo.Product rawProduct) {
        final String functionName = "updateProduct";
        final PerfObject perf = this.startPerfObject(functionName);
        try {
            // Updates validate with true, the counterpart of the false used when adding.
            rawProduct.validateSelf(true);

            final ProductDefinitionsManager pdm = ProductDefinitionsManager.get();
            // The product to update is chosen by the id in the request body, because this PUT path
            // carries no product id.
            final Product product = pdm.getProduct(rawProduct.id());
            rawProduct.transferTo(product);
            pdm.commit();

            return this.generateResponse(accepts, new ProductOutputter(accepts, product, false));

        } catch (final Exception x) {
            return this.generateExceptionResponse(accepts, x, Status.PRODUCT_DEFINITION_ISSUE, functionName);
        } finally {
            perf.stop();
        }
    }

    /**
     * Deletes the product.
     *
     * @param productId the product ID
     * @return the response
     */
    @DELETE
    @Path(value = "/products/{productid}")
    public Response deleteProduct(@PathParam("productid") final Id productId) {
        // DELETE needs only the ids in the path. There is no request body.
        return this.deleteProduct(this.getAccepts(), productId);
    }

    /**
     * Delete product.
     *
     * @param accepts the media type that the client has asked for
     * @param productId the product's id
     * @return the response
     */
    public Response deleteProduct(final MediaType accepts, final Id productId) {

        final String functionName = "deleteProduct";
        final PerfObject perf = this.startPerfObject(functionName);
        try {

            final ProductDefinitionsManager pdm = ProductDefinitionsManager.get();
            // The manager deletes by the string form of the id.
            pdm.deleteProduct(productId.toString());
            pdm.commit();
            return this.generateResponse(accepts);

        } catch (final Exception x) {
            return this.generateExceptionResponse(accepts, x, Status.PRODUCT_DEFINITION_ISSUE, functionName);
        } finally {
            perf.stop();
        }

    }

    /**
     * Gets the artifact.
     *
     * @param productId the product's id
     * @param artifactId the artifact's id.
     * @param returnArtifactMetaData the return artifact meta data
     * @return the artifact
     */
    @GET
    @Path(value = "/products/{productid}/artifacts/{artifactid}")
    @Produces(value = { "text/xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response getArtifact(@PathParam("productid") final Id productId, @PathParam("artifactid") final Id artifactId,
            @QueryParam("return_artifact_meta_data") final boolean returnArtifactMetaData) {
        return this.getArtifact(this.getAccepts(), productId, artifactId, returnArtifactMetaData);

    }

    /**
     * Gets the artifact.
     *
     * @param accepts the media type that the client has asked for
     * @param productId the product's id
     * @param artifactId the artifact's id.
     * @param returnArtifactMetaData true to yield the meta data attached to this artifact also
     * @return the artifact
     */
    public Response getArtifact(final MediaType accepts, final Id productId, final Id artifactId, final boolean returnArtifactMetaData) {

        final String functionName = "getArtifact";
        final PerfObject perf = this.startPerfObject(functionName);
        try {

            final Product product = ProductDefinitionsManager.get().getProduct(productId);
            // Here the product and artifact lookups have no 404 branch. Any failure gets the
            // default error status.
            final Artifact artifact = product.getArtifact(artifactId);

            return this.generateResponse(accepts, new ArtifactOutputter(accepts, artifact, returnArtifactMetaData));

        } catch (final Exception x) {
            return this.generateExceptionResponse(accepts, x, Status.PRODUCT_DEFINITION_ISSUE, functionName);
        } finally {
            perf.stop();
        }
    }

    /**
     * Add artifact.
     *
     * @param productId the product's id.
     * @param artifact the artifact to add to this product
     * @return the response
     */
    @POST
    @Path(value = "/products/{productid}/artifacts")
    @Consumes(value = { "text/xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response addArtifact(@PathParam("productid") final Id productId, final com.quatator.api.product.pojo.Artifact artifact) {
        return this.addArtifact(this.getAccepts(), productId, artifact);
    }

    /**
     * Add artifact.
     *
     * @param accepts the media type that the client has asked for
     * @param productId the product's id
     * @param artifact the artifact to be added.
     * @return the response
     */
    public Response addArtifact(final MediaType accepts, final Id productId, final com.quatator.api.product.pojo.Artifact artifact) {
        final String functionName = "addArtifact";
        final PerfObject perf = this.startPerfObject(functionName);
        try {

            artifact.validateSelf(false);

            final ProductDefinitionsManager pdm = ProductDefinitionsManager.get();
            final Product product = pdm.getProduct(productId);

            final Artifact realArtifact = product.createArtifact();

            artifact.transferTo(realArtifact);

            final ArtifactValidator validator = ArtifactValidatorFactory.get().create(realArtifact);
            // Validation runs after the request data is copied in but before the artifact is added
            // to the product and committed. A rejected artifact is therefore never added or
            // committed.
            validator.validate(true);

            product.addArtifact(realArtifact, true);
            pdm.commit();
            // Only property-file artifacts trigger a refresh of the manager, and only after the
            // commit has succeeded.
            if (realArtifact.getResourceType().equals(ResourceType.PROPERTY_FILE)) {
                pdm.refresh();
            }

            // The reply after adding or updating always includes artifact meta data, whatever the
            // caller asked for.
            return this.generateResponse(accepts, new ArtifactOutputter(accepts, realArtifact, true));
        } catch (final Exception x) {
            return this.generateExceptionResponse(accepts, x, Status.PRODUCT_DEFINITION_ISSUE, functionName);
        } finally {
            perf.stop();
        }

    }

    /**
     * Update artifact.
     *
     * @param productId the product's id
     * @param artifact the arifact with attribute updates.
     * @return the response
     */
    @PUT
    @Path(value = "/products/{productid}/artifacts")
    @Consumes(value = { "text/xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response updateArtifact(@PathParam("productid") final Id productId, final com.quatator.api.product.pojo.Artifact artifact) {
        return this.updateArtifact(this.getAccepts(), productId, artifact);
    }

    /**
     * Update artifact.
     *
     * @param accepts the media type that the client has asked for
     * @param productId the product's id
     * @param artifact the arifact with attribute updates.
     * @return the response
     */
    public Response updateArtifact(final MediaType accepts, final Id productId, final com.quatator.api.product.pojo.Artifact artifact) {

        final String functionName = "updateArtifact";
        final PerfObject perf = this.startPerfObject(functionName);
        try {
            artifact.validateSelf(true);

            final ProductDefinitionsManager pdm = ProductDefinitionsManager.get();
            final Product product = pdm.getProduct(productId);

            // The artifact is chosen by the id in the request body. The path names only the
            // product.
            final Artifact realArtifact = product.getArtifact(artifact.id());

            artifact.transferTo(realArtifact);
            artifact.transferTo(realArtifact);

            final ArtifactValidator validator = ArtifactValidatorFactory.get().create(realArtifact);
            validator.validate(true);

            pdm.commit();

            // As when adding, a refresh follows the commit only for property-file artifacts.
            if (realArtifact.getResourceType().equals(ResourceType.PROPERTY_FILE)) {
                pdm.refresh();
            }

            return this.generateResponse(accepts, new ArtifactOutputter(accepts, realArtifact, true));

        } catch (final ResourceException tranNotFound) {
            return this.generateExceptionResponse(accepts, tranNotFound, Status.PRODUCT_DEFINITION_ISSUE, functionName, Response.Status.NOT_FOUND);
        } catch (final Exception x) {
            return this.generateExceptionResponse(accepts, x, Status.PRODUCT_DEFINITION_ISSUE, functionName);
        } finally {
            perf.stop();
        }
    }

    /**
     * Delete artifact.
     *
     * @param productId the product's id.
     * @param artifactId the artifact's id.
     * @return the response
     */
    @DELETE
    @Path(value = "/products/{productid}/artifacts/{artifactid}")
    @Produces(value = { "text/xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response deleteArtifact(@PathParam("productid") final Id productId, @PathParam("artifactid") final Id artifactId) {
        return this.deleteArtifact(this.getAccepts(), productId, artifactId);
    }

    /**
     * Delete artifact.
     *
     * @param accepts the media type that the client has asked for
     * @param productId the product's id
     * @param artifactId the artifacts id
     * @return the response
     */
    public Response deleteArtifact(final MediaType accepts, final Id productId, final Id artifactId) {

        final String functionName = "deleteArtifact";
        final PerfObject perf = this.startPerfObject(functionName);
        try {

            final ProductDefinitionsManager pdm = ProductDefinitionsManager.get();
            final Product product = pdm.getProduct(productId);
            // The artifact is looked up first, and the id it reports is the one handed to
            // deleteArtifact.
            final Artifact artifact = product.getArtifact(artifactId);

            product.deleteArtifact(artifact.getId());
            pdm.commit();

            return this.generateResponse(accepts);

        } catch (final ResourceException tranNotFound) {
            return this.generateExceptionResponse(accepts, tranNotFound, Status.PRODUCT_DEFINITION_ISSUE, functionName, Response.Status.NOT_FOUND);
        } catch (final Exception x) {
            return this.generateExceptionResponse(accepts, x, Status.PRODUCT_DEFINITION_ISSUE, functionName);
        } finally {
            perf.stop();
        }
    }

    /**
     * Gets the dependency.
     *
     * @param productId the product ID
     * @param dependencyId the dependency ID
     * @return the dependency
     */
    @GET
    @Path(value = "/products/{productid}/dependencies/{dependencyid}")
    @Produces(value = { "text/xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response getDependency(@PathParam("productid") final Id productId, @PathParam("dependencyid") final Id dependencyId) {
        return this.getDependency(this.getAccepts(), productId, dependencyId);

    }

    /**
     * Gets the dependency.
     *
     * @param accepts the accepts mediatype
     * @param productId the product ID
     * @param dependencyId the dependency's ID
     * @return the response
     */
    public Response getDependency(final MediaType accepts, final Id productId, final Id dependencyId) {

        final String functionName = "getDependency";
        final PerfObject perf = this.startPerfObject(functionName);
        try {

            final Product product = ProductDefinitionsManager.get().getProduct(productId);
            final Dependency dependency = product.getDependency(dependencyId);

            return this.generateResponse(accepts, new DependencyOutputter(accepts, dependency));
        } catch (final ResourceException tranNotFound) {
            return this.generateExceptionResponse(accepts, tranNotFound, Status.PRODUCT_DEFINITION_ISSUE, functionName, Response.Status.NOT_FOUND);
        } catch (final Exception x) {
            return this.generateExceptionResponse(accepts, x, Status.PRODUCT_DEFINITION_ISSUE, functionName);
        } finally {
            perf.stop();
        }
    }

    /**
     * Adds the dependency.
     *
     * @param productId the product ID where the dependency should be placed
     * @param dependency the dependency to add
     * @return the response
     */
    @POST
    @Path(value = "/products/{productid}/dependencies")
    @Consumes(value = { "text/xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response addDependency(@PathParam("productid") final Id productId, final com.quatator.api.product.pojo.Dependency dependency) {
        return this.addDependency(this.getAccepts(), productId, dependency);
    }

    /**
     * Adds the dependency.
     *
     * @param accepts the media type that the client has asked for
     * @param productId the product ID where the dependency should be placed
     * @param rawdependency the dependency to add
     * @return the response
     */
    public Response addDependency(final MediaType accepts, final Id productId, final com.quatator.api.product.pojo.Dependency rawdependency) {

        final String functionName = "addDependency";
        final PerfObject perf = this.startPerfObject(functionName);
        try {

            rawdependency.validateSelf(false);

            final ProductDefinitionsManager pdm = ProductDefinitionsManager.get();
            final Product product = pdm.getProduct(productId);

            final Dependency dependency = product.createDependency();

            // Unlike artifacts, dependency data is copied with the manager passed in.
            rawdependency.transferTo(dependency, pdm);

            // The dependency is attached to the product before commit. A failure in transfer or
            // add skips the commit.
            product.addDependency(dependency);

            pdm.commit();

            return this.generateResponse(accepts, new DependencyOutputter(accepts, dependency));
        } catch (final Exception x) {
            return this.generateExceptionResponse(accepts, x, Status.PRODUCT_DEFINITION_ISSUE, functionName);
        } finally {
            perf.stop();
        }
    }

    /**
     * update a dependency.
     *
     * @param productId the product ID with the dependency
     * @param rawdependency the dependency updates
     * @return the response
     */
    @PUT
    @Path(value = "/products/{productid}/dependencies")
    @Consumes(value = { "text/xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response updateDependency(@PathParam("productid") final Id productId, final com.quatator.api.product.pojo.Dependency rawdependency) {
        return this.updateDependency(this.getAccepts(), productId, rawdependency);
    }

    /**
     * update a dependency.
     *
     * @param accepts the media type that the client has asked for
     * @param productId the product ID with the dependency
     * @param rawdependency the dependency updates
     * @return the response
     */
    public Response updateDependency(final MediaType accepts, final Id productId, final com.quatator.api.product.pojo.Dependency rawdependency) {
        final String functionName = "updateDependency";
        final PerfObject perf = this.startPerfObject(functionName);
        try {
            rawdependency.validateSelf(true);

            final ProductDefinitionsManager pdm = ProductDefinitionsManager.get();
            final Product product = pdm.getProduct(productId);

            // The dependency to update is chosen by the id in the request body, within the product
            // named in the path.
            final Dependency realDependency = product.getDependency(rawdependency.id());
            rawdependency.transferTo(realDependency, pdm);

            pdm.commit();

            return this.generateResponse(accepts, new DependencyOutputter(accepts, realDependency));

        } catch (final Exception x) {
            return this.generateExceptionResponse(accepts, x, Status.PRODUCT_DEFINITION_ISSUE, functionName);
        } finally {
            perf.stop();
        }
    }

    /**
     * Delete dependency.
     *
     * @param productId the product ID.
     * @param dependencyId the depenencyId to delete
     * @return the response
     */
    @DELETE
    @Path(value = "/products/{productid}/dependencies/{dependencyid}")
    @Produces(value = { "text/xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response deleteDependency(@PathParam("productid") final Id productId,
            @PathParam("dependencyid") final Id dependencyId) {
        return this.deleteDependency(this.getAccepts(), productId, dependencyId);
    }

    /**
     * Delete dependency.
     *
     * @param accepts the media type that the client has asked for
     * @param productId the product ID
     * @param dependencyId the dependency ID
     * @return the response
     */
    public Response deleteDependency(final MediaType accepts, final Id productId, final Id dependencyId) {

        final String functionName = "deleteDependency";
        final PerfObject perf = this.startPerfObject(functionName);
        try {

            final ProductDefinitionsManager pdm = ProductDefinitionsManager.get();
            final Product product = pdm.getProduct(productId);
            // The dependency is looked up before deletion, and the id it reports is the one
            // removed.
            final Dependency dependency = product.getDependency(dependencyId);

            product.deleteDependency(dependency.getId());
            pdm.commit();

            return this.generateResponse(accepts);

        } catch (final ResourceException tranNotFound) {
            return this.generateExceptionResponse(accepts, tranNotFound, Status.PRODUCT_DEFINITION_ISSUE, functionName, Response.Status.NOT_FOUND);
        } catch (final Exception x) {
            return this.generateExceptionResponse(accepts, x, Status.PRODUCT_DEFINITION_ISSUE, functionName);
        } finally {
            perf.stop();
        }
    }

    /**
     * Export products.
     *
     * @param products the products
     * @return the file
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws APException the AP exception
     */
    private File exportProducts(final Product[] products) throws IOException, APException {
        final ProductDefinitionsManager pdm = ProductDefinitionsManager.get();

        // Exported files are resolved against the manager's resources root.
        final ExportManager exportManager = new ExportManager(new File(pdm.getResourcesRoot()), null, pdm);
        // Copying into a HashSet drops array entries that are equal to one another, so a product
        // listed twice is handed to the exporter once. The set carries no order, so the export
        // sequence does not follow the array.
        final Set<Product> productsToExport = (Set<Product>) ArrayHelper.copyToCollection(products, 0, new HashSet<Product>());
        return exportManager.export(productsToExport);
    }

    /**
     * Export products.
     *
     * @param returnArtifactMetaData the return artifact meta data
     * @return the zip file entity
     */
    @GET
    @Path(value = "/products")
    @Produces(value = { "text/xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_ATOM_XML,
            MediaType.APPLICATION_JSON, MediaType.WILDCARD, "application/zip", "application/octet-stream" })
    public Response exportProducts(@QueryParam("return_artifact_meta_data") final boolean returnArtifactMetaData) {
        return this.exportProducts(this.getAccepts(), returnArtifactMetaData);
    }

    /**
     * Export products.
     *
     * @param accepts the accepts
     * @param returnArtifactMetaData the return artifact meta data
     * @return the zip file entity
     */
    public Response exportProducts(final MediaType accepts, final boolean returnArtifactMetaData) {

        final String functionName = "exportProducts";
        final PerfObject perf = this.startPerfObject(functionName);
        // The builder is created outside the try block. An exception thrown by getBuilder here
        // propagates to the caller instead of becoming an error response, unlike in getProduct.
        final Response.ResponseBuilder builder = this.getBuilder(accepts);
        try {
            // A wildcard Accept is mapped to zip, the same as for a single product.
            if (accepts.equals(MediaType.WILDCARD_TYPE)) {
                builder.type("application/zip");
            } else {
                builder.type(accepts);
            }

            final ProductDefinitionsManager pdm = ProductDefinitionsManager.get();
            // This export covers every product known to the manager, not just one product and its
            // dependencies.
            final Product[] products = pdm.getProducts();
            if (accepts.equals(IConstants.ZIP_MEDIA_TYPE) || accepts.equals(MediaType.WILDCARD_TYPE)
                    || accepts.equals(MediaType.APPLICATION_OCTET_STREAM_TYPE)) {
                final File zipFile = this.exportProducts(products);
                builder.entity((StreamingOutput) out -> ExportManager.send(zipFile, out));
            } else {
                // JSON and ATOM+XML type content can be sent:
                builder.entity(StandardResponseEntity.create()
                        .generate(accepts, new ProductOutputter(accepts, products, returnArtifactMetaData)));
            }

            return builder.build();

        } catch (final Exception x) {
            return this.generateExceptionResponse(accepts, x, Status.PRODUCT_DEFINITION_ISSUE, functionName);
        } finally {
            perf.stop();
        }
    }
}
