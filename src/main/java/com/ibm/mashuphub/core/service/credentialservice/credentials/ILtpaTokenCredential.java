package com.ibm.mashuphub.core.service.credentialservice.credentials;

/**
 * The interface for the LTPA Token credential, a JAAS subject credential
 * configured through the keys and values defined here.
 */
public interface ILtpaTokenCredential extends IJaasSubjectCredential {
  /**
   * Key to store the <code>HttpServletRequest</code> within the subject
   * credential map.
   */
  public static final String    HTTP_SERVLET_REQUEST           = "HTTP_SERVLET_REQUEST";
  /**
   * This key will be used to store the type of LTPA token to use within this
   * credential. The actual values of this token are defined below.
   */
  public static final String    LTPA_TOKEN_TYPE                = "LTPA_TOKEN_TYPE";
  /**
   * Both token types.
   */
  public static final String    LTPA_TOKEN_TYPE_VALUE_BOTH     = "both";
  /**
   * Default token type.
   */
  public static final String    LTPA_TOKEN_TYPE_VALUE_DEFAULT  = "default";
  /**
   * Use the LtpaToken token only.
   */
  public static final String    LTPA_TOKEN_TYPE_VALUE_LTPA_ONLY  = "LtpaToken";
  /**
   * Use the LtpaToken2 token only.
   */
  public static final String    LTPA_TOKEN_TYPE_VALUE_LTPA2_ONLY = "LtpaToken2";
}
