/*
 * Serves read-only product-definition endpoints under /products: the transaction list, one
 * transaction, one page of a transaction, and an option list. Each annotated GET method reads the
 * request's accept type and hands off to a public overload that takes it explicitly. That overload
 * starts a timing object, looks up the transaction definition, passes an outputter for the result
 * to generateResponse, answers RuntimeExceptions with NOT_FOUND and stops timing in finally. The
 * static create*URI methods build links back to these endpoints, filling template variables by
 * walking an entity's parent chain.
 */
package com.quatator.api.product;

import com.quatator.api.BaseResource;
import com.quatator.api.URIBuilder;
import com.quatator.api.outputter.PojoContainerOutputter;
import com.quatator.api.outputter.pojo.PojoCollectionContainer;
import com.quatator.api.outputter.pojo.PojoContainer;
import com.quatator.api.outputter.pojo.PojoObjectContainer;
import com.quatator.api.product.outputter.OptionListOutputter;
import com.quatator.api.product.outputter.PageOutputter;
import com.quatator.data.DataManager;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.optionutils.OptionList;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.id.Id;
import com.quatator.pagebuilder.Page;
import com.quatator.product.EntityType;
import com.quatator.rest.Status;
import com.quatator.shared.APException;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.PerfObject;
import com.quatator.version.VersionNumber;
import com.quatator.webshared.ControlData;
import com.quatator.workitem.context.WorkItemContext;
import com.quatator.workitem.context.WorkItemContextStore;
import com.quatator.workitem.model.IWorkItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/products")
public final class ProductResource extends BaseResource {

    /**
     * Delegates with the accept type of the current request, so the overload below can also be
     * called directly with any media type.
     */
    @GET
    @Path("/transactions")
    public Response getTransactions() {
        return getTransactions(getAccepts());
    }

    /**
     * Resource implementation of retrieving all available {@link com.quatator.api.product.pojo.Transaction}s.
     *
     * @param accepts
     *        Accept header of the request.
     *
     * @return A response that represents a result of the invocation of this resource using the given accept types.
     */
    public Response getTransactions(MediaType accepts) {

        final String functionName = "getTransactions";
        // Started before the try so that the finally block stops it on every return and exception
        // path.
        PerfObject perfObject = startPerfObject(functionName);

        try {
        	
            // Each definition is converted to its API POJO in the order the manager returns them;
            // an empty array gives an empty collection rather than an error.
            Transaction[] allTransactions = TransactionDefinitionManager.getAllTransactions();
   
            List<com.quatator.api.product.pojo.Transaction> pojoTransactions = new ArrayList<>();
            for (Transaction sdkTransaction : allTransactions) {
                com.quatator.api.product.pojo.Transaction pojoTransaction = new com.quatator.api.product.pojo.Transaction(sdkTransaction);
                pojoTransactions.add(pojoTransaction);
            }
            // The element class lets the container copy the list into a typed Transaction array
            // when its object is requested.
            PojoContainer pojoContainer = new PojoCollectionContainer("transactions", com.quatator.api.product.pojo.Transaction.class, pojoTransactions);
            
            return generateResponse(accepts, new PojoContainerOutputter(accepts, pojoContainer));

        } catch (RuntimeException tranNotFound) {
            // RuntimeException has to be caught before Exception because it is a subclass;
            // unchecked failures answer NOT_FOUND, while any other exception goes to the overload
            // without an explicit HTTP status.
            return generateExceptionResponse(accepts, tranNotFound, Status.PRODUCT_DEFINITION_ISSUE,
                                                functionName, Response.Status.NOT_FOUND);
        }
        catch (Exception exception) {
            return generateExceptionResponse(accepts, exception, Status.PRODUCT_DEFINITION_ISSUE, functionName);
        }
        finally {
            perfObject.stop();
        }
    }

    @GET
    @Path("/transactions/{tranid}")
    public Response getTransaction(@PathParam("tranid") String tranId,
                                  @QueryParam("work_item_id") Id workItemId,
                                  @QueryParam("version") VersionNumber version) {
        return getTransaction(getAccepts(), tranId, workItemId, version);
    }

    /**
     * Resource implementation of retrieving details for a specified
     * {@link com.quatator.api.product.pojo.Transaction} instance.
     * 
     * @param accepts
     *        Accept header of the request.
     * @param tranId
     *        ID of the {@link com.quatator.api.product.pojo.Transaction} we wish to retrieve.
     * @param workItemId
     *        ID of a specific WorkItem; not used when building the response.
     * @param version
     *        Version of the {@link com.quatator.api.product.pojo.Transaction} we wish to retrieve.
     *
     * @return A Response object that represents the successful or unsuccessful invokation of this resource.
     */
    public Response getTransaction(MediaType accepts, String tranId, Id workItemId, VersionNumber version) {

        final String functionName = "getTransaction";
        final PerfObject perfObject = startPerfObject(functionName);

        try {
        	// The version is passed through unchanged, null included when the query parameter is
        	// absent.
        	Transaction sdkTransaction = TransactionDefinitionManager.getTransaction(tranId,version);
        	
        	com.quatator.api.product.pojo.Transaction pojoTransaction = new com.quatator.api.product.pojo.Transaction(sdkTransaction);
        	// Wrapped as a single object under the name "transaction", so the container reports
        	// itself as not iterable.
        	PojoContainer pojoContainer = new PojoObjectContainer("transaction", pojoTransaction);
            return generateResponse(accepts, new PojoContainerOutputter(accepts, pojoContainer));
        } catch (RuntimeException tranNotFound) {
            return generateExceptionResponse(accepts, tranNotFound, Status.PRODUCT_DEFINITION_ISSUE,
                                             functionName, Response.Status.NOT_FOUND);
        } finally {
            perfObject.stop();
        }
    }

    @GET
    @Path("/transactions/{tranid}/pages/{pageid}")
    public Response getPage(@PathParam("tranid") String tranId,
                            @PathParam("pageid") String pageId,
                            @QueryParam("work_item_id") Id workItemId,
                            @QueryParam("entity_name") String entityName,
                            @QueryParam("entity_id")  String entityId,
                            @QueryParam("version") VersionNumber version) {

        return getPage(getAccepts(), tranId, pageId, workItemId, entityName, entityId, version);
    }

    public Response getPage(MediaType accepts, String tranId, String pageId, Id workItemId, String entityName,
                            String entityId, VersionNumber version) {

        final String functionName = "getPage";
        final PerfObject perfObject = startPerfObject(functionName);

        try {
            Transaction sdkTransaction = TransactionDefinitionManager.getTransaction(tranId,version);

            // The page is looked up by id within the requested version of the transaction and
            // rendered by PageOutputter rather than by the generic POJO outputter.
            Page page = sdkTransaction.getPage(pageId);

            return generateResponse(accepts, new PageOutputter(accepts, page));
        } catch (RuntimeException tranNotFound) {
            return generateExceptionResponse(accepts, tranNotFound, Status.PRODUCT_DEFINITION_ISSUE,
                                             functionName, Response.Status.NOT_FOUND);
        } finally {
            perfObject.stop();
        }
    }

    @GET
    @Path("/optionlistids/{listid}")
    public Response getOptionList(@PathParam("listid") OptionList.Key optionListKey,
                                  @QueryParam("work_item_id") Id workItemId,
                                  @QueryParam("entity_name") String entityName,
                                  @QueryParam("entity_id")  String entityId,
                                  @QueryParam("transaction_id") String transactionId,
                                  @QueryParam("page_id") String pageId,
                                  @QueryParam("field_id") String fieldId) {
        return getOptionList(getAccepts(), optionListKey, workItemId, entityName, entityId,
                                                  transactionId, pageId, fieldId);
    }

    public Response getOptionList(MediaType accepts, OptionList.Key optionListKey, Id workItemId, String entityName,
                                                     String entityId, String transactionId, String pageId, String fieldId) {

        final String functionName = "getOptionList";
        final PerfObject perfObject = startPerfObject(functionName);

        try {
            OptionList optionList = null;
            // Static lists are resolved by key alone, with no field or work-item context, so the
            // transaction, page and field parameters are not consulted.
            if(optionListKey.isStatic()) {
                optionList= OptionsMap.getOptionsList(optionListKey, null);
            } else {
                // Dynamic lists need the field they belong to; here the transaction is looked up
                // by id without a version.
                Transaction sdkTransaction = TransactionDefinitionManager.getTransaction(transactionId);
                DataManager dataManager = bringContextIntoScope(sdkTransaction, workItemId);

                Page page = sdkTransaction.getPage(pageId);
                BaseElement field = page.getBaseElement(fieldId);
                // Gives the field the control data naming the work item's default data collection
                // before OptionsMap builds the list from that field.
                field.setControlData(dataManager.getControlData());

                optionList= OptionsMap.getOptionsList(optionListKey, field);
            }

            return generateResponse(accepts, new OptionListOutputter(accepts, optionList));
        }
        catch (RuntimeException tranNotFound) {
            // Any unchecked failure from the static or the dynamic path is answered with
            // NOT_FOUND; checked exceptions fall through to the next handler.
            return generateExceptionResponse(accepts, tranNotFound, Status.PRODUCT_DEFINITION_ISSUE,
                                             functionName, Response.Status.NOT_FOUND);
        }
        catch (Exception exception) {
            return generateExceptionResponse(accepts, exception, Status.PRODUCT_DEFINITION_ISSUE, functionName);
        }
        finally {
            perfObject.stop();
        }
    }

    /**
     * A utility method used to create a DataManager whose control data names the default data collection
     * of the given WorkItem, if any.
     *
     * @param sdkTransaction Transaction used to load the WorkItemContext, if applicable
     * @param workItemId ID of the WorkItem; may be {@code null} or {@code -1} when there is none
     * @return DataManager holding control data whose default data collection is the WorkItem's data collection
     * name, or "none" when no WorkItem was loaded.
     */
    private DataManager bringContextIntoScope(Transaction sdkTransaction, Id workItemId) throws APException {

        IWorkItem workItem = null;

        // A null id or the value -1 means no work item: nothing is loaded and the default data
        // collection becomes "none".
        if (workItemId != null && workItemId.intValue() != -1) {

            // Loaded against the given transaction definition with the security profile of the
            // current request.
            WorkItemContext wiContext = WorkItemContextStore.load(workItemId, sdkTransaction, null, getSecurityProfile());
            workItem = wiContext.getWorkItem();
        }

        ControlData controlData = new ControlData();
        controlData.put("DEFAULT_DATA_COLLECTION", workItem != null ?
                                                                         workItem.getDataCollection().getName() : "none");
        // Only control data is supplied and the other three DataManager arguments are null, so the
        // result serves only to carry DEFAULT_DATA_COLLECTION to the field.
        return new DataManager(null, controlData, null, null);
    }

    /**
     * Recursively fills URI template variables from an entity and its ancestors, one variable per
     * level, until a null parent ends the walk. For a field inside a section of a page of a
     * transaction, the map ends up with fieldid, sectionid, pageid and tranid, each set to that
     * entity's unique id.
     */
    private static void buildProductMap(Map<String, String> variables, ITransactionEntity entity) {

        if (entity == null) {
            return;
        }

        String varName = null;

        if (entity.getEntityType().equals(EntityType.FIELD_ELEMENT)) {
            varName = "fieldid";
        } else if (entity.getEntityType().equals(EntityType.PAGE_ELEMENT)) {
            varName = "sectionid";
        } else if (entity.getEntityType().equals(EntityType.PAGE)) {
            varName = "pageid";
        } else if (entity.getEntityType().equals(EntityType.TRANSACTION)) {
            varName = "tranid";
        }

        // An entity of a type outside the four checked leaves varName null, and HashMap stores the
        // id under a null key.
        variables.put(varName, entity.getUniqueId());

        buildProductMap(variables, entity.getParent());
    }

    public static String createTransactionURI(String transactionId) {

        // Only the transaction id is needed, so no parent walk is done.
        Map<String, String> variables = new HashMap<String, String>();
        variables.put("tranid", transactionId);

        return URIBuilder.createURI(ProductResource.class, "/transactions/{tranid}", variables, null);
    }

    public static String createPageURI(Page page) {

        Map<String, String> variables = new HashMap<String, String>();
        // Walking up from the page supplies pageid and the ids of its ancestors, including tranid
        // when a transaction is reached.
        buildProductMap(variables, page);
        Map<String, String> queryParameters = null;

        // Roster pages also carry their data source as entity_name; other pages pass null query
        // parameters.
        if (page.isRoster()) {

            queryParameters = new HashMap<String, String>();
            queryParameters.put("entity_name", page.getDataSource());

        }

        return URIBuilder.createURI(ProductResource.class, "/transactions/{tranid}/pages/{pageid}", variables, queryParameters);
    }

    public static String createOptionListURI(BaseElement field, OptionList.Key key, Map<String, ? extends Object> queryParameters) {

        Map<String, String> variables = new HashMap<String, String>();
        buildProductMap(variables, field);
        // The template names only {listid}; the field and ancestor ids from the walk are passed
        // along with it in the same map.
        variables.put("listid", key.asString());

        String uriTemplate= "/optionlistids/{listid}";

        return URIBuilder.createURI(ProductResource.class, uriTemplate, variables, queryParameters);
    }
}
