/*
 * Per-instance registry of named rule data adaptors and named JDBC connections, kept in two
 * HashMaps. Adaptors are added directly, keyed by their own name, or through helpers that create
 * or fetch an adaptor with a fixed name (REF, MEMORY or INDEX) and return that name for a later
 * lookup with get. Lookups throw IllegalArgumentException instead of returning null. A connection
 * lookup falls back to the connection registered as PRIMARY.
 */
package com.quatator.xarc.adaptors;

import com.quatator.xarc.rule.RuleException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataAdaptorDirectory {

    private static final int INITIAL_CONNECTIONS_CAPACITY = 10;
    private static final int INITIAL_DATA_ADAPTORS_CAPACITY = 20;
    
    private static final String CLASS_NAME = DataAdaptorDirectory.class.getName();

    private final Map<String, DataAdaptor> dataAdaptors = new HashMap<String, DataAdaptor>(INITIAL_DATA_ADAPTORS_CAPACITY);
    private final Map<String, Connection> connections = new HashMap<String, Connection>(INITIAL_CONNECTIONS_CAPACITY);
    
    
    public void addAdaptor(DataAdaptor da) {
        String name = da.getName();
        if (name == null) {
            throw new IllegalArgumentException("DataAdaptorDirectory: A DataAdaptor has no name: must invoke setName(...) when creating an adaptor.");
        }
        // A second adaptor with the same name replaces the first.
        dataAdaptors.put(name, da);
    }

    public void addSQLConnection(String name, Connection conn) {
        connections.put(name, conn);
    }

    /**
     * Example: with only PRIMARY registered, getConnectionTo("ARCHIVE") returns the PRIMARY
     * connection; with neither registered, it throws.
     */
    public Connection getConnectionTo(String name) {
        Connection conn = connections.get(name);
        if (conn == null) {
            // connection not found, so look for the PRIMARY connection and use it
            conn = connections.get("PRIMARY");
        }
        if (conn == null) {
            throw new IllegalArgumentException(CLASS_NAME + ": Connection not found for: " + name);
        }
        return conn;
    }

    /**
     * When no reference cache is available, nothing is registered but REF is still returned, so a
     * later get("REF") throws.
     */
    public String addReferenceAdaptor() throws RuleException {
        TableDataAdaptor da = (TableDataAdaptor) ReferenceManager.getDataAdaptor();
        if (da != null) {
            dataAdaptors.put("REF", da);
        }
        return "REF";
    }

    public DataAdaptor get(String name) {
        DataAdaptor da = dataAdaptors.get(name);
        if (da == null) {
            throw new IllegalArgumentException(CLASS_NAME + ": DataAdaptor not found: "
                    + name);
        }
        return da;
    }

    public Iterator<Map.Entry<String, DataAdaptor>> getAdaptors() {
        return dataAdaptors.entrySet().iterator();
    }

    /**
     * Adds an in-memory adaptor registered under the name MEMORY.
     */
    public String addMemoryAdaptor() {
        // Each call replaces any earlier MEMORY adaptor with a fresh one backed by an empty map;
        // addIndexAdaptor does the same under INDEX.
        MemoryDataAdaptor da = new MemoryDataAdaptor();
        da.setName("MEMORY");
        da.setData(new HashMap<String, Object>());
        dataAdaptors.put("MEMORY", da);
        return "MEMORY";
    }
    
   /**
     * Adds an in-memory adaptor registered under the name INDEX.
     */
    public String addIndexAdaptor() {
        MemoryDataAdaptor da = new MemoryDataAdaptor();
        da.setName("INDEX");
        da.setData(new HashMap<String, Object>());
        dataAdaptors.put("INDEX", da);
        return "INDEX";
    }

}
