/*
 * Describes a parsed service: identity, title, authentication, request template, parameters and
 * the markup it was parsed from.
 */
package com.ibm.mashuphub.plugin.rest.service;

import java.util.List;

/**
 * Basic information of the service description
 */

public interface ServiceDescription {
    public String getId();

    public String getServiceType();

    public String getTitle();

    public Authentication getAuthentication();

    public ServiceTemplate getTemplate();

    public List<? extends Parameter> getParameters();

    public String getMarkup();
}
