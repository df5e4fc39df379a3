package com.quatator.lookup;

import com.quatator.api.lookup.pojo.CodeList;
import com.quatator.rest.AtomLink;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Contract for lookup sources. addLinks advertises the provider's lookups as Atom links, and get
 * returns the codes for one named lookup within a realm.
 */
public interface ILookupProvider {

  /**
   * Register lookups intended to be invoked by the spawning class.
   * 
   * @param atomLinks
   *          to be added to
   * @param realm
   *          of the lookup provider
   */
  void addLinks( List<AtomLink> atomLinks, LookupRealm realm ) throws APException;

  /**
   * @param collectionRealm
   * @param lookupName
   * @param queryParams
   * @param securityProfile
   * @return a feed representing the contents of a lookup, maybe null but should not be.
   */
  CodeList get( LookupRealm collectionRealm, String lookupName, MultivaluedMap<String, String> queryParams,
      ISecurityProfile securityProfile ) throws APException;

}
