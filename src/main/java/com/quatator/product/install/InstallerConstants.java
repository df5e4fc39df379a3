package com.quatator.product.install;

/**
 * Constants of the installers.
 */
public final class InstallerConstants {

	/** The JNDI prefixes, in the order tried, under which a data source is commonly bound. */
	public static final String[] DEFAULT_DATASOURCE_PREFIXES = { "java:comp/env/jdbc/", "java:comp/env/", "java:/", "java:jboss/datasources/", "jdbc/" };

	/** The script of an SQL package that creates its objects. */
	public static final String CREATE_SCRIPT = "create.sql";

	/** The script of an SQL package that drops its objects. */
	public static final String DROP_SCRIPT = "drop.sql";

	/** The product database file in a product archive. */
	public static final String PRODUCT_DATABASE_ENTRY = "productDatabase.xml";

	/** Install step: copy the product files of an archive. */
	public static final int INSTALL_FILES = 1;

	/** Install step: register the products of an archive in the product database. */
	public static final int INSTALL_PRODUCTS = 2;

	/** Install step: reload the product definitions. */
	public static final int INSTALL_REFRESH = 4;

	private InstallerConstants() {
	}
}
