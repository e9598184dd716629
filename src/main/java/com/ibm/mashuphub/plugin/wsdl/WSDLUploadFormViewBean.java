/*
 * Exposes a WSDL entry's stored attributes to the upload form page named by getJSPPath. These
 * include the upload option and the file name or URL it refers to, stored registry connection
 * details, plugin constants, and the authentication settings held in the bean's own fields. All
 * attribute reads go through getValue, which turns missing or blank values into an empty string.
 */
package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.ui.UploadFormViewBean;
import com.ibm.mashuphub.plugin.wsdl.wsrr.WSRRConnection;

import java.util.Map;

public class WSDLUploadFormViewBean extends UploadFormViewBean {
	// how the WSDL is fetched from its URL: the entry's settings, shown again on edit
	private boolean authFeed;
	private String authMethod = "";
	private String username = "";
	private String password = "";
	private String userIdAttrName = "";
	private String pwdAttrName = "";
	private String loginUrl = "";
	private String logoutUrl = "";
	private String formData = "";

	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.model.ViewBean#getJSPPath()
	 */
	@Override
	public String getJSPPath() {
		return "/server/plugins/com.ibm.mashuphub.plugin.wsdl/uploadform.jsp";
	}

	/**
	 * Get upload option
	 */
	public String getUploadOption() {
		return getValue("uploadOption");
	}

	/**
	 * Get upload form type 
	 */
	public boolean isFileUpload() {
		// File upload is the fallback: any value other than url or wsrr counts as a file upload,
		// including an unset option that getValue reports as empty.
		String method = getValue("uploadOption");
		
		if (!method.equals("url") && !method.equals("wsrr")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Get upload form type 
	 */
	public boolean isURLUpload() {
		String method = getValue("uploadOption");
		
		// Exact, case-sensitive match; getValue never returns null, so this equals call cannot hit
		// a null.
		if (method.equals("url")) {
			return true;
		}
		
		return false;
	}
	
	public boolean isWSRRUpload() {
		String method = getValue("uploadOption");
		
		if (method.equals("wsrr")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Get upload URL
	 */
	public String getUploadURL() {
		return getValue("url");
	}
	
	/**
	 * Get file name
	 */
	public String getFileName() {
		return getValue("filedata");	
	}
	
	/**
	 * Get the WSRR connection info
	 */
	public String[] getWSRRConnectionInfo() {
		try {
			// Returns URL, user name and password in that order; when no connection is stored or
			// the lookup throws, three empty strings are returned instead, so callers can always
			// index 0 to 2.
			WSRRConnection conn = WSRRConnection.getWSRRConnection(getEntry().getObjectId());
			if (conn != null) {
				return new String[] {conn.getWsrrURL(), conn.getWsrrUserName(), conn.getWsrrPassword()};
			}
		} catch (Exception e) {
		}
		
		return new String[] {"", "", ""};
	}
	
	public Map<String,String> getConstants(){
		return WsdlPluginConstants.getConstants();
	}
	
	public boolean isAuthFeed() {
		return authFeed;
	}

	public void setAuthFeed(boolean authFeed) {
		this.authFeed = authFeed;
	}

	public String getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(String authMethod) {
		this.authMethod = authMethod;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserIdAttrName() {
		return userIdAttrName;
	}

	public void setUserIdAttrName(String userIdAttrName) {
		this.userIdAttrName = userIdAttrName;
	}

	public String getPwdAttrName() {
		return pwdAttrName;
	}

	public void setPwdAttrName(String pwdAttrName) {
		this.pwdAttrName = pwdAttrName;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public String getLogoutUrl() {
		return logoutUrl;
	}

	public void setLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}

	public String getFormData() {
		return formData;
	}

	public void setFormData(String formData) {
		this.formData = formData;
	}

	/**
	 * Helper function to get the value of an attribute. If the value is
	 * null or blank, then an empty string is returned.
	 * @param attrName
	 */
	private String getValue(String attrName) {
		String value = getEntry().getAttribute(attrName);
		
		// Whitespace-only counts as blank, but a non-blank value is returned untrimmed, so " url"
		// comes back with its space and then fails the equals checks above.
		if (value == null || value.trim().length() <= 0) {
			return "";
		}
		
		return value;
	}
}
