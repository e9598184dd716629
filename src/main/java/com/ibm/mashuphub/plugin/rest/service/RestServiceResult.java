/*
 * Holds the outcome of one REST call: status code and message, response headers, content type and
 * raw body bytes. Everything is set once in the constructor and exposed through getters.
 */
package com.ibm.mashuphub.plugin.rest.service;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a container for the result of a REST service invocation.
 */

public class RestServiceResult {
    static String copyright() {
        return "\n"
                + "\nLicensed Materials - Property of Example Corp"
                + "\nPackage: com.ibm.mashuphub"
                + "\n(C) Copyright Example Corp. 2007,2011. All Rights Reserved."
                + "\nUS Government Users Restricted Rights - Use, duplication or"
                + "\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp."
                + "\n" + "\n";
    }

    private static Log log = LogFactory.getLog(RestServiceResult.class);
    private int statusCode = 0;
    private String statusMessage = null;
    /**
     * The empty map is replaced by whatever the constructor receives, which can be null.
     */
    private Map<String, String> responseHeaders = new HashMap<String, String>();
    private String responseContentType = null;
    private byte[] responseBody = null;

    public RestServiceResult(int statusCode, String statusMessage,
            Map<String, String> responseHeaders, String responseContentType,
            byte[] responseBody) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        // The caller's map and byte array are stored as given, so later changes the caller makes
        // to them show through the getters.
        this.responseHeaders = responseHeaders;
        this.responseContentType = responseContentType;
        this.responseBody = responseBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public String getResponseContentType() {
        return responseContentType;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getResponseBody() {
        return responseBody;
    }
}
