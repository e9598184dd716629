package com.ibm.mashuphub.core.service.credentialservice;

/**
 * Exception for all problems thrown during processing of the credential service and 
 * related components.
 */
public class CredentialServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructors that take no code leave this default, so getCode() returns 2000
     * (CRED_SVC_ERROR_UNKNOWN) unless a code is passed.
     */
    private int code = CredentialServiceCodes.CRED_SVC_ERROR_UNKNOWN;
    
    /**
     * Constructor for CredentialServiceException
     */
    public CredentialServiceException() {
        super();
    }

    /**
     * Constructor for CredentialServiceException
     * @param code The error code to be associated with the exception.
     */
    public CredentialServiceException(int code) {
        super();
        // The code is stored as given, with no check that it falls in the 2000 to 2019 range
        // defined in CredentialServiceCodes.
        this.code = code;
    }

    /**
     * Constructor for CredentialServiceException
     * @param msg The error message associated with the exception.
     */
    public CredentialServiceException(String msg) {
        super(msg);
    }
    
    /**
     * Constructor for CredentialServiceException
     * @param code The error code to be associated with the exception.
     * @param msg The error message associated with the exception.
     */
    public CredentialServiceException(int code, String msg) {
        super(msg);
        this.code = code;
    }
    
    /**
     * Constructor for CredentialServiceException
     * @param cause The Throwable object related to the error.
     */
    public CredentialServiceException(Throwable cause) {
        // With only a cause, Throwable takes cause.toString() as the message, and the code stays
        // at the unknown default.
        super(cause);
    }
    
    /**
     * Constructor for CredentialServiceException
     * @param code The error code to be associated with the exception.
     * @param cause The Throwable object related to the error.
     */
    public CredentialServiceException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }
    
    /**
     * Constructor for CredentialServiceException
     * @param msg The error message associated with the exception.
     * @param cause The Throwable object related to the error.
     */
    public CredentialServiceException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
    /**
     * Constructor for CredentialServiceException
     * @param code The error code to be associated with the exception.
     * @param msg The error message associated with the exception.
     * @param cause The Throwable object related to the error.
     */
    public CredentialServiceException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    } 
    
    /**
     * Returns the error code. By default, the error code is
     * {@link CredentialServiceCodes#CRED_SVC_ERROR_UNKNOWN}.
     * 
     * @return <code>int</code> The error code.
     */
    public int getCode() {
        return this.code;
    }
}
