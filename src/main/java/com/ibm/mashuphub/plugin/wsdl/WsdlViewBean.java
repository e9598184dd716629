/*
 * Carries the settings of a WSDL feed's form page: HTTP authentication credentials, WS-Security
 * username-token settings, keystore settings for a binary token and a timestamp flag. Flags
 * default to false, strings to empty and the keystore type to JKS. The constructor picks the
 * message bundle, and getJSPPath names the page.
 */
package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.model.ViewBean;

/**
 * Plain get/set pairs over the fields below; only getKeyStoreFile changes what it returns.
 */
public class WsdlViewBean extends ViewBean
{
	static final String copyright(){ return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }	
	
 	// lookup keys
    public static final String AUTH_USERNAME = "authname";
    public static final String AUTH_PASSWORD = "authpassword";
    /**
     * Same string as WsdlPluginConstants.ATTR_AUTH_SERVICE; TIMESTAMP_SECURITY and
     * BASIC_SEC_PASSWORD_DIGEST likewise equal ATTR_TIMESTAMP_TOKEN_SERVICE and
     * ATTR_USER_TOKEN_PASSWORD_DIGEST.
     */
    public static final String AUTH_SERVICE = "authservice";               
    public static final String BASIC_SEC_USERNAME = "basicUsername";
    public static final String BASIC_SEC_PASSWORD = "basicPassword";
    public static final String BASIC_SEC_PASSWORD_DIGEST = "passwordDigest";
    public static final String BASIC_SECUIRTY = "basicSecurityService";
    public static final String TIMESTAMP_SECURITY = "timestampService";
    public static final String BINARY_SEC_STOREPASSWORD = "storepassword";
    public static final String BINARY_SEC_STOREFILE = "storefile";
    public static final String BINARY_SEC_STORETYPE = "storetype";
    public static final String BINARY_SEC_KEY_ALIAS = "keyalias";
    public static final String BINARY_SEC_KEY_PASSWORD = "keypass";
    public static final String BINARY_SECURITY = "binarySecurityService";
    
    /**
     * Defaults to "wsdl"; setSuffix replaces it without checks.
     */
    private String suffix = "wsdl";
    private boolean authService = false;    
    private String username = "";             
    private String password = "";
    private boolean basicSecurity = false;
    private String secUsername = "";
    private String secPassword = "";
    private boolean passwordDigest = false;
    private boolean binarySecurity = false;
    private String storePassword = "";
    /**
     * Starts as the JKS type constant; WsdlPluginConstants also defines a PKCS value.
     */
    private String storeType = WsdlPluginConstants.KEY_STORE_TYPE_JKS;
    /**
     * storePath and keyStoreFile are separate fields with their own accessors; setting one leaves
     * the other unchanged.
     */
    private String storePath = "";
    private String keyAlias = "";
    private String keyPassword = "";
    private String keyStoreFile = "";
    private boolean timestampSecurity = false;
           
    public WsdlViewBean() {
        super();
        // Same bundle name as WsdlGeneratorPlugin's bundle field.
        setI18NProperties("com.ibm.mashuphub.plugin.wsdl.nls.wsdl");
    }
	
	@Override
	public String getJSPPath() {
		// Fixed path, independent of the suffix field.
		return "/server/plugins/com.ibm.mashuphub.plugin.wsdl/wsdl.jsp";
	}
	/**
	 * @return the suffix
	 */
	public String getSuffix()
	{
		return suffix;
	}

	/**
	 * @param suffix the suffix to set
	 */
	public void setSuffix(String suffix)
	{
		this.suffix = suffix;
	}

	/**
	 * authService, like the other boolean flags, starts false, so a new bean has every
	 * authentication and security option off.
	 */
	public boolean isAuthService() {
		return authService;
	}

	public void setAuthService(boolean authService) {
		this.authService = authService;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		// Setters store the value as given, null included; every String getter except
		// getKeyStoreFile would then return null.
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	public boolean isBasicSecurity() {
		return basicSecurity;
	}

	public void setBasicSecurity(boolean basicSecurity) {
		this.basicSecurity = basicSecurity;
	}

	public String getSecPassword() {
		return secPassword;
	}

	public void setSecPassword(String secPassword) {
		this.secPassword = secPassword;
	}		

	public boolean isPasswordDigest() {
		return passwordDigest;
	}

	public void setPasswordDigest(boolean passwordDigest) {
		this.passwordDigest = passwordDigest;
	}

	public String getSecUsername() {
		return secUsername;
	}

	public void setSecUsername(String secUsername) {
		this.secUsername = secUsername;
	}
	
	public boolean isBinarySecurity() {
		return binarySecurity;
	}

	public void setBinarySecurity(boolean binarySecurity) {
		this.binarySecurity = binarySecurity;
	}

	public String getStorePassword() {
		return storePassword;
	}

	public void setStorePassword(String storePassword) {
		this.storePassword = storePassword;
	}

	public String getStorePath() {
		return storePath;
	}

	public void setStorePath(String storePath) {
		this.storePath = storePath;
	}
	
	public String getStoreType() {
		return storeType;
	}

	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}		

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public String getKeyStoreFile() {
		// Only this getter turns null into an empty string, so a null passed to setKeyStoreFile
		// reads back as "".
		if (keyStoreFile==null) return "";
		return keyStoreFile;
	}

	public void setKeyStoreFile(String keyStoreFile) {
		this.keyStoreFile = keyStoreFile;
	}	
	
	public boolean isTimestampSecurity() {
		return this.timestampSecurity;
	}

	public void setTimestampSecurity(boolean timestampSecurity) {
		this.timestampSecurity = timestampSecurity;
	}
}
