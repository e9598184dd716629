package com.ibm.mashuphub.core.service.credentialservice;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of the credential types currently supported by the credential service.<br>
 * 
 * Here's a sample of how to use a credential type:
 * 
 * <pre>
 * ICredential cred = credService.getCredential(sKey, CredentialTypes.HTTP_NO_AUTH, null, null);
 * </pre>
 */
public final class CredentialTypes {
    
    /**
     * The package copyright.
     * @return String copyright
     */
    static final String copyright() {
        return   "\n\nLicensed Materials - Property of Sample Vendor\n"

                + "Package: com.ibm.mashuphub\n"
                + "(C) Copyright Sample Vendor 2007,2008. All Rights Reserved.\n"
                + "US Government Users Restricted Rights - Use, duplication or\n"
                + "disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
    }

    /**   
     * A static String representing HTTP Basic auth type (userid and password). 
     */
    public static final String HTTP_BASIC_AUTH         = "HttpBasicAuth";
    
    /**
     * A static String representing form based HTTP auth type (userid and password). 
     */
    public static final String HTTP_FORM_BASED_AUTH    = "HttpFormBasedAuth";

    /** A static String representing HTTP access without authentication. */ 
    public static final String HTTP_NO_AUTH            = "HttpNoAuth";
    
    /**
     * A static String representing passive userid and password auth type. 
     */
    public static final String USERNAME_PASSWORD_PASSIVE        = "UserPasswordPassive";
    
    /**
     * A static String representing passive binary auth type. 
     */
    public static final String BINARY_PASSIVE            = "BinaryPassive";

    /**
     * A static String representing LTPA token. 
     */
    public static final String LTPA_TOKEN = "LtpaToken";

    /**
     * Private constructor that does nothing because you are not supposed to instantiate this class
     * as it is only used as a constant value holder/collection.
     */
    private CredentialTypes () {}
    
    /**
     * This is a static variable holding a List of all of the credential type 
     * String values.
     */
    public static final List<String> TYPES = new ArrayList<String>();
    static {
        // ArrayList keeps insertion order, so TYPES iterates in the order added here. A new type
        // constant appears in TYPES only if it is also added here.
        TYPES.add(HTTP_BASIC_AUTH);
        TYPES.add(HTTP_FORM_BASED_AUTH);
        TYPES.add(HTTP_NO_AUTH);
        TYPES.add(USERNAME_PASSWORD_PASSIVE);
        TYPES.add(BINARY_PASSIVE);
        // LTPA_TOKEN has the same string as ILtpaTokenCredential.LTPA_TOKEN_TYPE_VALUE_LTPA_ONLY.
        // The first is a credential type; the second is a value stored under the LTPA_TOKEN_TYPE
        // key. Changing one does not change the other.
        TYPES.add(LTPA_TOKEN);
    }
}
