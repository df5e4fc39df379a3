/*
 * Exposes work item assistant operations over JAX-RS under /workitemassistants: reading assistant
 * data, adding and deleting comments, deleting file attachments and renaming them. Each annotated
 * endpoint reads its query, path or form parameters and hands off to a public overload that takes
 * the accept media type. Most paths first check the section and transaction through
 * WorkitemAssistantVerifier. Each overload times itself with a PerfObject, calls the operation
 * provider, and turns success into a response and any caught exception into an error response with
 * Status.QUERY_INFO_ACCESS_ISSUE. The security profile comes from BaseResource and is either
 * passed down or read again where needed.
 */
package com.quatator.api.workitemassistant;

import com.quatator.api.BaseResource;
import com.quatator.api.outputter.PojoContainerOutputter;
import com.quatator.api.outputter.pojo.PojoContainer;
import com.quatator.api.outputter.pojo.PojoObjectContainer;
import com.quatator.api.workitemassistant.pojo.WorkitemAssistantData;
import com.quatator.api.workitemassistant.verfication.WorkitemAssistantVerifier;
import com.quatator.rest.RestValidationException;
import com.quatator.rest.Status;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.utils.PerfObject;
import com.quatator.workitemassistant.IWorkitemAssistantOperationProvider;
import com.quatator.workitemassistant.WorkitemAssistantOperationProvider;

import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path ( "/workitemassistants" )
public class WorkitemAssistantResource extends BaseResource {

  /**
   * Get all Work Item Assistants for this work Item.
   * 
   * @param workItemId
   * @param transactionName
   * @return Response
   */
  @GET
  @Path ( "data/" )
  public Response getWorkitemAssistants( @QueryParam ( "WORKITEMID" ) int workItemId,
      @QueryParam ( "transaction_id" ) String transactionName ) {

    // No section or verifier check runs on this path; the profile is read once here and given to
    // the overload, which passes it on to the provider.
    return get( getAccepts(), workItemId, transactionName, getSecurityProfile() );
  }

  /**
   * get the workitem assistant.
   *
   * @param acceptMediaType
   * @param workItemId
   * @param transactionName
   * @return Response
   */
  public Response get( MediaType acceptMediaType, int workItemId, String transactionName, 
      ISecurityProfile profile ) {
    String functionName = "getWorkitemAssistants";

    // The perf object is started before the try so that the finally block stops it on both the
    // success and the error path.
    PerfObject perfObject = startPerfObject( functionName );
    try {
      final IWorkitemAssistantOperationProvider workitemAssistantOperationProvider 
        = WorkitemAssistantOperationProvider.getWorkitemAssistantOperationProvider(  );

      WorkitemAssistantData data = workitemAssistantOperationProvider.getWorkitemAssistant( workItemId,
           transactionName, profile );

      // The provider's data is wrapped under the name "workItemAssistant", so the outputter writes
      // it under that key in the requested media type.
      PojoContainer pojoContainer = new PojoObjectContainer( "workItemAssistant", data );

      return generateResponse( acceptMediaType,
          new PojoContainerOutputter( acceptMediaType, pojoContainer ) );

    } catch ( Exception e ) {
      // Any exception, including a provider failure, becomes an error response under the name
      // "getWorkitemAssistants" instead of propagating to the container.
      return generateExceptionResponse( acceptMediaType, e, Status.QUERY_INFO_ACCESS_ISSUE,
          functionName );

    } finally {
      perfObject.stop();
    }
  }
  
  
  
  /*
   * 
   * add comments 
   * 
   * 
   */


  /**
   * Add a comment.
   * 
   * @param workItemId
   * @param pageId
   * @param sectionId
   * @param commentText
   * @param transactionName
   * @return Response
   */
  @POST
  @Path ( "pages/{pageid}/sections/{sectionid}/comments/contents" )
  public Response addComments( @QueryParam ( "WORKITEMID" ) int workItemId,
      @QueryParam ( "transaction_id" ) String transactionName,
      @PathParam ( "pageid" ) String pageId,
      @PathParam ( "sectionid" ) String sectionId,
      @FormParam ( "commentText" ) String commentText ) {

    ISecurityProfile securityProfile = getSecurityProfile();
    try {
      // The section check runs before any timing starts; if it throws RestValidationException, no
      // comment is added and the error response is tagged "addComments".
      verifySection( sectionId, transactionName, securityProfile );

    } catch ( RestValidationException rest ) {
      return generateExceptionResponse( getAccepts(), rest, Status.QUERY_INFO_ACCESS_ISSUE, "addComments" );

    }

    // The same profile object that passed the section check is the one given to the provider, so
    // checking and writing use one identity.
    return addComments( getAccepts(), workItemId, pageId, sectionId, commentText, transactionName,
            securityProfile );
  }

  /**
   * Add a new comment to the work item assistant.
   *
   * @param acceptMediaType
   * @param workItemId
   * @param pageId
   * @param sectionId
   * @param commentText
   * @param transactionName
   * @return Response
   */
  public Response addComments( MediaType acceptMediaType, int workItemId,
          String pageId, String sectionId, String commentText,
          String transactionName, ISecurityProfile profile ) {
    String functionName = "addComments";

    PerfObject perfObject = startPerfObject( functionName );
    try {
      final IWorkitemAssistantOperationProvider workitemAssistantOperationProvider 
       = WorkitemAssistantOperationProvider.getWorkitemAssistantOperationProvider(  );

      // The provider receives the profile explicitly, unlike the delete paths, which read it again
      // from the resource.
      workitemAssistantOperationProvider.addComment( workItemId, pageId, sectionId, commentText, transactionName, profile );

      return generateResponse( acceptMediaType );

    } catch ( Exception e ) {
      return generateExceptionResponse( acceptMediaType, e, Status.QUERY_INFO_ACCESS_ISSUE,
          functionName );

    } finally {
      perfObject.stop();
    }
  }
  
  
  /*
   * 
   * deleteFile 
   * 
   * 
   */
  
  /**
   * Delete an attached file from a work item assistant.
   * 
   * @param workItemAssistantId
   * @param transactionName
   * @param sectionId
   * @return Response
   */
 
  @DELETE
  @Path ( "pages/{pageid}/sections/{sectionid}/fileattachments" )
  public Response deleteFile( @QueryParam ( "WI_ASSISTANT_ID" ) int workItemAssistantId,
      @QueryParam ( "transaction_id" ) String transactionName,
      @PathParam ( "sectionid" ) String sectionId ) {

    ISecurityProfile securityProfile = getSecurityProfile();
    try {
      verifySection( sectionId, transactionName, securityProfile );

    } catch ( RestValidationException rest ) {
      return generateExceptionResponse( getAccepts(), rest, Status.QUERY_INFO_ACCESS_ISSUE, "deleteFile" );

    }

    // Here the WI_ASSISTANT_ID value is the id to delete, and the attachment permission is checked
    // later inside delete through canDelete, not at this endpoint.
    return delete( getAccepts(), workItemAssistantId, transactionName, sectionId, "fileAttachments" );
  }

  /**
   * Delete a comment from a work item assistant.
   * 
   * @param workItemId
   * @param workItemAssistantCommentId
   * @param transactionName
   * @param sectionId
   * @return Response
   */
  @DELETE
  @Path ( "pages/{pageid}/sections/{sectionid}/comments" )
  public Response deleteComment( @QueryParam ( "WORKITEMID" ) int workItemId,
      @QueryParam ( "commentId" ) int workItemAssistantCommentId,
      @QueryParam ( "transaction_id" ) String transactionName,
      @PathParam ( "sectionid" ) String sectionId ) {

    try {
      // Checks run in order: the base verify (parameter validation, then authorization, failing
      // when there is no security profile), then the comment against its work item, then the
      // section. The first failure stops the rest.
      WorkitemAssistantVerifier wiaVerifier = new WorkitemAssistantVerifier();
      wiaVerifier.verify( this );
      wiaVerifier.verifyWorkItemAssistantComment( workItemId, workItemAssistantCommentId );
      verifySection( sectionId, transactionName, getSecurityProfile() );

    } catch ( Exception e ) {
      // Catching Exception here covers the authentication and security failures from verify as
      // well as RestValidationException from the other checks.
      return generateExceptionResponse( getAccepts(), e, Status.QUERY_INFO_ACCESS_ISSUE, "deleteComment" );

    }

    // The comment id, not the work item id, is passed as the id argument, so delete removes the
    // comment itself.
    return delete( getAccepts(), workItemAssistantCommentId, transactionName, sectionId, "comments" );
  }

  /**
   * Delete attached file or comments.
   *
   * @param workItemAssistantId
   * @param transactionName
   * @param sectionId
   * @param sectionType
   * @return Response
   */
  public Response delete( MediaType acceptMediaType, int workItemAssistantId,
          String transactionName, String sectionId, String sectionType ) {
    String functionName = "delete";

    PerfObject perfObject = startPerfObject( functionName );
    try {
      IWorkitemAssistantOperationProvider workitemAssistantOperationProvider = 
              WorkitemAssistantOperationProvider.getWorkitemAssistantOperationProvider( );
      
      // sectionType picks the branch by exact string; any other value matches neither branch,
      // deletes nothing and still reaches the success response at the end.
      if ( "fileAttachments".equals( sectionType ) ) {
        // The permission check comes before any provider call, so a profile without the right
        // causes no deletion and yields an error response.
        if ( !canDelete() ) {
          throw new SecurityException( "Permission to delete attached files is required" );
        }
        // A newly constructed provider replaces the one returned by the factory for this call.
        workitemAssistantOperationProvider = new WorkitemAssistantOperationProvider();
        workitemAssistantOperationProvider.deleteFileAttachment( workItemAssistantId, getSecurityProfile() );
          
      } 
      
      if ( "comments".equals( sectionType ) ) {      
        workitemAssistantOperationProvider = new WorkitemAssistantOperationProvider();
        workitemAssistantOperationProvider.deleteComment( workItemAssistantId, getSecurityProfile() );
      }
        
    } catch ( Exception e ) {
      return generateExceptionResponse( acceptMediaType, e, Status.QUERY_INFO_ACCESS_ISSUE, functionName );

    } finally {
      perfObject.stop();

    }

    // The success response is built only after the finally block; every caught exception has
    // already returned its own error response.
    return generateResponse( acceptMediaType );
  }

  /**
   * Determines if security profile conveys right to delete workitem assistant attached files.
   *
   * @return boolean
   */
  private boolean canDelete() {

    ISecurityProfile profile = getSecurityProfile();
    // Roles are looked up for the principal of the profile's subject. Any role carrying the named
    // permission grants the right: with two roles where only the second has it, the loop returns
    // true on the second role.
    IRole[] roles = profile.getRoles().getRoles( profile.getSubject().getPrincipal() );
    for ( int i = 0 ; i < roles.length ; i++ ) {
      Set<IPermission> perms = roles[ i ].permissions();
      for ( IPermission permission : perms ) {
        if ( "canDeleteWorkItemAssistantAttachedFile".equals( permission.getName() ) ) {
          return true;
        }
      }
    }
    // Reached only when no role carries the permission, including when the principal has no roles
    // at all.
    return false;
  }
  
  
  /*
   * 
   * renameFile 
   * 
   * 
   */

  /**
   * Update an attached file.
   * 
   * @param workItemAssistantId
   * @param fileName
   * @param transactionName
   * @param sectionId
   * @return Response
   */
  @PUT
  @Path ( "pages/{pageid}/sections/{sectionid}/fileattachments/filenames" )
  public Response updateFileName( @QueryParam ( "WI_ASSISTANT_ID" ) int workItemAssistantId,
      @QueryParam ( "file_name" ) String fileName,
      @QueryParam ( "transaction_id" ) String transactionName,
      @PathParam ( "sectionid" ) String sectionId ) {

    // Unlike the other endpoints, no check runs here; the section check happens inside the
    // overload.
    return updateFileName( getAccepts(), workItemAssistantId, fileName, transactionName, sectionId );
  }

  /**
   * Updates the filename of an attached file.
   *
   * @param acceptMediaType
   * @param workItemAssistantId
   * @param fileName
   * @param transactionName
   * @param sectionId
   * @return Response
   */
  public Response updateFileName( MediaType acceptMediaType, int workItemAssistantId,
          String fileName, String transactionName, String sectionId  ) {
    String functionName = "updateFileName";

    PerfObject perfObject = startPerfObject( functionName );
    try {
      // Verifying inside the try means a failed section check is timed and turned into an error
      // response named "updateFileName", not thrown to the caller.
      verifySection( sectionId, transactionName, getSecurityProfile() );

      final IWorkitemAssistantOperationProvider workitemAssistantOperationProvider = 
              WorkitemAssistantOperationProvider.getWorkitemAssistantOperationProvider( );
      
      // Only the id and the new name go to the provider; no profile is passed on this path.
      workitemAssistantOperationProvider.updateFilename( workItemAssistantId, fileName );
      
    } catch ( Exception e ) {
      return generateExceptionResponse( acceptMediaType, e, Status.QUERY_INFO_ACCESS_ISSUE,
          functionName );
    } finally {
      perfObject.stop();
    }

    return generateResponse( acceptMediaType );
  }
  
  /**
   * Verify the section and Transaction ID
   * 
   * @param sectionId Section ID
   * @param transactionName Transaction Name
   * @param securityProfile Security Profile
   * @throws RestValidationException if section and transaction id are not verified
   */
  protected void verifySection( String sectionId, String transactionName, 
          ISecurityProfile securityProfile )      
      throws RestValidationException {
    
    // A new verifier is created for each call, so no verifier state is shared between requests or
    // between the endpoints that call this method.
    WorkitemAssistantVerifier wiaVerifier = new WorkitemAssistantVerifier();
    wiaVerifier.verifySection( sectionId, transactionName, securityProfile );
  }
  
}
