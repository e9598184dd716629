package com.ibm.mashuphub.plugin.rest.service;

import java.util.List;

/**
 * Builder interface to build representation of ServiceDescription.
 */

public interface ServiceBuilder {
    /**
     * Turns descriptions into a byte representation, the reverse direction of ServiceParser.
     */
    public byte[] build(List<? extends ServiceDescription> serviceDescriptionList)
            throws RestException;

}
