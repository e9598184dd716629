/*
 * Supplies the username and password of serializable credentials.
 */
package com.ibm.mashuphub.plugin.rest.service;

import java.io.Serializable;

public interface Authentication extends Serializable {
	public String getUsername();
	public String getPassword();
}
