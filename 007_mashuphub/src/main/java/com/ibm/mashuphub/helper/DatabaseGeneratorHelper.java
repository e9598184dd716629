package com.ibm.mashuphub.helper;

/**
 * Generates the hub database outside the application server.
 */
public class DatabaseGeneratorHelper {
	/** true while the generator runs from a command line main, outside the application server */
	private static boolean invokedByMain = false;

	/**
	 * @return true when the database is generated from a command line main; DataSrcFactory then
	 *         connects directly instead of through the server's data source
	 */
	public static boolean isInvokedbyMain() {
		return invokedByMain;
	}
}
