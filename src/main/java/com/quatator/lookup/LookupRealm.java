/*
 * Defines lookup realms as an extensible enumeration keyed by name, with BASIC predefined; valueOf
 * passes the name lookup to the ExtensibleEnum base.
 */
package com.quatator.lookup;

import com.quatator.type.ExtensibleEnum;

public class LookupRealm extends ExtensibleEnum<LookupRealm> {

  public LookupRealm( String name ) {
    super( name, LookupRealm.class );
  }

  public static final LookupRealm BASIC = new LookupRealm( "basic" );

  /**
   * Finds an existing realm by name.
   */
  public static LookupRealm valueOf( String name ) {
    return valueOf( name, LookupRealm.class );
  }

}
