package com.ibm.mashuphub.core.service.credentialservice;

import com.ibm.mashuphub.core.extension.IRequestContext;
import com.ibm.mashuphub.core.service.IHubService;
import com.ibm.mashuphub.core.service.credentialservice.credentials.ICredential;

import java.util.Iterator;
import java.util.Map;

/**
 * Represents the Credential Service and provides APIs to work with 
 * credentials.
 * <p>
 * Sample call to look up all available credential slots: <br>
 * <pre>
 * IRequestContext reqCtx = ExtensionManager.getExtensionManager().getRequestContext(null);
 * StringBuffer sb = new StringBuffer();
 * try {
 *   credSvc = (ICredentialService) ServiceManager.getHubService(ICredentialService.class);
 *   Iterator itr = credSvc.getAccessibleSlots(reqCtx);
 *   if (itr != null && itr.hasNext()) { 
 *                 
 *         while (itr.hasNext()) {
 *             ICredentialSlotConfig item = (ICredentialSlotConfig) itr.next();
 *             sb.append(CredJSONConverter.convertCredentialSlotConfigToJSONString(item, true));
 *         }
 *   }
 * }
 * catch (CredentialServiceException e) {
 *   ...
 * }
 * </pre>
 */
public interface ICredentialService extends IHubService {

    /** Undefined secret type.*/
    public static final int SECRET_TYPE_UNDEFINED           = 0x00; 
    /** Secret type of a userID/username and string
     * password combination.*/
    public static final int SECRET_TYPE_USERID_STRING_PASSWORD_STRING = 0x01;
    /** Secret type of a General Byte Array.*/
    public static final int SECRET_TYPE_BYTEARRAY           = 0x02;
    /** Secret type of a Java object. */
    public static final int SECRET_TYPE_JAVA_OBJECT         = 0x03;
    /** No secret data.*/
    public static final int SECRET_TYPE_NO_SECRET_DATA      = 0x04;
    /** A secret type of a Subject. */
    public static final int SECRET_TYPE_JAAS_SUBJECT        = 0x05;
    
    /**
     * Predefined slot name for accessing the user JAAS Subject.
     */    
    public static final String PREDEFINED_SLOT_USER_JAAS_SUBJECT       = "USER_JAAS_SUBJECT_SLOT";
   
    /**
     * Predefined slot name for accessing the no-auth JAAS Subject.
     */
    public static final String PREDEFINED_SLOT_NO_AUTH_SUBJECT         = "NO_AUTH_SUBJECT_SLOT";
  /**   
   * A method to create a new credential slot.
   *     
   * @param key - The credential slot name.
   * @param credType - The credential type.
   * @param hasSecret - A boolean value specifying whether there is a secret associated
   *      with the credential.
   * @param reqCtx - An instance of {@link IRequestContext}.
   *      
   * @return An instance of {@link ICredentialSlotConfig} representing the newly
   *      created credential slot.
   *      
   * @throws CredentialServiceException 
   */
  public ICredentialSlotConfig createCredentialSlot(String key, String credType, 
          boolean hasSecret, IRequestContext reqCtx) throws CredentialServiceException;
  
  /**
   * A method to update a credential slot.
   * 
   * @param key - The credential slot name.
   * @param credType - The credential type.
   * @param hasSecret - A boolean value specifying whether there is a secret associated
   *      with the credential.
   * @param reqCtx - An instance of {@link IRequestContext}.
   * 
   * @return An instance of {@link ICredentialSlotConfig}
   * @throws CredentialServiceException
   */
  public ICredentialSlotConfig updateCredentialSlot(String key, String credType,
          boolean hasSecret, IRequestContext reqCtx) throws CredentialServiceException;
  
  /**
   * A method to store the UserID and password.
   *     
   * @param key - The credential slot name.
   * @param userId - The tenant's userID.
   * @param password - The tenant's password
   * @param reqCtx - An instance of {@link IRequestContext}.
   *      
   * @throws CredentialServiceException
   */
  public void setCredentialSecretUserPassword(String key, String userId, 
          char[] password, IRequestContext reqCtx) throws CredentialServiceException;
  
  /**
   * A method to store the binary data.
   *     
   * @param key - The credential slot name.
   * @param secret - A byte [].
   * @param reqCtx - An instance of {@link IRequestContext}.
   *
   * @throws CredentialServiceException 
   */
  public void setCredentialSecretBinary(String key, byte [] secret, 
          IRequestContext reqCtx) throws CredentialServiceException;
  
  /**
   * A method to delete the credential slot.
   * 
   * @param key - The credential slot name.
   * @param reqCtx - An instance of {@link IRequestContext}.
   * @throws CredentialServiceException 
   */
  public void deleteCredentialSlot(String key, IRequestContext reqCtx) throws CredentialServiceException;
  
  /**
   * Get the supported Credential types.
   * 
   * @return An iterator of Credential Types.
   */
  public Iterator getCredentialTypes (); 
  
  /**
   * Get the collection of credential slot configurations for the current user. 
   * 
   * @param reqCtx - An instance of {@link IRequestContext}.
   * @return An Iterator over the accessible credential slots.
   * @throws CredentialServiceException 
   */
  public Iterator getAccessibleSlots(IRequestContext reqCtx) throws CredentialServiceException;

  /**
   * Get the credential of the specified slot and specified credential type.
   *    
   * @param key - The credential slot name.
   * @param credType - The credential type.
   * @param map - A Map of Object that provides information that is specific to the credential type.
   * @param reqCtx - An instance of {@link IRequestContext}.
   *      
   * @return An instance of {@link ICredential} of the specified type.
   * 
   * @throws CredentialSecretNotSetException
   * @throws CredentialServiceException 
   */    
  public ICredential getCredential(String key, String credType, Map map, 
          IRequestContext reqCtx) throws CredentialSecretNotSetException, CredentialServiceException;

  /**
   * Get the LTPA Token Credential of the specified slot.
   * 
   * @param key - The credential slot name.
   * @param props - A Map of properties for the credential.
   * @param reqCtx - An instance of {@link IRequestContext}.
   *      
   * @return An instance of {@link ICredential}.
   * 
   * @throws CredentialServiceException 
   */    
  public ICredential getLTPATokenCredential(String key, Map props, IRequestContext reqCtx) 
          throws CredentialServiceException;
  
  /**
   * Get the single sign-on token credential (the user's LTPA tokens) of the specified slot.
   * 
   * @param key - The credential slot name.
   * @param props - A Map of properties for the credential.
   * @param reqCtx - An instance of {@link IRequestContext}; its request carries the tokens.
   *      
   * @return An instance of {@link ICredential}.
   * 
   * @throws CredentialServiceException 
   */    
  public ICredential getSSOTokenCredential(String key, Map<String, Object> props, IRequestContext reqCtx) 
          throws CredentialServiceException;
  
  /**
   * A method to get the Credential Slot information using the specified key name.
   *
   * @param key - The credential slot name.
   * @param reqCtx - An instance of {@link IRequestContext}.
   *
   * @return An instance of {@link ICredentialSlotConfig}.
   * 
   * @throws CredentialServiceException
   */
  public ICredentialSlotConfig getCredentialSlotConfig (String key, IRequestContext reqCtx) throws CredentialServiceException;
  
  
}
