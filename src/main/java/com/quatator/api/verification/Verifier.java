package com.quatator.api.verification;

import com.quatator.api.BaseResource;
import com.quatator.api.pojo.IKey;
import com.quatator.api.pojo.Item;
import com.quatator.logging.LoggingManager;
import com.quatator.rest.RestValidationException;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.http.SecureHttpRequest;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.utils.text.HtmlTransliterator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract class for verifying REST requests.
 * 
 */
public abstract class Verifier {

  /**
   * Defines the logger object.
   */
  private static final Logger LOGGER = LoggingManager.getLogger( Verifier.class.getPackage().getName() );

  /**
   * Executes the verification rules against a REST resource.
   * 
   * @param baseResource the REST resource to verify.
   * @throws APException if an issue occurs during verification.
   */
  public final void verify( BaseResource baseResource ) throws APException {

    LOGGER.info( String
        .format( "Running verification class '%s' against the REST input for REST resource '%s'",
            getClass().getName(), baseResource.getClass().getName() ) );

    validateParameters( baseResource );

    ISecurityProfile securityProfile = baseResource.getSecurityProfile();

    if ( securityProfile != null ) {
      checkAuthorization( baseResource, securityProfile );
    } else {
      throw new AuthenticationFailedException( "Authentication failed. No security profile found." );
    }
  }

  /**
   * Validates the parameters of a REST resource.
   * 
   * @param baseResource the REST resource to verify.
   * @throws RestValidationException if the parameters are not valid.
   */
  protected abstract void validateParameters( BaseResource baseResource ) throws RestValidationException;

  /**
   * Checks the authorization of a REST request. This provides an opportunity to allow or disallow
   * operations within a REST request.
   * 
   * @param baseResource the base REST resource that contains the HTTP headers and path.
   * @param securityProfile the security profile.
   * @throws com.quatator.security.exception.SecurityException if there is an issue with the REST request.
   */
  protected abstract void checkAuthorization( BaseResource baseResource, ISecurityProfile securityProfile )
      throws com.quatator.security.exception.SecurityException;

  /**
   * Validates a property by invoking a method against two objects and comparing the results.
   * 
   * @param propertyName the name of the property being tested.
   * @param methodName the name of the method to invoke.
   * @param incomingObject the incoming object.
   * @param basisObject the basis object.
   */
  protected final void validateProperty( String propertyName, String methodName, IKey incomingObject,
      IKey basisObject ) throws RestValidationException {

    try {
      Class<?> incomingClass = incomingObject.getClass();
      Class<?> basisClass = basisObject.getClass();

      if ( !incomingClass.equals( basisClass ) ) {

        throw new RestValidationException( String.format(
            "Incompatible class types found for an instance of type '%s' with key value of '%s'. "
                + "Expecting class of type '%s'", incomingObject.getClass().getName(), incomingObject
                .getKey(), basisClass.getName() ) );
      }

      Method method = basisClass.getMethod( methodName );
      Object incomingProperty = method.invoke( incomingObject );

      if ( incomingProperty != null ) {

        Object basisProperty = method.invoke( basisObject );

        if ( !incomingProperty.equals( basisProperty ) ) {

          throw new RestValidationException( String.format(
              "No match for '%s' property of value '%s' on instance of type '%s' with key value of"
                  + " '%s'. Expecting value to be '%s'", propertyName, incomingProperty,
              incomingClass.getName(), incomingObject.getKey(), basisProperty ) );
        }
      }
    } catch ( NoSuchMethodException | InvocationTargetException | IllegalAccessException exception ) {
      LOGGER.log( Level.FINEST, exception.getMessage(), exception );
    }
  }

  /**
   * Validates an IKeyed object.
   * 
   * @param incomingObject the incoming object.
   * @param basisObject the basis object.
   * @throws RestValidationException
   */
  protected final void validateKeyedItem( IKey incomingObject, IKey basisObject )
      throws RestValidationException {

    validateProperty( "name", "getName", incomingObject, basisObject );
    validateProperty( "title", "getTitle", incomingObject, basisObject );
    validateProperty( "link", "getLink", incomingObject, basisObject );
  }

  /**
   * Validates a collection of IKeyed objects against another collection of IKeyed objects.
   * 
   * @param incomingItems
   * @param basisItems
   * @throws RestValidationException
   */
  protected final Map<String, ? extends IKey> validateKeyedItems(
      Collection<? extends IKey> incomingItems, Collection<? extends IKey> basisItems )
      throws RestValidationException {

    Map<String, ? extends IKey> basisMap = Item.makeMap( basisItems );

    for (IKey ikey : incomingItems ) {

      IKey basisIKeyed = basisMap.get(ikey.getKey() );

      if ( basisIKeyed == null ) {
        throw new RestValidationException( String.format( "No match found for an instance of type '%s'"
            + " with key value of '%s'", ikey.getClass().getName(), ikey.getKey() ) );
      }

      validateKeyedItem(ikey, basisIKeyed);
    }

    return basisMap;
  }

  /**
   * Validate string value against cross site scripting exploits.
   * 
   * @param value the value to check.
   * @param name the name to issue an error message against.
   * @throws RestValidationException if value contains questionable content.
   */
  protected final void validateSuspiciousContent( String value, String name )
      throws RestValidationException {
    
    if ( SecureHttpRequest.containsSuspiciousContent( value ) ) {
      throw new RestValidationException( String.format( 
          "Questionable XSS content '%s' found relating to '%s'",
          HtmlTransliterator.encode( value ), name ) );
    }
  }
}
