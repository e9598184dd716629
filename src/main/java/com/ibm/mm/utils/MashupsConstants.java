/*
 * Holds only string constants: the application name, an XMI document-root element, three
 * distributed caches with their JNDI names, a data source name, per-database provider and helper
 * names, script directory names, driver library paths and SQL placeholder tags. Fields of an
 * interface are implicitly public static final, and these are compile-time constants, so their
 * values are copied into every class that reads them. Any class using a changed value must be
 * recompiled before it sees the change. There is no behavior here, so call order and shared state
 * do not arise.
 */
package com.ibm.mm.utils;

/**
 * Used for configuration to do various things like cache, db driver installation, etc
 */
public interface MashupsConstants {

	public static final String MASHUPS_APPLICATION_NAME = "mm.was";

	/**
	 * The id, element name and XMI namespace are meant to be read together; the namespace string
	 * must match exactly, since XML namespace matching compares the URI as plain text.
	 */
	public static final String EXTENDED_DOCUMENT_ROOT_ID = "JSPAttribute_NEW";
	public static final String EXTENDED_DOCUMENT_ROOT_NAME = "extendedDocumentRoot";
	public static final String EXTENDED_DOCUMENT_ROOT_XMI_NAMESPACE = "http://www.omg.org/XMI";

	/**
	 * Each cache comes as a triple of display name, description and JNDI name; the navigation and
	 * catalog descriptions say file system only, the user cache description does not.
	 */
	public static final String NAVIGATION_CACHE_NAME = "Lotus Mashups Navigation Object Cache";
	public static final String NAVIGATION_CACHE_DESC = "Distributed Cached for Lotus Mashups Navigation REST Service (File System only)";
	public static final String NAVIGATION_JNDI_NAME = "services/cache/navigation/mashupInstance";

	public static final String CATALOG_CACHE_NAME = "Lotus Mashups Catalog Object Cache";
	public static final String CATALOG_CACHE_DESC = "Distributed Cached for Lotus Mashups Catalog REST Service (File System only)";
	public static final String CATALOG_JNDI_NAME = "services/cache/catalog/mashupInstance";

	public static final String USER_CACHE_NAME = "Lotus Mashups User Object Cache";
	public static final String USER_CACHE_DESC = "Distributed Cached for Lotus Mashups User REST Service";
	public static final String USER_JNDI_NAME = "services/cache/user/mashupInstance";

	/**
	 * JNDI_NAME is DATA_SOURCE_NAME under the jdbc/ context, so renaming one without the other
	 * puts the two out of step.
	 */
	public static final String JNDI_NAME = "jdbc/mashupDS";
	public static final String DATA_SOURCE_NAME = "mashupDS";
	
	public static final String DBTYPE_DB2 = "DB2";
	/**
	 * These two type keys are equal, character for character, to DB2ZOSV8_DIR and DB2ZOSV9_DIR
	 * further down.
	 */
	public static final String DBTYPE_DB2_ZOSV8 = "DB2zOSV8";
	public static final String DBTYPE_DB2_ZOSV9 = "DB2zOSV9";
	
	/**
	 * Every JDBC_NAME_ value begins with Mashups, which sets it apart from the JDBC_TEMPLATE_NAME_
	 * values; the NON-NLS markers tell Eclipse tooling that the string is not to be externalized
	 * for translation.
	 */
	public static final String JDBC_NAME_DB2 = "Mashups DB2 Universal JDBC Driver Provider"; //$NON-NLS-1$
	public static final String ALIAS_NAME_DB2 = "DB2Mashup"; //$NON-NLS-1$
	public static final String JDBC_TEMPLATE_NAME_DB2 = "DB2 Universal JDBC Driver Provider"; //$NON-NLS-1$
	/**
	 * Most XA template names are the plain template name followed by " (XA)"; the iSeries pair
	 * does not follow that pattern.
	 */
	public static final String JDBC_TEMPLATE_NAME_DB2_XA = "DB2 Universal JDBC Driver Provider (XA)"; //$NON-NLS-1$

	// DB2 Universal specific JDBC Constants
	public static final String J2C_DESCRIPTION_DB2 = "Mashups authentication"; //$NON-NLS-1$
	/**
	 * The helper is named by its fully qualified class name as a string rather than a class
	 * literal, so this interface needs no compile-time dependency on the WebSphere adapter
	 * classes.
	 */
	public static final String DSHELPER_DB2_UNIVERSAL = "com.ibm.websphere.rsadapter.DB2UniversalDataStoreHelper"; //$NON-NLS-1$
	
	// DB2 Data Server specific JDBC Constants
	public static final String DBTYPE_DB2_DataServer = "DB2_DataServer";  
	public static final String JDBC_NAME_DB2_DataServer = "Mashups DB2 Data Server Driver Provider"; //$NON-NLS-1$
	/**
	 * Same value as ALIAS_NAME_DB2, so both DB2 variants map to one alias name.
	 */
	public static final String ALIAS_NAME_DB2_DataServer = "DB2Mashup"; //$NON-NLS-1$
	public static final String JDBC_TEMPLATE_NAME_DB2_DataServer = "DB2 Using IBM JCC Driver";
	public static final String JDBC_TEMPLATE_NAME_DB2_DataServer_XA = "DB2 Using IBM JCC Driver (XA)";

	// DB2 Data Server specific JDBC Constants
	public static final String J2C_DESCRIPTION_DB2_DataServer = "Mashups authentication"; //$NON-NLS-1$
	/**
	 * Same value as DSHELPER_DB2_UNIVERSAL, so the Data Server type uses the universal DB2 helper.
	 */
	public static final String DSHELPER_DB2_DataServer = "com.ibm.websphere.rsadapter.DB2UniversalDataStoreHelper"; //$NON-NLS-1$
		
	// DB2 iSeries specific JDBC Constants
	public static final String DBTYPE_DB2_ISERIES = "DB2ISeries"; //$NON-NLS-1$
	public static final String JDBC_NAME_DB2_ISERIES = "Mashups DB2 UDB for iSeries (Toolbox) JDBC Driver Provider"; //$NON-NLS-1$
	public static final String ALIAS_NAME_DB2_ISERIES = "DB2iSeriesMashup"; //$NON-NLS-1$
	public static final String JDBC_TEMPLATE_NAME_DB2_ISERIES = "DB2 UDB for iSeries (Toolbox)"; //$NON-NLS-1$
	/**
	 * The XA marker sits inside the existing parentheses, giving "(Toolbox XA)", so this name
	 * cannot be built by appending " (XA)" to the plain template name.
	 */
	public static final String JDBC_TEMPLATE_NAME_DB2_ISERIES_XA = "DB2 UDB for iSeries (Toolbox XA)"; //$NON-NLS-1$
	
	// DB2 iSeries specific JDBC Constants
	public static final String J2C_DESCRIPTION_DB2_ISERIES = "Mashups authentication"; //$NON-NLS-1$
	/**
	 * Unlike the other DB2 entries, iSeries names the AS400 data store helper class.
	 */
	public static final String DSHELPER_DB2_ISERIES = "com.ibm.websphere.rsadapter.DB2AS400DataStoreHelper"; //$NON-NLS-1$
	
	// Oracle specific Constants
	public static final String DBTYPE_ORACLE = "Oracle";  
	public static final String JDBC_NAME_ORACLE = "Mashups Oracle Thin JDBC Driver Provider"; //$NON-NLS-1$
	public static final String ALIAS_NAME_ORACLE = "OracleMashup"; //$NON-NLS-1$
	public static final String JDBC_TEMPLATE_NAME_ORACLE = "Oracle JDBC Driver";
	/**
	 * Follows the common pattern: the XA template is the plain template name plus " (XA)".
	 */
	public static final String JDBC_TEMPLATE_NAME_ORACLE_XA = "Oracle JDBC Driver (XA)";

	// Oracle 11g specific Constants
	public static final String DBTYPE_ORACLE11G = "Oracle11g";  
	
	// Oracle specific JDBC Constants
	public static final String J2C_DESCRIPTION_ORACLE = "Mashups authentication"; //$NON-NLS-1$
	
	// SQLServer specific Constants
	public static final String DBTYPE_SQLSERVER = "SQLServer";  
	public static final String JDBC_NAME_SQLSERVER = "Mashups SQL Server JDBC Driver Provider"; //$NON-NLS-1$
	public static final String ALIAS_NAME_SQLSERVER = "SqlServerMashup"; //$NON-NLS-1$
	public static final String JDBC_TEMPLATE_NAME_SQLSERVER = "Microsoft SQL Server JDBC Driver";
	public static final String JDBC_TEMPLATE_NAME_SQLSERVER_XA = "Microsoft SQL Server JDBC Driver (XA)";
	
	// SQLServer specific JDBC Constants
	public static final String J2C_DESCRIPTION_SQLSERVER = "Mashups authentication"; //$NON-NLS-1$
	
	// SQLServer/DataDirect specific Constants
	public static final String DBTYPE_SQLSERVER_DATADIRECT = "SQLServerDataDirect";  
	/**
	 * DataDirect keeps a separate type key, provider name and alias from the plain SQL Server
	 * entries, so the two SQL Server drivers can be told apart.
	 */
	public static final String JDBC_NAME_SQLSERVER_DATADIRECT = "Mashups SQL Server DataDirect ConnectJDBC Driver Provider"; //$NON-NLS-1$
	public static final String ALIAS_NAME_SQLSERVER_DATADIRECT = "SqlServerDataDirectMashup"; //$NON-NLS-1$
	public static final String JDBC_TEMPLATE_NAME_SQLSERVER_DATADIRECT = "DataDirect ConnectJDBC type 4 driver for MS SQL Server";
	public static final String JDBC_TEMPLATE_NAME_SQLSERVER_DATADIRECT_XA = "DataDirect ConnectJDBC type 4 driver for MS SQL Server (XA)";
	
	// SQLServer/Datadirect specific JDBC Constants
	public static final String J2C_DESCRIPTION_SQLSERVER_DATADIRECT = "Mashups authentication"; //$NON-NLS-1$
	
	// Informix specific Constants
	public static final String DBTYPE_INFORMIX = "Informix";  
	public static final String JDBC_NAME_INFORMIX = "Mashups Informix JDBC Driver Provider"; //$NON-NLS-1$
	public static final String ALIAS_NAME_INFORMIX = "InformixMashup"; //$NON-NLS-1$
	public static final String JDBC_TEMPLATE_NAME_INFORMIX = "Informix JDBC Driver";
	public static final String JDBC_TEMPLATE_NAME_INFORMIX_XA = "Informix JDBC Driver (XA)";

	/**
	 * Every J2C description in this interface holds the same text, so the description alone does
	 * not identify the database type.
	 */
	public static final String J2C_DESCRIPTION_INFORMIX = "Mashups authentication"; //$NON-NLS-1$
	
	// Derby specific Constants
	public static final String DBTYPE_DERBY_EMBEDDED = "DerbyEmbedded";
	public static final String JDBC_NAME_DERBY_EMBEDDED = "Mashups Derby Emebdded JDBC Driver Provider"; //$NON-NLS-1$
	public static final String JDBC_TEMPLATE_NAME_DERBY_EMBEDDED = "Derby JDBC Provider";
	public static final String JDBC_TEMPLATE_NAME_DERBY_EMBEDDED_XA = "Derby JDBC Provider (XA)";

	/**
	 * The 40 variants repeat the Derby embedded names with 40 inserted before "JDBC" in the
	 * provider name and appended to the template name ahead of any XA marker.
	 */
	public static final String DBTYPE_DERBY_EMBEDDED40 = "DerbyEmbedded40"; //$NON-NLS-1$
	public static final String JDBC_NAME_DERBY_EMBEDDED40 = "Mashups Derby Emebdded 40 JDBC Driver Provider"; //$NON-NLS-1$
	public static final String JDBC_TEMPLATE_NAME_DERBY_EMBEDDED40 = "Derby JDBC Provider 40";
	public static final String JDBC_TEMPLATE_NAME_DERBY_EMBEDDED40_XA = "Derby JDBC Provider 40 (XA)";

	public static final String DBTYPE_DERBY_NETWORK_SERVER = "DerbyNetworkServer";
	public static final String JDBC_NAME_DERBY_NETWORK_SERVER = "Mashups Derby Network Server JDBC Driver Provider"; //$NON-NLS-1$
	public static final String JDBC_TEMPLATE_NAME_DERBY_NETWORK_SERVER = "Derby Network Server Using Derby Client";
	public static final String JDBC_TEMPLATE_NAME_DERBY_NETWORK_SERVER_XA = "Derby Network Server Using Derby Client (XA)";

	public static final String DBTYPE_DERBY_NETWORK_SERVER40 = "DerbyNetworkServer40"; //$NON-NLS-1$
	public static final String JDBC_NAME_DERBY_NETWORK_SERVER40 = "Mashups Derby Network Server 40 JDBC Driver Provider"; //$NON-NLS-1$
	public static final String JDBC_TEMPLATE_NAME_DERBY_NETWORK_SERVER40 = "Derby Network Server Using Derby Client 40";
	public static final String JDBC_TEMPLATE_NAME_DERBY_NETWORK_SERVER40_XA = "Derby Network Server Using Derby Client 40 (XA)";

	/**
	 * Directory names do not always equal type keys: DB2iSERIES_DIR is "DB2iSeries" while
	 * DBTYPE_DB2_ISERIES is "DB2ISeries", and a case-sensitive comparison treats the two as
	 * different.
	 */
	public static final String DERBY_DIR = "Derby"; //$NON-NLS-1$
	/**
	 * The plain DB2 directory carries a version suffix, v9, with DB2V8_DIR as the v8 counterpart.
	 */
	public static final String DB2_DIR = "DB2v9"; //$NON-NLS-1$
	public static final String DB2V8_DIR = "DB2v8"; //$NON-NLS-1$
	public static final String DB2ZOSV8_DIR = "DB2zOSV8"; //$NON-NLS-1$
	public static final String DB2ZOSV9_DIR = "DB2zOSV9"; //$NON-NLS-1$
	public static final String DB2iSERIES_DIR = "DB2iSeries"; //$NON-NLS-1$
	public static final String INFORMIX_DIR = "Informix"; //$NON-NLS-1$
	public static final String SQLSERVER_DIR = "SQLServer"; //$NON-NLS-1$
	public static final String ORACLE_DIR = "Oracle"; //$NON-NLS-1$

	/**
	 * The ${WAS_INSTALL_ROOT} token is kept literally in the string; Java does not expand it, so
	 * the code that reads these paths must substitute the variable before use.
	 */
	public static final String DB2_DRIVER_DIR = "${WAS_INSTALL_ROOT}/../Config/lib/db2"; //$NON-NLS-1$
	public static final String INFORMIX_DRIVER_DIR = "${WAS_INSTALL_ROOT}/../Config/lib/informix"; //$NON-NLS-1$
	public static final String SQLSERVER_DRIVER_DIR = "${WAS_INSTALL_ROOT}/../Config/lib/sqlserver"; //$NON-NLS-1$
	public static final String ORACLE_DRIVER_DIR = "${WAS_INSTALL_ROOT}/../Config/lib/oracle"; //$NON-NLS-1$

	public static final String BSPACE_SQLTAG_SCHEMA_NAME = "\\@SCHEMA\\@"; //$NON-NLS-1$
	public static final String BSPACE_SQLTAG_DB_NAME = "\\@DB_NAME\\@"; //$NON-NLS-1$
	public static final String BSPACE_SQLTAG_TABLESPACE_DIR = "\\@TSDIR\\@"; //$NON-NLS-1$
	public static final String BSPACE_SQLTAG_TABLESPACE_PREFIX = "\\@TSPRE\\@"; //$NON-NLS-1$
	public static final String BSPACE_SQLTAG_STGGRP_NAME = "\\@STOGRP\\@"; //$NON-NLS-1$
	public static final String BSPACE_SQLTAG_USER_NAME = "\\@DB_USER\\@"; //$NON-NLS-1$
	/**
	 * The user name and password tags follow the same escaped form as the other tags.
	 */
	public static final String BSPACE_SQLTAG_PASSWORD = "\\@DB_PASSWORD\\@"; //$NON-NLS-1$

	/**
	 * The BusinessSpace and LotusMashups directory names are separate from the per-database
	 * directory names above.
	 */
	public static final String BSPACE_SQL_DIRNAME = "BusinessSpace"; //$NON-NLS-1$
	public static final String MASHUPS_SQL_DIRNAME = "LotusMashups"; //$NON-NLS-1$

}
