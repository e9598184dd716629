package com.ibm.mashuphub.core.service.credentialservice;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A collection of the error codes that can be raised by the credential service.
 */
public final class CredentialServiceCodes {
    
    /**
     * The package copyright.
     * @return String copyright
     */
    static final String copyright() {
        // Package-private and not called within this class; CredentialTypes and several view beans
        // return the same text.
        return   "\n\nLicensed Materials - Property of Sample Vendor\n"

                + "Package: com.ibm.mashuphub\n"
                + "(C) Copyright Sample Vendor 2007,2008. All Rights Reserved.\n"
                + "US Government Users Restricted Rights - Use, duplication or\n"
                + "disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
    }    
    /**
     * A constant for the base code number for this set of error codes.
     * All errors will have this number as part of the value.
     */
    private static final int CRED_SVC_BASE_CODE_NUMBER     = 2000;

    /** Reserved code value. */
    private static final int CRED_SVC_RESERVED        = 2000;

    // Reserved the below error codes for common errors.
    /** An unknown error. 2000*/
    public static final int CRED_SVC_ERROR_UNKNOWN                 = CRED_SVC_BASE_CODE_NUMBER + 0x00;
    /** Missing required parameters. 2001 */
    public static final int CRED_SVC_ERROR_MISSING_REQ_PARAMS      = CRED_SVC_BASE_CODE_NUMBER + 0x01;
    /** Invalid parameter sent, check the input parameter values. 2002*/
    public static final int CRED_SVC_ERROR_INVALID_PARAMS          = CRED_SVC_BASE_CODE_NUMBER + 0x02;
    /** Secret not set for the credential slot. 2003 */
    public static final int CRED_SVC_ERROR_SECRET_NOT_SET          = CRED_SVC_BASE_CODE_NUMBER + 0x03;
    /** Slot not found.  2004 */
    public static final int CRED_SVC_ERROR_SLOT_NOT_FOUND          = CRED_SVC_BASE_CODE_NUMBER + 0x04;
    /** Duplicate slot found.  2005 */
    public static final int CRED_SVC_ERROR_SLOT_DUP                = CRED_SVC_BASE_CODE_NUMBER + 0x05;
    /** Error on create.  2006 */
    public static final int CRED_SVC_ERROR_SLOT_CREATE             = CRED_SVC_BASE_CODE_NUMBER + 0x06;
    /** Error on update.  2007 */
    public static final int CRED_SVC_ERROR_SLOT_UPDATE             = CRED_SVC_BASE_CODE_NUMBER + 0x07;
    /** Error on delete.  2008 */
    public static final int CRED_SVC_ERROR_SLOT_DELETE             = CRED_SVC_BASE_CODE_NUMBER + 0x08;
    /** Error on retrieval.  2009 */
    public static final int CRED_SVC_ERROR_SLOT_RETRIEVAL          = CRED_SVC_BASE_CODE_NUMBER + 0x09;
    /** Error on slot configuration.  2010 */
    public static final int CRED_SVC_ERROR_SLOT_CONFIG             = CRED_SVC_BASE_CODE_NUMBER + 0x0A;
    
    // Below error codes relate to credential, secret type, and operation.
    /** Invalid credential type. 2011 */
    public static final int CRED_SVC_ERROR_INVALID_CRED_TYPE       = CRED_SVC_BASE_CODE_NUMBER + 0x0B;
    /** Invalid secret type. 2012 */
    public static final int CRED_SVC_ERROR_INVALID_SECRET_TYPE     = CRED_SVC_BASE_CODE_NUMBER + 0x0C;
    /** Invalid operation. 2013 */
    public static final int CRED_SVC_ERROR_INVALID_OP              = CRED_SVC_BASE_CODE_NUMBER + 0x0D;
                
    /** Unsupported operation. 2014 */
    public static final int CRED_SVC_ERROR_UNSUPPORTED             = CRED_SVC_BASE_CODE_NUMBER + 0x0E;
    
    // The below error codes are for some common errors used by some credentials.
    /** Invalid user name. 2015 */
    public static final int CRED_SVC_ERROR_USER_NAME               = CRED_SVC_BASE_CODE_NUMBER + 0x0F;
    /** Invalid password. 2016 */
    public static final int CRED_SVC_ERROR_PASSWORD                = CRED_SVC_BASE_CODE_NUMBER + 0x10;
    
    /** Credential Service initialization failure. 2017 */
    public static final int CRED_SVC_ERROR_INIT                    = CRED_SVC_BASE_CODE_NUMBER + 0x11;
    /** Credential Service destroy failure. 2018 */
    public static final int CRED_SVC_ERROR_DESTROY                 = CRED_SVC_BASE_CODE_NUMBER + 0x12;
    /** Credential Service secret update failure. 2019 */
    public static final int CRED_SVC_ERROR_SECRET_UPDATE           = CRED_SVC_BASE_CODE_NUMBER + 0x13;
    
    private static final String BUNDLE = "com.ibm.mashuphub.core.service.credentialservice.nls.credentialservice"; //$NON-NLS-1$
    
    /**
     * Returns the text of an error code, with the arguments put in.
     * @param code the error code.
     * @param args the values of the text's {0}, {1}, ... places.
     * @return the error text, or the code itself if the code has none.
     */
    public static String getErrorMessage(int code, Object... args) {
        try {
            return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(String.valueOf(code)), args);
        } catch (MissingResourceException e) {
            return String.valueOf(code);
        }
    }
    
    /**
     * Private constructor that does nothing because you are not supposed to instantiate this class
     * as it is only used as a constant value holder/collection.
     */
    private CredentialServiceCodes() {}
}
