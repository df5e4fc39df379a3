package com.quatator.lookup;

import com.quatator.type.ExtensibleEnum;

public class LookupRealm extends ExtensibleEnum<LookupRealm> {

  public LookupRealm( String name ) {
    super( name, LookupRealm.class );
  }

  public static final LookupRealm BASIC = new LookupRealm( "basic" );

  /**
   * Finds an existing realm by name. The cast holds because realms are registered under
   * LookupRealm.class.
   */
  public static LookupRealm valueOf( String name ) {
    return (LookupRealm) valueOf( name, LookupRealm.class );
  }

}
