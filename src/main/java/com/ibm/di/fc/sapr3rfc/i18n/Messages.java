package com.ibm.di.fc.sapr3rfc.i18n;

/**
 * The messages of the SAP R/3 RFC component, by key.
 */
public interface Messages {

	public String getMessage(String key, Object[] arguments);

	public String getMessage(String key);

}
