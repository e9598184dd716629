package com.ibm.mashuphub.plugin.rest.service;

import java.util.List;

/**
 * Parser interface to extract ServiceDescription from plugin content
 * (eg.xml,json,etc).
 */

public interface ServiceParser {
    /**
     * Returns one description per service and reports unusable content as RestException.
     */
    public List<ServiceDescription> parse(byte[] content) throws RestException;
}
