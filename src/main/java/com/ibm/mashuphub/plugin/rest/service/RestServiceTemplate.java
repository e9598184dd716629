/*
 * Holds one parsed HTTP request template: method name, content type, URL template, ordered header
 * templates and an optional body. RestServiceParser builds it and then checks parameters against
 * it. All values are fixed by the only constructor.
 */
package com.ibm.mashuphub.plugin.rest.service;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class holds parsed service template definition.
 */

public class RestServiceTemplate implements ServiceTemplate, Serializable {
    static String copyright() {
        return "\n" + "\nLicensed Materials - Property of Example Corp"
                + "\nPackage: com.ibm.mashuphub"
                + "\n(C) Copyright Example Corp. 2007,2011. All Rights Reserved."
                + "\nUS Government Users Restricted Rights - Use, duplication or"
                + "\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp."
                + "\n" + "\n";
    }

    private static Log log = LogFactory.getLog(RestServiceTemplate.class);

    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = -100987376219803623L;
    /**
     * The constructor always overwrites this default, so "GET" never survives construction.
     */
    private String method = "GET";
    private String contentType = null;
    private HttpURLTemplate url = null;
    private List<HttpHeaderTemplate> headers = null;
    private HttpBodyTemplate body = null;

    public RestServiceTemplate(String method, String contentType,
            HttpURLTemplate url, List<HttpHeaderTemplate> headers,
            HttpBodyTemplate body) {
        this.method = method;
        this.contentType = contentType;
        this.url = url;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public HttpURLTemplate getURLTemplate() {
        return url;
    }

    @Override
    public List<HttpHeaderTemplate> getHeaderTemplates() {
        return headers;
    }

    @Override
    public HttpBodyTemplate getBodyTemplate() {
        // The value is null when the service defines no body. The parser reads this null to decide
        // where parameters may be referenced.
        return body;
    }
}
