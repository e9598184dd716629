/*
 * Reads a WSDL document with the WSDL4J reader and walks its relative imports and its inline and
 * referenced XML schemas recursively, storing every definition and schema in one map keyed by
 * normalized URI. The collected schemas go to an XSDTypeMapper, whose element and type maps feed
 * an XSDSchemaParser. Binding operations get display names that number overloaded ones, and those
 * names are the lookup keys used to build sample request bodies and SOAP header fragments with
 * JDOM, shaped by RPC, document, wrapped, single-part or multipart style. The generation methods
 * rely on the state that parse fills in. A static helper resolves one HTTP redirect, and only when
 * it stays on the same protocol, host and port.
 */
package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.core.internal.extension.HubRequestContext;
import com.ibm.mashuphub.core.service.credentialservice.CredentialSecretNotSetException;
import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Part;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDNamedComponent;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaDirective;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.impl.XSDSchemaImpl;
import org.eclipse.xsd.util.XSDParser;
import org.jdom.Document;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Element;

class WSDLParser {

	private static final Log log = LogFactory.getLog(WSDLParser.class);
    
    
	/**
	 * Captured once when the class loads, so later changes to the log level do not affect the
	 * debug output below.
	 */
	private static boolean isDebug = log.isDebugEnabled();

	/**
	 * Local name of the wrapper element that getXMLHeaderInstance builds around header parts; it
	 * is public and not final, so it can be reassigned.
	 */
	public static String MULTIPART_HEADER_NAME = "Header";

	/**
	 * Set by parse; while it is null the endpoint and namespace getters return their defaults and
	 * getOperations returns an empty list.
	 */
	private WSDLDefinition wsdlDefinition;

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\n"
		+ "Package: com.ibm.mashuphub\n"
		+ "(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\n"
		+ "US Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	/**
	 * An import location ending in this suffix is loaded as a schema rather than as a WSDL
	 * document.
	 */
	private final String XSD = ".xsd";

	/**
	 * Together with XSD_PREFIX this forms attributes such as xsi:type="xsd:int" on RPC parts with
	 * built-in types.
	 */
	private final String XSI_TYPE = "type";

	private final String XSD_PREFIX = "xsd:";

	/**
	 * Root definition read by parse; parseWSDL falls back to it when an import carries no loaded
	 * definition.
	 */
	private Definition definition;

	/**
	 * Maps a normalized URI string to either a WSDL Definition or an XSDSchema, and also acts as
	 * the visited set that stops import cycles.
	 */
	private Map xmlObjectInfos = new HashMap();

	private XSDTypeMapper xsdMapper;
    
	/**
	 * Created only after all schemas are registered; it keeps flags and a variable map between
	 * calls, so each generation method resets them first.
	 */
	XSDSchemaParser xsdParser = null;
    
    /**
     * The credential service, request context and entry are passed on when a remote schema is
     * fetched; they stay null with the no-argument constructor.
     */
    private ICredentialService credentialService = null;
    
    private Entry entry = null;
    
    private HubRequestContext requestContext = null;

	public WSDLParser(ICredentialService httpService, HubRequestContext requestContext, Entry entry) {
        this.credentialService = httpService;
        this.requestContext = requestContext;
        this.entry = entry;
		this.xsdMapper = new XSDTypeMapper();
	}
    
    public WSDLParser(){
        this.xsdMapper = new XSDTypeMapper();      
    }

	/**
	 * Uses the same string as the local and host location.
	 */
	public void parse(String localUrl) throws  WSDLException, java.io.IOException,URISyntaxException, Exception {
		parse(localUrl, localUrl);
	}

	/**
	 * Order matters here: the definition must be read before imports are walked, and the schemas
	 * must be registered with the mapper before the parser is built from its maps.
	 */
	public void parse(String localUrl, String hostUrl)
	throws WSDLException, java.io.IOException, URISyntaxException, Exception {
		WSDLFactory wsdlFactory = WSDLFactory.newInstance();
		WSDLReader reader = wsdlFactory.newWSDLReader();
		definition = reader.readWSDL(localUrl);
		wsdlDefinition = new WSDLDefinition(definition);

	    // The location is treated as a file path, so relative imports resolve against its folder;
	    // for example /tmp/a/svc.wsdl importing types.xsd gives file:/tmp/a/types.xsd.
	    URI uri = (new File(localUrl)).toURI();       
		parseWSDL(uri, definition);
		// getSchemas reads the map that parseWSDL just filled, so this call has to follow it.
		xsdMapper.addSchemas(this.getSchemas());
        
		if (xsdMapper != null)
		  xsdParser = new XSDSchemaParser(xsdMapper.getElementsMap(),xsdMapper.getTypesMap());
	}

	/**
	 * Returns null until parse has run.
	 */
	public String getServiceEndpoint(){
		String url = null;
		if (wsdlDefinition != null)
			url = wsdlDefinition.getWsdlService().getServiceEndPoint();
		return url;
	}

	/**
	 * The namespace is taken from the port type's QName reached through the service's port and
	 * binding, not from the definitions element; it is empty before parse.
	 */
	public String getTargetNamespace(){
		String ns="";
		if (wsdlDefinition != null)		
			ns=wsdlDefinition.getWsdlService().getPort().getBinding().getPortType().getQName().getNamespaceURI();
		return ns;
	}
	/**
	 * Only schema values are kept and WSDL definitions are dropped; the order follows HashMap
	 * iteration, not the order in which schemas were found.
	 */
	public List<Schema> getSchemas() {
		List schemas = new ArrayList();
		Iterator iter = xmlObjectInfos.values().iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof XSDSchemaImpl)
				schemas.add(obj);
		}
		return schemas;
	}

	/**
	 * Every call renumbers the display names of the binding's operations through
	 * normalizeOperationsList.
	 */
	public List<SoapOperation> getOperations() {
		List soapOperations = null;
		if ((wsdlDefinition == null) || wsdlDefinition.getWsdlBinding()==null)
            return new ArrayList<SoapOperation>();
        soapOperations = wsdlDefinition.getWsdlBinding().getSoapOperations();
        return normalizeOperationsList(soapOperations);
	}

    /**
     * Sets display names in place and returns the same list. Names that occur once keep their
     * name; repeated names are numbered in list order, so [get, put, get] becomes get(1), put,
     * get(2).
     */
    public List<SoapOperation> normalizeOperationsList(List<SoapOperation> soapOperations) {
    	
    	HashMap<String, Integer> opCounts = new HashMap<String, Integer>();
        
        /* Check for overloaded operations */

    	for (SoapOperation op:soapOperations) {
            String opName = op.getName();
            // Counts how many times each operation name occurs.
            if (opCounts.containsKey(opName)) {
                int i = opCounts.get(opName);
                i++;
                opCounts.remove(opName);
                opCounts.put(opName, i);
            } else {
                opCounts.put(opName, 1);
            }
        }
    	
        
        /* Check whether any of the operations are overloaded */
        
        boolean overloadedOpsInWSDL = false;
        // Stops at the first name that occurs more than once; one such name is enough to switch to
        // the numbering branch.
        int i;
		Iterator iterator = opCounts.values().iterator();
        while (iterator.hasNext()) {
        	i = ((Integer)iterator.next()).intValue();
        	if (i > 1) {
        		overloadedOpsInWSDL = true;
        		break;
        	}
		}
		
		
		
		/*
		 * If none of them are overloaded, we can simply copy the name to display name. 
		 * Else we have to walk through the hashmap and add the operation name and the count in parentheses. 
		 * This will help us resolve the overloaded operations.
		 */
		if (!overloadedOpsInWSDL) {
			Iterator<SoapOperation> iter = soapOperations.iterator();
			while(iter.hasNext()) {
				SoapOperation op = iter.next();
				op.setDisplayName(op.getName());
			}
		} else {
			// Keeps how many operations of each overloaded name have been seen so far, so
			// numbering starts at 1 for each name separately.
			HashMap<String, Integer> recurringOps = new HashMap<String, Integer>();
			Iterator<SoapOperation> iter = soapOperations.iterator();
			while(iter.hasNext()) {
				SoapOperation op = iter.next();
				int occurences = opCounts.get(op.getName());
				if (occurences == 1) {
					op.setDisplayName(op.getName());
				} else if (occurences > 1) {
					String opName = op.getName();
					if (recurringOps.containsKey(opName)) {
		                i = recurringOps.get(opName);
		                recurringOps.remove(opName);
		                i++;
		                recurringOps.put(opName, i);
		                
		                op.setDisplayName(opName + "(" + i + ")");
		            } else {
		            	recurringOps.put(opName, 1);
		            	op.setDisplayName(opName + "(" + 1 + ")");
		            }
				}
			}
		}
        
        return soapOperations;
    }
	/**
	 * An operation whose display name equals its name is matched by name; a numbered one is
	 * matched only by its display name, so "get(2)" finds the second get and plain "get" finds
	 * none. Returns null when nothing matches.
	 */
	public SoapOperation getOperation(String operationName) {
		List<SoapOperation> soapOperations = getOperations();
		Iterator<SoapOperation> iter = soapOperations.iterator();
        while(iter.hasNext()) {
			SoapOperation op = iter.next();
			/*
			 * If the operationName is same as name and display name, we did not find any overloaded operations, compare by name.
			 */
			if (op.getName().equals(op.getDisplayName())) {
				if (op.getName().equals(operationName)) {
					return op;
				}
			} else {
				if (op.getDisplayName().equals(operationName)) 
					return op;
			}
		}
        return null;
	}

	private void parseWSDL(URI uri, Definition definition)
	throws MalformedURLException, java.io.IOException, URISyntaxException,
	WSDLException {
		// Normalizing first makes paths such as a/../b.wsdl and b.wsdl use the same key, so each
		// document is visited once.
		uri = uri.normalize();
		if (xmlObjectInfos.containsKey(uri.toString()))
			return;
		if (definition == null)
			definition = this.definition;
		if (this.definition == null)
			this.definition = definition;
		// The definition is registered before its imports are followed, so an import that leads
		// back here returns at the visited check.
		xmlObjectInfos.put(uri.toString(), definition);
		Iterator it = definition.getImports().values().iterator();
		while (it.hasNext()) {
			List list = (List) it.next();
			Iterator listIt = list.iterator();
			while (listIt.hasNext()) {
				Import wsdlImport = (Import) listIt.next();
				String wsdlImportLocation = wsdlImport.getLocationURI();
				// Only locations without a colon are followed; absolute imports are not loaded
				// here.
				if (wsdlImportLocation != null && isRelative(wsdlImportLocation)) {
					if (wsdlImportLocation.endsWith(XSD))
						parseXSD(uri.resolve(wsdlImportLocation));
					else {
						parseWSDL(uri.resolve(wsdlImportLocation), wsdlImport
								.getDefinition());
					}
				}
			}
		}
		Types types = definition.getTypes();
		if (types == null) return;
		Iterator typesIt = types.getExtensibilityElements().iterator();
		while (typesIt.hasNext()) {
			ExtensibilityElement extElement = (ExtensibilityElement) typesIt.next();
	        Element element = null;
	        // Schemas the reader did not model are wrapped as unknown elements holding the raw DOM
	        // element; modeled Schema extensions expose it too, and any other type is skipped.
	        if ((Object)extElement instanceof UnknownExtensibilityElement) {
	            element = ((UnknownExtensibilityElement)(Object)extElement).getElement();
	        } else {
	        	if (!(extElement instanceof Schema)) 
	        		continue;
	        	else 
	        		element =  ((Schema) extElement).getElement();
	        }
	        // A schema that fails to build is logged and skipped, so the remaining type sections
	        // are still read.
	        try {
				XSDSchema xsdSchema = XSDSchemaImpl.createSchema(element);	
				// inline schemas have no location, so they are stored under a random key
				xmlObjectInfos.put(Math.round(Math.random()
						* Integer.MAX_VALUE)
						+ ".xsd", xsdSchema);
				// Directives inside an inline schema resolve against the WSDL document's own URI.
				parseXSD(uri, xsdSchema);
	        } catch(Exception e) {
	        	log.error(e);
	        	
	        }
		}
	}

	/**
	 * Follows each include, import or redefine directive of the schema that has a schemaLocation:
	 * relative locations resolve against the schema's URI and absolute ones are used as written.
	 */
	private void parseXSD(URI uri, XSDSchema schema) throws URISyntaxException {
		if (schema == null) return;
		Iterator it = schema.getContents().iterator();
		while (it.hasNext()) {
			Object content = it.next();
			if (!(content instanceof XSDSchemaDirective))
				continue;
			XSDSchemaDirective xsdSchemaDirective = (XSDSchemaDirective) content;
			String xsdSchemaDirectiveLocation = xsdSchemaDirective
					.getSchemaLocation();
			if (xsdSchemaDirectiveLocation != null) {
				if (isRelative(xsdSchemaDirectiveLocation)) {
					parseXSD(uri.resolve(xsdSchemaDirectiveLocation));
				} else {
					URI newUri = new URI(xsdSchemaDirectiveLocation);
					parseXSD(newUri);
				}
			}
		}

	}

	/**
	 * The library's built-in schema-for-schema lookup is tried first with the URI string; only
	 * when it returns null is the document read, from disk for file: URIs and otherwise over a
	 * credentialed connection.
	 */
	private void parseXSD(URI uri) throws URISyntaxException {
		uri = uri.normalize();
		if (xmlObjectInfos.containsKey(uri.toString()))
			return;
		XSDSchema xsdSchema = XSDSchemaImpl.getSchemaForSchema(uri.toString());
		if (xsdSchema == null) {
			XSDParser parser = new XSDParser(null);
			try {
			    String uris = uri.toString();
			    InputStream is = null;
			    if (uris.startsWith("file:")) {
			    	is = new FileInputStream(new File(uri));			    	
			    } else {
			        URL url = new URL(uri.toString());
                    URLConnection connection = Util.getHttpURLConnection(credentialService,"RequestData_Resource_UploadForm_AuthenticationToken", requestContext, entry, url);
			        is = connection.getInputStream();
			    }
			    if (is != null) {
			        try {
			            parser.parse(is);
			            xsdSchema = parser.getSchema();
			        } finally {
			            is.close();
			        }
			    }
			} catch (IOException ex) {
				// On a read or credential failure the schema stays null and is not stored, so a
				// later reference to the same URI tries again.
				log.error(ex);
			} catch (CredentialSecretNotSetException e) {
				log.error(e);
            } catch (CredentialServiceException e) {
                log.error(e);
			}
			
		}
		
		// Storing before recursing stops a schema that includes itself, directly or through
		// others, from looping.
		if (xsdSchema != null) {
			xmlObjectInfos.put(uri.toString(), xsdSchema);
			parseXSD(uri, xsdSchema);
		}
	}

	
	/**
	 * Any colon marks a location as absolute, so "types.xsd" counts as relative and "file:/x.xsd"
	 * does not.
	 */
	private boolean isRelative(String uri) {
		return uri.indexOf(':') == -1;
	}
	
    /**
     * The display name is used so that overloaded operations resolve to the right one.
     */
    public String getXmlInstance(SoapOperation operation) {
        if (operation != null)
            return getXmlInstance(operation.getDisplayName());
        else
            return null;
    }
	// Please note that a SOAP request message can contain an optional header 
	// element and it  must contain one and only one  body element. 
	// Each of these elements can  be either RPC or Document style
	public boolean isMultiPart(String operationName) {
		// True when the binding operation has more than one ordered body part.
		SoapOperation soap = getOperation(operationName);
        List<Part> parts = WSDLBinding.getOrderedBodyParts(soap.getBinding(), soap.getOperation());
		if (parts.size() > 1)
			return true;
		else
			return false;
	}
	
	/**
	 * True when the binding declares a soap:header for this operation.
	 */
	public boolean hasSoapHeader(SoapOperation soapOperation) {
		SOAPHeader header =  WSDLBinding.getHeader(soapOperation.getBinding(), soapOperation.getOperation());
		if (header == null) return false;
		return true;
	}
	/**
	 * Returns null when the operation has no header parts. Otherwise a Header element is filled
	 * with one template element per header part, resolved as in the multipart body case.
	 */
	public String getXMLHeaderInstance(String operationName) {
		SoapOperation soapOperation = getOperation( operationName);
		List headers =  WSDLBinding.getOrderedHeaderParts(soapOperation.getBinding(), soapOperation.getOperation());
		if (headers.size() == 0 ) return null;
		
		Document  document = new Document();
		
		org.jdom.Element soapHeader = new org.jdom.Element(MULTIPART_HEADER_NAME);
		document.addContent(soapHeader);
        
    // Parser state is shared between calls, so the optional-element flag and variable map are
    // reset before each header is generated.
    xsdParser.setOptionalElements(true);
    xsdParser.initVarMap(); 
    
    String namespace = this.getTargetNamespace();
	
	Namespace targetNS = Namespace.getNamespace("tns", namespace);
	
	// for possible encoding for the message body
	 Namespace encodeNS = null;    
     if (( soapOperation.getEncodingStyle()!= null) 
     		&&( soapOperation.getEncodingStyle().trim().length()> 0 ) )    
         	encodeNS = Namespace.getNamespace("soapenv",soapOperation.getEncodingStyle());
	
		
		Iterator it = headers.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (!(obj instanceof SOAPHeader)) continue;
			SOAPHeader header = (SOAPHeader)obj;
			// fetch the parts of the header  wsdl:message element
			QName message = header.getMessage();
			// The header names a message and a part; both are looked up in the parsed definition
			// to get the part's type.
			Part part = definition.getMessage(message).getPart(header.getPart());
			String name = part.getName();
            String ns ="";
            String type = "";
            if ((part != null) && (part.getTypeName() != null)){
                ns = part.getTypeName().getNamespaceURI();
                type = part.getTypeName().getLocalPart();
			}

            
            org.jdom.Element element = null;
			String xsd_end_pattern = "http://www.w3.org/2001/XMLSchema";
			// A part typed in the XML Schema namespace gets a plain element whose text is a colon
			// followed by the part name, as body parts do.
			if (ns.endsWith(xsd_end_pattern)) {
				element = new org.jdom.Element(name, targetNS);
				element.setText(":" + name);				
				soapHeader.addContent(element);
			}  else {
				XSDNamedComponent component = xsdMapper.getXSDTypeFromSchema(part);
				if (component instanceof XSDElementDeclaration) {
					xsdParser.setOptionalElements(true);
					XSDElementDeclaration declaration = (XSDElementDeclaration) component;
					// A global declaration of the same local name in the mapper's element map
					// takes the place of the resolved one.
					if (xsdMapper.getElementsMap().containsKey(declaration.getName())){
                         declaration = (XSDElementDeclaration)xsdMapper.getElementsMap().get(declaration.getName());
                    }
					if (declaration.getTypeDefinition() != null ) {
                        element = xsdParser.parseComplexElementDeclaration(declaration);
                    }                    
				} else {
					if (component instanceof XSDTypeDefinition) {
						xsdParser.setOptionalElements(true);											
						element = new org.jdom.Element(name);	
						xsdParser.parseSchemaTypeDef((XSDTypeDefinition)component, element);
					}	
				}
				if (element != null)
					soapHeader.addContent(element);				
			}						
		}
	
		XMLOutputter output = new XMLOutputter();
		output.setFormat(Format.getCompactFormat());
		output.setFormat(output.getFormat().setOmitDeclaration(true));
		// With exactly one child element, only that child is serialized; otherwise the whole
		// Header element with all its children is returned.
		int size  = soapHeader.getContent(new   ElementFilter()).size();
		if (size < 0) return null;
		if (size == 1) {
			org.jdom.Element firstChild = (org.jdom.Element)soapHeader.getDescendants().next();
			return  output.outputString(firstChild);
		}else
		return  output.outputString(document);
	
	}
	
	/**
	 * Returns null for an unknown operation. RPC operations get a root named after the operation
	 * in the q0 namespace; document operations go through the schema parser or build a root from
	 * their parts.
	 */
	public String getXmlInstance(String operationName) {
		Map elementmap = getXsdMapper().getElementsMap();
        Map typesmap = getXsdMapper().getTypesMap();
		SoapOperation soap = getOperation( operationName);
		if (soap == null) return null;
		xsdParser.initVarMap();
        List<Part> parts = WSDLBinding.getOrderedBodyParts(soap.getBinding(), soap.getOperation());
		StringBuffer sb = new StringBuffer();
		if (!soap.isDocumentStyle()) {
			if (parts.size() >= 0) {
				Document  document = new Document();
				// add namespace decls
				   
				Namespace xsdNS = Namespace.getNamespace("xsd" , "http://www.w3.org/2001/XMLSchema" );
				Namespace xsiNS =  Namespace.getNamespace("xsi",  "http://www.w3.org/2001/XMLSchema-instance");
				// The q0 prefix is bound to the port type namespace from getTargetNamespace.
				Namespace targetNS = Namespace.getNamespace("q0",this.getTargetNamespace());
							
                // for possible encoding for the message body
                 Namespace encodeNS = null;    
                // The soapenv prefix is bound only when the encoding style is non-blank.
                if (( soap.getEncodingStyle()!= null) &&( soap.getEncodingStyle().trim().length()> 0 ) )    
                    encodeNS = Namespace.getNamespace("soapenv",soap.getEncodingStyle());
	
				org.jdom.Element root = new org.jdom.Element(soap.getName(),targetNS);
				root.addNamespaceDeclaration(xsdNS);
				root.addNamespaceDeclaration(xsiNS);
                if( encodeNS!= null)
				    root.addNamespaceDeclaration(encodeNS);
                                                
				document.addContent(root);					
				
				
				Iterator it = parts.iterator();
				while (it.hasNext()) {
					Part part = (Part) it.next();
					String name = part.getName();
                                        										
					// Parts with no name are logged and left out of the template.
					if (name == null){ 
                        if( isDebug ) log.debug("name  is null: " + part.toString());
                    } else if (part.getTypeName() == null){
                            // the part has no type info; but uses element attribute instead
                            if( isDebug ) log.debug("following part has no type info: " + part.toString());
                            // An element-based part is written in the namespace of its element,
                            // with a placeholder text of a colon and the element's local name.
                            org.jdom.Element element = new org.jdom.Element(part.getElementName().getLocalPart(), part.getElementName().getNamespaceURI());
                            element.setText(":" +part.getElementName().getLocalPart() );                            
                            root.addContent(element);
                    } 
                    else {
						String ns = part.getTypeName().getNamespaceURI();
						String type = part.getTypeName().getLocalPart();						
						String xsd_end_pattern = "http://www.w3.org/2001/XMLSchema";
						
						org.jdom.Element element = null;
						// A built-in type part such as name "count" of type int becomes q0:count
						// with xsi:type="xsd:int" and the text ":count".
						if (ns.endsWith(xsd_end_pattern)) {
							element = new org.jdom.Element(name, targetNS);
							element.setAttribute(XSI_TYPE, XSD_PREFIX +  type, xsiNS);
							if (soap.getEncodingStyle() != null)
								element.setAttribute("encodingStyle", soap.getEncodingStyle() , encodeNS);	
							element.setText(":" + name);				
							root.addContent(element);
						}  else {
							// Other parts are resolved through the mapper: simple element types
							// get a placeholder, complex ones are built by the parser and moved
							// into q0, and type definitions fill an element named after the part.
							XSDNamedComponent component = xsdMapper.getXSDTypeFromSchema(part);
							if (component instanceof XSDElementDeclaration) {
                                System.out.println(part.getName() +" : " + "instanceof XSDElementDeclaration");
                                xsdParser.setOptionalElements(true);
                                xsdParser.setRpcType(true);
								XSDElementDeclaration declaration = (XSDElementDeclaration) component;
                                if(declaration.getTypeDefinition() != null)                                 {
                                    XSDTypeDefinition typeDef = declaration.getTypeDefinition();
                                    if( typeDef instanceof XSDSimpleTypeDefinition ){ 
                                        element = new org.jdom.Element(name, targetNS);
										element.setText(":" +name );
                                    }
                                    else if( typeDef instanceof XSDComplexTypeDefinition ) {                                        
                                        element = xsdParser.parseComplexElementDeclaration(declaration);
                                        element.setNamespace(targetNS);
                                    }
                                }
                                
							} else {
								if (component instanceof XSDTypeDefinition) {
									xsdParser.setOptionalElements(true);
                                    xsdParser.setRpcType(true);
                                    																		
									element = new org.jdom.Element(name, targetNS);
                                    xsdParser.parseSchemaTypeDef((XSDTypeDefinition)component, element);
								}	
							}	
                            // For each part resolved through the mapper, the encoding style
                            // attribute goes on the root rather than on the part element.
                            if (soap.getEncodingStyle() !=null)  
                                root.setAttribute("encodingStyle", soap.getEncodingStyle(),encodeNS);	                       
                            if (element != null)
                                root.addContent(element);
						}						
					}
					
				}
				
				
				XMLOutputter output = new XMLOutputter();
				output.setFormat(Format.getCompactFormat());
				output.setFormat(output.getFormat().setOmitDeclaration(true));
				return  output.outputString(document);				
			} else {
				return "";	
			}			
		} else {
			// The first part's element local name is passed to the parser with the mapper's
			// elementFormDefault setting, and the parser's template XML is returned.
			if (soap.isWrappedStyle()) {
				// for document wrapped style, there will be only one 
				// xsd:element whose name is the same as operation name and
				// references to a complex type
				Part part = (Part)parts.get(0);
                xsdParser.setOptionalElements(true);
                xsdParser.handle(part.getElementName().getLocalPart(), this.xsdMapper.isSetElementFormDefault());
                return xsdParser.getTemplateXML();
			} else {
				 // A single non-wrapped part is handled by the same parser path as the wrapped
				 // case.
				 if (parts.size() == 1) {
					// for document literal non-wrapped style,there will be only one 
					// xsd:element whose name maybe different from operation name
					Part part = (Part)parts.get(0);
					xsdParser.setOptionalElements(true);
					xsdParser.handle(part.getElementName().getLocalPart(), this.xsdMapper.isSetElementFormDefault());
                    return xsdParser.getTemplateXML();
				} else {
					if (parts.size() > 1) {
						// for document multipart style,there will be more than one
						// xsd:element
                        
                        Document  document = new Document();
						// add namespace decls
                        String namespace = this.getTargetNamespace();
                        
						// The root's namespace comes from the parser for the port type namespace,
						// and each part is added under it as in the header case.
						Namespace targetNS = xsdParser.getTargetNamespace(namespace );
                        org.jdom.Element root = new org.jdom.Element(soap.getName(),targetNS);
                        document.addContent(root);
					    Iterator it = parts.iterator();
						while (it.hasNext()) {
							Part part = (Part) it.next();
							String name = part.getName();
                            String ns ="";
                            String type = "";
                            if ((part != null) && (part.getTypeName() != null)){
                                ns = part.getTypeName().getNamespaceURI();
                                type = part.getTypeName().getLocalPart();
                            }
                                                                                    
                            String xsd_end_pattern = "http://www.w3.org/2001/XMLSchema";
                            org.jdom.Element element = null;
                            if (ns.endsWith(xsd_end_pattern)) {
                                element = new org.jdom.Element(name, targetNS);
                                element.setText(":" + name);				
                                root.addContent(element);
                            }  else {
                                XSDNamedComponent component = xsdMapper.getXSDTypeFromSchema(part);
                                if (component instanceof XSDElementDeclaration) {
                                    xsdParser.setOptionalElements(true);
                                    XSDElementDeclaration declaration = (XSDElementDeclaration) component;
                                    if(declaration.getTypeDefinition() != null ){ 
                                        XSDTypeDefinition typeDef = declaration.getTypeDefinition();
                                        if( typeDef instanceof XSDSimpleTypeDefinition ){ 
                                            element = new org.jdom.Element(name, targetNS);
	                                        element.setText(":" + name );
                                        }
                                        else if( typeDef instanceof XSDComplexTypeDefinition ) {                                        
                                            element = xsdParser.parseComplexElementDeclaration(declaration);
                                            element.setNamespace(targetNS);
                                        }
                                    }                                    
                                } else {
                                    if (component instanceof XSDTypeDefinition) {
                                        xsdParser.setOptionalElements(true);                                        
                                        element = new org.jdom.Element(name, targetNS);                                        
                                        xsdParser.parseSchemaTypeDef((XSDTypeDefinition)component, element);
                                    }	
                                }
                                if (element != null)
                                    root.addContent(element);
                            }						
						}
						
						XMLOutputter output = new XMLOutputter();
						output.setFormat(Format.getCompactFormat());
						output.setFormat(output.getFormat().setOmitDeclaration(true));
						return  output.outputString(document);
					}
					
					// Reached only when the operation has no body parts; the result is an empty
					// element named after the operation, with no namespace.
					Document  document = new Document();
                    String namespace = this.getTargetNamespace();
                    
					Namespace targetNS = xsdParser.getTargetNamespace(namespace );
                    org.jdom.Element root = new org.jdom.Element(soap.getName());
                    document.addContent(root);
					
					XMLOutputter output = new XMLOutputter();
					output.setFormat(Format.getCompactFormat());
					output.setFormat(output.getFormat().setOmitDeclaration(true));
					return  output.outputString(document);
				}
				
			}									
		}
	}

	/**
	 * Templates are keyed by display name, and header templates are stored under HEADER_ followed
	 * by that display name.
	 */
	public HashMap<String, String> getAllXmlInstances() {
		List<SoapOperation> operations = getOperations();
		HashMap<String, String> xmlMap = new HashMap<String, String>();
		Iterator<SoapOperation> iter = operations.iterator();
		while(iter.hasNext()) {
			SoapOperation operation = iter.next();
			xmlMap.put(operation.getDisplayName(), getXmlInstance(operation));
            if (hasSoapHeader(operation)) xmlMap.put("HEADER_" +operation.getDisplayName(), getXMLHeaderInstance(operation.getDisplayName()));
		}
		return xmlMap;
	}

	public XSDTypeMapper getXsdMapper() {
		return xsdMapper;
	}

	public void setXsdMapper(XSDTypeMapper xsdMapper) {
		this.xsdMapper = xsdMapper;
	}
  

   
   /**
    * Only one redirect hop is resolved; for a status other than 300 to 305 (304 excluded) the
    * input string is returned unchanged.
    */
   public static String getRedirectedUrl (String strUrl) throws IOException {
       URL url = new URL(strUrl);
       URLConnection con =  Util.getURLConnectionByProxy(url);
       if ( !(con instanceof HttpURLConnection))
          throw new IOException (url + " is not a valid HTTP url.");
       
       HttpURLConnection httpCon = (HttpURLConnection)con;
       // Automatic following is off so that the 3xx status and its Location header can be read
       // here.
       httpCon.setInstanceFollowRedirects(false);
       // Reading and closing the stream sends the request, so the response code below is
       // available.
       httpCon.getInputStream().close();
       int stat = httpCon.getResponseCode();
       if (stat >= 300 && stat <= 305 && stat != 304) {            
               URL base = httpCon.getURL();
               String loc = httpCon.getHeaderField("Location");
               URL target = null;
               if (loc != null) {
                   // A relative Location resolves against the connection's URL, so "/next" on the
                   // same host keeps the original protocol, host and port.
                   target = new URL(base, loc);
               }
               httpCon.disconnect();
               // Redirection is limited to the same protocol, host and port as the original URL
               if (target == null || !base.getProtocol().equals(target.getProtocol())) {
                   throw new SecurityException ("illegal URL redirect");
               }
  
               // getPort returns -1 when no port is written, so a redirect that adds an explicit
               // default port, such as :80 where the original had none, is also rejected.
               if ( (base.getPort() != target.getPort())  ||        		   
        		   !base.getHost().equals(target.getHost())) {
        	   throw new SecurityException ("illegal URL redirect");
        	   }  	
               return target.toString();
           }
    
       httpCon.disconnect();
       return strUrl;
    }

 }
