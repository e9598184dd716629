/*
 * Maps a fixed set of credential type names to implementation class names and builds a credential
 * by loading the named class reflectively and calling its no-argument constructor. The registry is
 * filled once when the class loads and is only read afterwards. createCredential looks the type up
 * and throws CredentialServiceException for an unknown type or any reflection failure. isValidType
 * runs the same lookup without creating anything.
 */
package com.ibm.mashuphub.credentialservice.credentials;

import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.credentials.ICredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.ICredentialFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CredentialFactory implements ICredentialFactory {
	
    private static final Log log = LogFactory.getLog(CredentialFactory.class);
    /**
     * Read once at class load, so a later change to the log level does not turn these debug
     * messages on or off.
     */
    private static final boolean isDebug = log.isDebugEnabled();
    
    /**
     * Type names match exactly and case-sensitively: for example "HttpBasicAuth" resolves but
     * "httpbasicauth" does not.
     */
    private static Map<String,String> credentialRegistry;            
    
    static {
        credentialRegistry = new HashMap<String,String>();
        credentialRegistry.put("BinaryPassive", "com.ibm.mashuphub.credentialservice.credentials.BinaryPassiveCredential");
        credentialRegistry.put("UserPasswordPassive", "com.ibm.mashuphub.credentialservice.credentials.UserPasswordPassiveCredential");
        credentialRegistry.put("HttpBasicAuth", "com.ibm.mashuphub.credentialservice.credentials.HttpBasicAuthCredential");        
        credentialRegistry.put("HttpFormBasedAuth", "com.ibm.mashuphub.credentialservice.credentials.HttpFormBasedAuthCredential");
        credentialRegistry.put("HttpNoAuth", "com.ibm.mashuphub.credentialservice.credentials.HttpNoAuthCredential");
        credentialRegistry.put("LtpaToken", "com.ibm.mashuphub.credentialservice.credentials.LtpaTokenCredential");
        credentialRegistry.put("NtlmAuth", "com.ibm.mashuphub.credentialservice.credentials.NtlmAuthCredential");
    }     

	@Override
	public ICredential createCredential(String credentialType)
			throws CredentialServiceException {
        // A null or empty type is a caller error and gets an unchecked exception, while a
        // non-empty type that is not registered gets the checked CredentialServiceException below.
        if (credentialType == null || credentialType.equals("")){
            throw new IllegalArgumentException("credentialType cannot be null or empty string");
        }
               
        ICredential credentialObject = null;
        String clazz = credentialRegistry.get(credentialType);
        
        if(isDebug) log.debug("Creating credential, type=" + credentialType + ", class=" + clazz);
            
        if (clazz == null) {
            String msg = "Unknown credential type";
            log.error(msg);
            throw new CredentialServiceException(msg); 
        }       
        
        try {
            Class credentialClazz = Class.forName(clazz);
            
            // newInstance needs an accessible no-argument constructor; otherwise it fails with one
            // of the exceptions caught below, each wrapped with its original cause.
            credentialObject = (ICredential) credentialClazz.newInstance();
            
            return credentialObject;
        } catch (ClassNotFoundException e) {
        	log.error(e);
            throw new CredentialServiceException("Cannot find class: " + clazz,e);
        } catch (IllegalAccessException e) {
        	log.error(e);
            throw new CredentialServiceException("Illegal access exception", e);
        } catch (InstantiationException e) {
        	log.error(e);
            throw new CredentialServiceException("Unable to instantiate object ", e);
        }
	}

	@Override
	public boolean isValidType(String type) {
		// HashMap.containsKey accepts null, so a null type returns false here instead of throwing
		// as createCredential does.
		return credentialRegistry.containsKey(type);
	}

}
