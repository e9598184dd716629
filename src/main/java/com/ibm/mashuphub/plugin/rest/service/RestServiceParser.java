/*
 * Turns service-description XML into a list of RestServiceDescription objects, one per service
 * element. parse() first reads the bytes as a multi-service document, and if that fails it falls
 * back to a single-service document. Each service then goes through the same steps. Its title,
 * authentication, HTTP template and parameters are read and checked, and ValidateParameter runs on
 * every parameter before any RestParameter is built. The service element is then serialized back
 * to XML as the description's markup. Any rule that fails raises a RestException with a message
 * code, and no partial list is returned.
 */
package com.ibm.mashuphub.plugin.rest.service;

import com.ibm.mashuphub.plugin.rest.utils.RestMessages;
import com.ibm.rest.description.x10.HeaderType;
import com.ibm.rest.description.x10.ParameterType;
import com.ibm.rest.description.x10.ServiceDocument;
import com.ibm.rest.description.x10.ServiceType;
import com.ibm.rest.description.x10.ServicesDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class parses the ServiceDocument xml into a RestServiceDescription and
 * RestServiceTemplate.
 */

public class RestServiceParser implements ServiceParser {
    static String copyright() {
        return "\n" + "\nLicensed Materials - Property of Example Corp"
                + "\nPackage: com.ibm.mashuphub"
                + "\n(C) Copyright Example Corp. 2007,2011. All Rights Reserved."
                + "\nUS Government Users Restricted Rights - Use, duplication or"
                + "\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp."
                + "\n" + "\n";
    }
    private static Log log = LogFactory.getLog(RestServiceParser.class);

    /**
     * Parses the bytes as a multi-service document and returns its service elements. It returns
     * null, rather than throwing, when XmlBeans raises XmlException or IOException, so that
     * parse() can try the single-service form instead.
     */
    private List<ServiceType> parseServices(byte[] content)
    {
           try {
            ServicesDocument servicesDoc = ServicesDocument.Factory
            .parse(new ByteArrayInputStream(content));
            ServicesDocument.Services services = servicesDoc.getServices();
            ServiceType[] serviceTypes = services.getServiceArray();
            // A services element with no children gives an empty list, so parse() returns an empty
            // result rather than an error.
            return Arrays.asList(serviceTypes);
           } catch (XmlException e) {
            return null;
           } catch (IOException e) {
            return null;
           }
    }
    /**
     * Parses the bytes as a single-service document and returns its service element. On
     * XmlException or IOException it returns null, which parse() turns into its first error code.
     */
    private ServiceType parseService(byte[] content)
    {
        try {
            ServiceDocument serviceDoc = ServiceDocument.Factory
           .parse(new ByteArrayInputStream(content));
            return serviceDoc.getService();
           } catch (XmlException e) {
            return null;
           } catch (IOException e) {
            return null;
           }
    }
    @Override
    public List<ServiceDescription> parse(byte[] content) throws RestException {
        List<ServiceDescription> serviceDescriptionList = new ArrayList<ServiceDescription>();
        try {
            //parse services first
            List<ServiceType> serviceList = null;
            serviceList = parseServices(content);
            //if no services - then try service
            if (serviceList==null)
            {
                
           ServiceType service = parseService(content);
                if (service==null)
                {
                    throw new RestException("CDHFD1661E");
                
                }
                // Wraps the lone service in a mutable list so the loop below treats both document
                // forms the same way.
                serviceList = new ArrayList<ServiceType>();
                serviceList.add(service);
            }
            
            for (ServiceType serviceType: serviceList)
            {
    
            // combine service details
            String title = serviceType.getTitle();
            // Only null or "" is rejected; a title made only of spaces passes.
            if (Util.isNullOrEmpty(title)) {
                // title cannot be empty
                throw new RestException("CDHFD1662E");
            }
    
            // Stays null when the service has no authentication element or its type is not BASIC,
            // SSO or FORM. In that case the service is treated as unauthenticated and its markup
            // is logged.
            Authentication auth = null;
            if (serviceType.getAuthentication() != null) {
                String authType = serviceType.getAuthentication().getType();
    
                if ("BASIC".equalsIgnoreCase(authType)) {
                    NodeList childNodes = serviceType.getAuthentication()
                            .getDomNode().getChildNodes();
                    String authUsername = null;
                    String authPassword = null;
                    // Scans only the direct element children and matches tag names without regard
                    // to case. A missing element leaves the value null, and if a tag repeats, the
                    // last one wins.
                    for (int k = 0; k < childNodes.getLength(); k++) {
                        if (childNodes.item(k).getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) childNodes.item(k);
                            if ("username".equalsIgnoreCase(element.getTagName())) {
                                // An empty element such as <username/> has no first child and
                                // yields "" instead of null. Only the first child node's value is
                                // taken, so mixed content is cut short.
                                authUsername = (element.getFirstChild() != null) ? element
                                        .getFirstChild().getNodeValue()
                                        : "";
                            } else if ("password"
                                    .equalsIgnoreCase(element.getTagName())) {
                                authPassword = (element.getFirstChild() != null) ? element
                                        .getFirstChild().getNodeValue()
                                        : "";
                            }
                        }
                    }
    
                    auth = new BasicAuthentication(authType, authUsername,
                            authPassword);
                } else if ("SSO".equalsIgnoreCase(authType)) {
                    // SSO reads no credentials from the document; only the type is kept.
                    auth = new ClientCredentialAuthentication(authType);
    
                } else if ("FORM".equalsIgnoreCase(authType)){
    
                    NodeList childNodes = serviceType.getAuthentication()
                            .getDomNode().getChildNodes();
                    String authUsername = null;
                    String authPassword = null;
                    String formUserIdName = null;
                    String formPwdName = null;
                    String formLoginUrl = null;
                    String formLogoutUrl = null;
                    String formData = null;
                    
                    // FORM reads up to seven values with the same rules as BASIC: tag names ignore
                    // case, missing values stay null, and an empty element gives "".
                    for (int k = 0; k < childNodes.getLength(); k++) {
                        if (childNodes.item(k).getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) childNodes.item(k);
                            if ("formuserid".equalsIgnoreCase(element.getTagName())) {
                                authUsername = (element.getFirstChild() != null) ? element
                                        .getFirstChild().getNodeValue()
                                        : "";
                            } else if ("formpassword"
                                    .equalsIgnoreCase(element.getTagName())) {
                                authPassword = (element.getFirstChild() != null) ? element
                                        .getFirstChild().getNodeValue()
                                        : "";
                            }else if ("fuseridname"
                                    .equalsIgnoreCase(element.getTagName())) {
                                 formUserIdName = (element.getFirstChild() != null) ? element
                                        .getFirstChild().getNodeValue()
                                        : "";
                             }else if ("fpwordname"
                                    .equalsIgnoreCase(element.getTagName())) {
                                 formPwdName = (element.getFirstChild() != null) ? element
                                        .getFirstChild().getNodeValue()
                                        : "";
                             }else if ("formloginurl"
                                    .equalsIgnoreCase(element.getTagName())) {
                                 formLoginUrl = (element.getFirstChild() != null) ? element
                                        .getFirstChild().getNodeValue()
                                        : "";
                             }else if ("formlogouturl"
                                    .equalsIgnoreCase(element.getTagName())) {
                                 formLogoutUrl = (element.getFirstChild() != null) ? element
                                        .getFirstChild().getNodeValue()
                                        : "";
                             }else if ("formdata"
                                    .equalsIgnoreCase(element.getTagName())) {
                                 formData = (element.getFirstChild() != null) ? element
                                        .getFirstChild().getNodeValue()
                                        : "";
                             }
                            
                            
                        }
                    }
    
                    auth = new FormAuthentication(authType, authUsername,
                            authPassword,formUserIdName,formPwdName,formLoginUrl,formLogoutUrl,formData);
                    
                }
            }
    
            // Every service needs a template, because the method, URL, headers and body all come
            // from it.
            if (serviceType.getTemplate() == null) {
                throw new RestException("CDHFD1663E");
            }
            String method = "";
                 try {
                    // The schema enum is mapped to an upper-case name, and an unrecognised or null
                    // enum becomes "GET". Any exception while reading it is logged and turned into
                    // a method error code.
                    method = Util.getHttpMethod(serviceType.getTemplate()
                            .getHttpMethod());
                 }
                 catch (Exception e)
                 {
                     RestServiceParser.log.error("Method cannot be recognized",e);
                     throw new RestException("CDHFD1681E");
                 }
          
            String contentType = serviceType.getTemplate().getContentType();
            HttpURLTemplate url = new HttpURLTemplate(serviceType.getTemplate()
                    .getUrl());
            // The list is pre-sized to the header count, and headers keep their document order.
            List<HttpHeaderTemplate> headers = new ArrayList<HttpHeaderTemplate>(
                    serviceType.getTemplate().getHeaderArray().length);
            for (HeaderType ht : serviceType.getTemplate().getHeaderArray()) {
                headers.add(new HttpHeaderTemplate(ht.getName(), ht.getValue()));
            }
            HttpBodyTemplate body = null;
            if (serviceType.getTemplate().getBody() != null) {
                // A body is accepted only for POST or PUT. For example, a GET template with a body
                // element fails here before its content is read.
                if (!"POST".equalsIgnoreCase(method)
                        && !"PUT".equalsIgnoreCase(method)) {
                    // only post or put methods contain body
                    throw new RestException("CDHFD1664E");
                }
                try
                {
                    // The body content is the concatenated text, comment and CDATA values found
                    // under the body element, as gathered by Util.getNodeTextContent.
                    body = new HttpBodyTemplate(serviceType.getTemplate()
                        .getBody().getContentType(),Util.getNodeTextContent(serviceType.getTemplate().getBody().getDomNode()));
                }
                catch (DOMException e)
                {
                    RestServiceParser.log.error("Body is invalid",e);
                    throw new RestException("CDHFD1666E");
                }
            }
    
            RestServiceTemplate template = new RestServiceTemplate(method,
                    contentType, url, headers, body);
    
            List<RestParameter> parameters = new ArrayList<RestParameter>(
                    serviceType.getParameterArray().length);
            // Validation must run over all parameters before the next loop. For parameters with no
            // style, ValidateParameter writes an inferred style back onto the ParameterType, and
            // the build loop then reads it.
            for (ParameterType pt : serviceType.getParameterArray()) {
                ValidateParameter(template, pt);
    
            }
            // Each style is converted to "form", "query" or "template" for RestParameter. Thanks
            // to the validation pass above, none of them is null at this point.
            for (ParameterType pt : serviceType.getParameterArray()) {
                parameters.add(new RestParameter(pt.getName(), pt
                        .getRequired(), pt.getDefaultValue(), pt
                        .getDescription(), Util.getStyle(pt
                         .getStyle())));
            }
            RestServiceDescription serviceDescription = new RestServiceDescription(
                    title, auth, template, parameters);
            // The options put namespace declarations first, use a default namespace and
            // pretty-print. They also keep the service element itself (save outer), so the markup
            // is a complete standalone element.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            XmlOptions ops = new XmlOptions();
            ops.setSaveNamespacesFirst();
            ops.setUseDefaultNamespace();
            ops.setSavePrettyPrint();
            ops.setSaveOuter();
            serviceType.save(outStream,ops);
            // Decoding can throw UnsupportedEncodingException, an IOException, which is reported
            // with the save-failure code.
            String xml = outStream.toString("UTF-8");
            serviceDescription.setMarkup(xml);
            serviceDescriptionList.add(serviceDescription);
            // markup of services with credentials is not logged
            if (!(auth instanceof BasicAuthentication) && !(auth instanceof FormAuthentication)) {
                RestServiceParser.log.info(RestMessages.getString("service.parser.show.xml", new String[] {xml}));
            }
           
            }
            
        } catch (RestException e) {
            // RestException is rethrown unchanged so that its specific code is not replaced by the
            // generic one in the last catch.
            throw e;
        } catch (IOException e)
        {
            RestServiceParser.log.error("Service Description cannot be saved",e);
            throw new RestException("CDHFD1679E",e);
        } catch (Exception e) {
            // Any other failure, such as a runtime exception from the parsed objects, is logged
            // and wrapped under a generic code with the cause kept.
            RestServiceParser.log.error("Unhandled exception in service builder",e);
            throw new RestException("CDHFD1680E",e);
        }
        // Holds one description per service, in document order.
        return serviceDescriptionList;

    }

    /**
     * Checks one parameter against the built template according to its style, and fills in the
     * style when none is set. A parameter is "referenced" when the literal text {name} appears in
     * the URL, a header value or the body content.
     */
    private void ValidateParameter(RestServiceTemplate template,
            ParameterType pt) throws RestException {
        String method = template.getMethod();
        HttpURLTemplate urlTemplate = template.getURLTemplate();
        List<HttpHeaderTemplate> headerTemplates = template.getHeaderTemplates();
        HttpBodyTemplate bodyTemplate = template.getBodyTemplate();

        // A template parameter must be referenced in at least one place. The checks return on the
        // first match, in the order URL, headers, body.
        if ("template".equalsIgnoreCase(Util.getStyle(pt.getStyle()))) {

            // check all url/header/body
            if (Util.find(urlTemplate.getValue(), "\\{"
                    + Util.escapeRegExp(pt.getName()) + "\\}")) {
                return;
            }
            for (HttpHeaderTemplate headerTemplate : headerTemplates) {
                if (Util.find(headerTemplate.getValue(), "\\{"
                        + Util.escapeRegExp(pt.getName()) + "\\}")) {
                    return;
                }
            }
            if (bodyTemplate != null) {
                if (Util.find(bodyTemplate.getContent(), "\\{"
                        + Util.escapeRegExp(pt.getName()) + "\\}")) {
                    return;
                }
            }
            throw new RestException("CDHFD1667E");

        } else if ("form".equalsIgnoreCase(Util.getStyle(pt.getStyle()))) {
            // check body
            // form parameters cannot be combined with a body template
            if (bodyTemplate != null) {
                // A form parameter needs POST or PUT with no body template, and must not be
                // referenced in the URL or headers; it may only be sent as form data.
                throw new RestException("CDHFD1668E");
            }
            // only post or put methods contain form params, get method must be
            // QUERY type

            if (!"POST".equalsIgnoreCase(method)
                    && !"PUT".equalsIgnoreCase(method)) {
                throw new RestException("CDHFD1669E");
            }
            // form parameter should not be in url/header
            if (Util.find(urlTemplate.getValue(), "\\{"
                    + Util.escapeRegExp(pt.getName()) + "\\}")) {
                throw new RestException("CDHFD1670E");

            }
            for (HttpHeaderTemplate headerTemplate : headerTemplates) {
                if (Util.find(headerTemplate.getValue(), "\\{"
                        + Util.escapeRegExp(pt.getName()) + "\\}")) {
                    throw new RestException("CDHFD1671E");
                }
            }

        } else if ("query".equalsIgnoreCase(Util.getStyle(pt.getStyle()))) {
            // query parameters only come with get, delete or head

            if (!"GET".equalsIgnoreCase(method)
                    && !"DELETE".equalsIgnoreCase(method)
                    && !"HEAD".equalsIgnoreCase(method)) {
                // A query parameter needs GET, DELETE or HEAD and must not be referenced anywhere
                // in the template.
                throw new RestException("CDHFD1673E");
            }

            // query parameter should not be in url/header/body
            if (Util.find(urlTemplate.getValue(), "\\{"
                    + Util.escapeRegExp(pt.getName()) + "\\}")) {
                throw new RestException("CDHFD1674E");
            }
            for (HttpHeaderTemplate headerTemplate : headerTemplates) {
                if (Util.find(headerTemplate.getValue(), "\\{"
                        + Util.escapeRegExp(pt.getName()) + "\\}")) {
                    throw new RestException("CDHFD1675E");
                }
            }
            if (bodyTemplate != null) {
                if (Util.find(bodyTemplate.getContent(), "\\{"
                        + Util.escapeRegExp(pt.getName()) + "\\}")) {
                    throw new RestException("CDHFD1676E");
                }
            }
        } else if (Util.getStyle(pt.getStyle()) == null) {
            // no style given: template if referenced, otherwise query for
            // get/delete/head and form for post/put
            if (Util.find(urlTemplate.getValue(), "\\{"
                    + Util.escapeRegExp(pt.getName()) + "\\}")) {
                // for template
                pt.setStyle(Util.getStyle("template"));
                // With no style set, the style is inferred in order. A reference in the URL,
                // headers or body makes it template. Otherwise GET, DELETE or HEAD gives query,
                // and POST or PUT gives form. The choice is stored on pt.
                return;
            }
            for (HttpHeaderTemplate headerTemplate : headerTemplates) {
                if (Util.find(headerTemplate.getValue(), "\\{"
                        + Util.escapeRegExp(pt.getName()) + "\\}")) {
                    // for template
                    pt.setStyle(Util.getStyle("template"));
                    return;
                }
            }
            if (bodyTemplate != null) {
                if (Util.find(bodyTemplate.getContent(), "\\{"
                        + Util.escapeRegExp(pt.getName()) + "\\}")) {
                    // for template
                    pt.setStyle(Util.getStyle("template"));
                    return;
                }
            }
            if ("GET".equalsIgnoreCase(method)
                    || "DELETE".equalsIgnoreCase(method)
                    || "HEAD".equalsIgnoreCase(method)) {
                // for query
                pt.setStyle(Util.getStyle("query"));
            } else if ("POST".equalsIgnoreCase(method)
                    || "PUT".equalsIgnoreCase(method)) {
                // for form
                pt.setStyle(Util.getStyle("form"));
            } else {
                // Reached only if the method is none of the five known names.
                throw new RestException("CDHFD1677E");
            }
        } else {
            throw new RestException("CDHFD1678E");
        }
    }
}
