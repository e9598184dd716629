package com.ibm.mashuphub.ui;

import com.ibm.mashuphub.helper.AuthConstants;
import com.ibm.mashuphub.model.ViewBean;

/**
 * The base of the old-generation forms that ask how a feed's source is logged in to.
 */
public abstract class AuthenticationFormViewBean extends ViewBean {

	/**
	 * Returns whether the method keeps a user name and password: Basic or Form.
	 * @param authMethod an authentication method.
	 */
	public static boolean isBasicOrFormAuth(String authMethod) {
		return AuthConstants.AUTH_METHOD_BASIC.equals(authMethod) || AuthConstants.AUTH_METHOD_FORM.equals(authMethod);
	}
}
