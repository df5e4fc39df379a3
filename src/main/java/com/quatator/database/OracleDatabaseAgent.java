package com.quatator.database;

/**
 * The database agent of Oracle. Oracle keeps the driver's default result set holdability, which
 * callers test for with this type; the standard SQL of {@link DatabaseAgent} serves otherwise.
 */
public class OracleDatabaseAgent extends DatabaseAgent {
}
