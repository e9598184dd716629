package com.ibm.mashuphub.plugin.rest.service;

import java.util.List;

/**
 * Service template is a template definition to build http request
 */

public interface ServiceTemplate {
    /**
     * Parsed templates hold an uppercase method name such as "POST".
     */
    public String getMethod();

    public HttpURLTemplate getURLTemplate();

    public List<HttpHeaderTemplate> getHeaderTemplates();

    public HttpBodyTemplate getBodyTemplate();

    public String getContentType();
}
