package com.ibm.mashuphub.plugin.rest.service;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The service description factory is an entry point for callers; it returns a
 * service description given different parameters(eg. service document xml,
 * json, yaml, etc depends on different service builder/parser plugins).
 */

public class ServiceDescriptionFactory {
    static String copyright() {
        return "\n" + "\nLicensed Materials - Property of Example Corp"
                + "\nPackage: com.ibm.mashuphub"
                + "\n(C) Copyright Example Corp. 2007,2011. All Rights Reserved."
                + "\nUS Government Users Restricted Rights - Use, duplication or"
                + "\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp."
                + "\n" + "\n";
    }

    private static Log log = LogFactory.getLog(ServiceDescriptionFactory.class);
    /**
     * This is a shared instance that holds no state besides the logger.
     */
    public static final ServiceDescriptionFactory instance = new ServiceDescriptionFactory();

    /**
     * Delegates to the parser registered as "REST". One description is returned per service in the
     * content. The cast fails if the registry returns a different parser type, and invalid content
     * raises RestException.
     */
    public List<? extends ServiceDescription> getServiceDescription(byte[] content)
            throws RestException {

        RestServiceParser parser = (RestServiceParser) ParserFactory.instance
                .getParser("REST");
        return parser.parse(content);
    }
}
