package com.ibm.mashuphub.plugin.wsdl;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDAttributeGroupContent;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeContent;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDForm;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDModelGroupDefinition;
import org.eclipse.xsd.XSDNamedComponent;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTerm;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.XSDVariety;
import org.eclipse.xsd.impl.XSDModelGroupDefinitionImpl;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.DOMOutputter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class represents the generic way of parsing a Schema model to generate the XML Template
 */
public class XSDSchemaParser {
	private static final Log log = LogFactory.getLog(XSDSchemaParser.class);
	private static final String XSD_PREFIX = "xsd:";
	private static final String XSI_TYPE = "type";
    static final String copyright(){return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";}
	/*
	 * ":" is used to prepend the value assigned to each node, this is done by
	 * setting Text(value) to a node.
	 */
	public static String VARIABLE_PREFIX = ":";
	/*
	 * Set node prefix to something like q0,q1,... q's are the namespace prefix.
	 */
	private static String NODE_PREFIX = "q";
	Document document;
	Element root;
	private HashMap<String,Namespace> nsMap = new HashMap<String,Namespace>();
	/**
	 * Maps each generated prefix to its namespace. The next prefix is numbered from the highest
	 * key number, and the map is never cleared, so numbering continues across handle calls.
	 */
	private TreeMap<String,Namespace> targetNamespaces = new TreeMap<String,Namespace>();
	/**
	 * Maps each base name to the suffix that the next request for it will use.
	 */
	private HashMap<String,Integer> uniqueVariableMap=new HashMap<String,Integer>();
	
	/**
	 * Names of elements whose subtree is currently being built; the values are unused.
	 */
	private HashMap<String,String> parsedElementCache=new HashMap<String,String>();
	
	String nameSpace = "";

	private HashMap<String, XSDElementDeclaration> elementsMap;
	private HashMap<String, XSDTypeDefinition> typesMap;
	private StringBuffer sb = new StringBuffer();
	private boolean optionalElements = false;
	private boolean rpcType = false;
	// want to know what the default form mode is
	private boolean elementFormDefaultQualified = false;
	private boolean attrFormDefaultQualified = false;
	
	private int attributeCount = 1;

	public XSDSchemaParser(HashMap<String, XSDElementDeclaration> elementsMap,
			HashMap<String, XSDTypeDefinition> typesMap) {
		this.elementsMap = elementsMap;
		this.typesMap = typesMap;
		
		if(rpcType){
			nsMap.put("xsd", Namespace.getNamespace("xsd",
				"http://www.w3.org/2001/XMLSchema"));
			nsMap.put("xsi", Namespace.getNamespace("xsi",
			"http://www.w3.org/2001/XMLSchema-instance"));
		}
		initVarMap();
	}

	
	public void initVarMap(){
		parsedElementCache = new HashMap<String,String>();
		
		uniqueVariableMap=new HashMap<String,Integer>();
		// Seeding "var" with 0 makes the first blank name come out as plain "var".
		uniqueVariableMap.put("var", new Integer(0));
	}
	
	public HashMap<String, XSDElementDeclaration> getElementsMap() {
		return elementsMap;
	}

	public String getTemplateXML() {
		XMLOutputter output = new XMLOutputter();
		output.setFormat(Format.getCompactFormat());
		return output.outputString(root);
	}

	public void handle(String name) {
		handle(name, false);
	}

	public void handle(String name, boolean nsQualified) {
		XSDElementDeclaration elementDeclaration = elementsMap
				.get(name);
		XSDTypeDefinition typeDef;
		
		// Variable numbering and the recursion cache start fresh for every root element, so names
		// are unique within one template only.
		initVarMap();
		
		if (elementDeclaration != null) {
			setFormDefaultsAndNS(elementDeclaration);
			// If this has not type definition assign it one from the Types
			// DefinitionMap if available
			typeDef = elementDeclaration.getTypeDefinition();
			
			XSDTypeDefinition mapTypeDef = typeDef == null ? null : typesMap
					.get(typeDef.getName());
			
			if (typeDef == null) {
				typeDef = mapTypeDef;
			} else {
				// If we have a subsTypeDef we dont need the super one when youre in
				// the mode of generating example SOAP:Body messages
				if (mapTypeDef != null)
					typeDef = mapTypeDef;
			}
			// The chosen type is written back into the shared declaration. A type registered under
			// the same name in typesMap replaces the declaration's own type.
			elementDeclaration.setTypeDefinition(typeDef);

			if (typeDef instanceof XSDSimpleTypeDefinition) {
				// This is when you have an element that is a starting element
				// and has no type or is type simple
				root = parseElementWithNoTypeDef(elementDeclaration, 1);
			} else if (typeDef instanceof XSDComplexTypeDefinition) {
				// the most common case when element type is complex
				root = parseComplexElementDeclaration(elementDeclaration);
			} else {
				// For a type that is neither simple nor complex, root and document keep whatever
				// the previous call left.
				return;
			}
			List<Namespace> additionalDecls = new ArrayList<Namespace>(root.getAdditionalNamespaces());
			for (Namespace n : additionalDecls) {
				root.addNamespaceDeclaration(n);
			}
			// A root without a namespace is put into its declaration's target namespace, if any,
			// which also registers a prefix for it.
			if(nameSpace != null && (root.getNamespaceURI() == null || root.getNamespaceURI().length()==0))
				root.setNamespace(getTargetNamespace(nameSpace));
			document = new Document(root);
		}
	}

	/**
	 * A schema with no form setting leaves the flags from the previous call in place. Only an
	 * explicit "qualified" or "unqualified" changes them.
	 */
	public void setFormDefaultsAndNS(XSDNamedComponent component) {
		XSDForm form = component.getSchema().getElementFormDefault();
		if (form != null && form.getLiteral().equals("qualified")) {
			elementFormDefaultQualified = true;
		} else if(form != null && form.getLiteral().equals("unqualified")) {
			elementFormDefaultQualified = false;
		}
		
		form = component.getSchema().getAttributeFormDefault();
		if (form != null && form.getLiteral().equals("qualified")) {
			attrFormDefaultQualified = true;
		} else if(form != null && form.getLiteral().equals("unqualified")) {
			attrFormDefaultQualified = false;
		}
		
		nameSpace = component.getTargetNamespace();
	}

	public Element parseComplexElementDeclaration(XSDElementDeclaration decl) {
		// Mark the element as being parsed so recursive references can be detected
		parsedElementCache.put(decl.getName(),"");
		
		// checkSubstitutionGroup only swaps in a declaration found under the same name, so the key
		// put above and the key removed below stay equal.
		decl=checkSubstitutionGroup(decl);
			
		Element element = createElement(decl.getName(), decl.getTargetNamespace(), null);
		// Every namespace in nsMap (xsd and xsi when rpcType is set) is declared on each complex
		// element, not only on the root.
		Collection<Namespace> col = this.nsMap.values();
		Iterator<Namespace> iterator = col.iterator();
		while (iterator.hasNext()){
			Namespace ns = iterator.next();
			element.addNamespaceDeclaration(ns);
		}
		XSDTypeDefinition typeDef = decl.getTypeDefinition();
		if (typeDef == null) {
			typeDef = typesMap.get(typeDef.getName());
		}
		// If Element has any of the following:
		// say its own type is simple
		// type declaration is simple
		// has no type (type is null)

		if (typeDef instanceof XSDSimpleTypeDefinition) {
			parseSimpleElement(decl, element, 1);

		} else if (typeDef instanceof XSDComplexTypeDefinition) {
			XSDComplexTypeDefinition complex_typeDef = (XSDComplexTypeDefinition) typeDef;
			parseSchemaTypeDef(complex_typeDef, element);
		}
		
		parsedElementCache.remove(decl.getName());
		
		return element;
	}

	/*
	 * Uses the declaration from the elements map when the given one has no
	 * type but the mapped one does.
	 */
	private XSDElementDeclaration checkSubstitutionGroup(XSDElementDeclaration declaration) { 
		if(elementsMap.containsKey(declaration.getName())){
			XSDElementDeclaration fromMap = elementsMap.get(declaration.getName());
			XSDTypeDefinition typeFromMap = fromMap.getTypeDefinition();
			if(declaration.getTypeDefinition()==null && typeFromMap != null){
				declaration = fromMap;
			}
		}
		return declaration;
	}
	
	public void parseSchemaTypeDef(XSDTypeDefinition typeDef, Element element) {
		if(rpcType){
			// In RPC mode each complex element carries xsi:type as NODE_PREFIX, a colon and the
			// type name.
			element.setAttribute(XSI_TYPE, NODE_PREFIX+":"+typeDef.getName(), nsMap.get("xsi"));
		}
		
		if (typeDef instanceof XSDSimpleTypeDefinition) {
			XSDTypeDefinition typeDef2 = null;
			typeDef2 = typesMap.get(typeDef.getName());

			// A simple type whose name is registered in typesMap as complex is expanded as that
			// complex type.
			if (typeDef2 instanceof XSDComplexTypeDefinition){
				parseSchemaTypeDef(typeDef2, element);
			} else {
				parseElementWithSimpleTypeDef(typeDef, element);
			}

		} else if (typeDef instanceof XSDComplexTypeDefinition) {
			XSDComplexTypeDefinition complex_typeDef = (XSDComplexTypeDefinition) typeDef;
			
			// A base type found in typesMap by name is expanded first into the same element, so
			// its attributes and content come before those of the derived type.
			XSDTypeDefinition baseType = typesMap.get(complex_typeDef.getBaseTypeDefinition().getName());
			if(baseType != null){
				parseSchemaTypeDef(baseType, element);
			}

			parseForAttributes(complex_typeDef, element);

			XSDComplexTypeContent contentType = complex_typeDef.getContent();
			if (contentType != null) {
				// this should finish with an element declaration which will call
				// into the parseComplextElementDeclaration
				if (contentType instanceof org.eclipse.xsd.XSDParticle){
					parseXSDParticle((org.eclipse.xsd.XSDParticle) complex_typeDef
							.getContent(), element);
				}else if(contentType instanceof XSDSimpleTypeDefinition){
					parseSimpleContent(complex_typeDef, element);
				}
			}
		}

	}

	private boolean isRecursive(XSDElementDeclaration decl){

		Set<String> keys = parsedElementCache.keySet();
		for(String string:keys){
			// Matching is by local name only; the namespace of the declaration plays no part.
			if(decl.getName().equals(string)){
				return true;
			}
		}
		
		return false;
	}
	
	private void parseSimpleContent(XSDComplexTypeDefinition complex_typeDef, Element element) {
		if (complex_typeDef.isSetDerivationMethod()){
			if (complex_typeDef.getDerivationMethod().getValue() !=0){
				if(complex_typeDef.getDerivationMethod().getValue()==1){
					
				}
			}
		}
		
	}

	private void parseXSDParticle(XSDParticle xsdParticle, Element element) {
		XSDTerm xsdTerm = null;

		xsdTerm = xsdParticle.getTerm();
		if (xsdTerm == null)
			return;
		int min_occurs = xsdParticle.getMinOccurs();
		int max_occurs = xsdParticle.getMaxOccurs();
		// Particles with minOccurs 0 are dropped unless optionalElements is set.
		if (optionalElements || min_occurs > 0) {
			if (xsdTerm instanceof XSDModelGroup) {
				parseModelGroup(element, xsdTerm, min_occurs);
			} else if (xsdTerm instanceof XSDElementDeclaration) {
				XSDElementDeclaration ele_decl = (XSDElementDeclaration) xsdTerm;
				parseSimpleElement(ele_decl, element, min_occurs);
			}

		}

	}

	private void parseSequenceType(List<XSDParticle> contents, Element element) {
		for (XSDParticle particle : contents) {
			int min_occurs = particle.getMinOccurs();
			int max_occurs = particle.getMaxOccurs();
			XSDTerm xsdTerm = particle.getTerm();
			if (xsdTerm instanceof XSDModelGroup) {
				parseXSDParticle(particle, element);

			} else if (xsdTerm instanceof XSDElementDeclaration) {
				XSDElementDeclaration ele_decl = (XSDElementDeclaration) xsdTerm;
				
				//If the element is recursive we have already parsed. so move on to the next particle
				if(isRecursive(ele_decl)) 
					{
						// The repeated element is written once as a leaf holding ":" plus its
						// name, so self-referencing types do not expand without end. Later
						// particles of this sequence are still processed.
						parseElementWithNoTypeDef(ele_decl, element, 1);
						continue;
					}
				
				XSDTypeDefinition defn = ele_decl.getType();
				
				if (defn == null) {
					parseSimpleElement(ele_decl, element, min_occurs);
				} else if (defn instanceof XSDSimpleTypeDefinition) {
					parseSimpleElement(ele_decl, element, min_occurs);
				} else if (defn instanceof XSDComplexTypeDefinition && (optionalElements || min_occurs > 0)) {
					// Worked counts for this loop: minOccurs 0 (reached only with
					// optionalElements) adds one copy, 1 adds one and 3 adds three. Without the
					// skip of i after the first pass, minOccurs 1 would produce two copies.
					for (int i = 0; i <= min_occurs; i++) {
						element.addContent(parseComplexElementDeclaration(ele_decl));
						if (min_occurs != 0 && i == 0)
							i++;
					}
				}

			}
		}
	}

	private void parseModelGroup(Element element, XSDTerm xsdTerm, int min_occurs) {
		XSDModelGroup xsdModelGroup = (XSDModelGroup) xsdTerm;
		if (xsdModelGroup.getContents().size() == 0) {
			if (xsdModelGroup.getContainer() instanceof XSDModelGroupDefinition) {
				XSDModelGroupDefinitionImpl model_def = (XSDModelGroupDefinitionImpl) xsdModelGroup
						.getContainer();
				String nodeName = model_def.getAliasName();
				String nodeNS = model_def.getTargetNamespace();
				String value = VARIABLE_PREFIX+ getUniqueVariablename(nodeName);

				if (min_occurs > 0 || optionalElements) {
					for (int i = 0; i <= min_occurs; i++) {
						element.addContent(createElement(nodeName, nodeNS, value));
						if (min_occurs != 0 && i == 0)
							i++;
					}
				}
			}

		}
		else
		{
			// Compositor values 0 and 2 (all and sequence) both emit every particle in declaration
			// order; 1 (choice) emits only the first alternative.
			switch (xsdModelGroup.getCompositor().getValue()) {
			case 0:
				parseSequenceType(xsdModelGroup.getContents(), element);
				break;
			case 1:
				parseChoiceType(xsdModelGroup.getContents(), element);
				break;
			case 2:
				parseSequenceType(xsdModelGroup.getContents(), element);
				break;
			default:
				break;
			}

		}
	}

	public void parseSimpleElement(XSDElementDeclaration defn, Element element,
			int min_occurs) {

		// If the element declaration has it own Type
		defn=checkSubstitutionGroup(defn);
		
		XSDTypeDefinition typeDef = defn.getTypeDefinition();

		if (typeDef == null) {
			parseElementWithNoTypeDef(defn, element,min_occurs);
		} else if (typeDef instanceof XSDSimpleTypeDefinition) {
			XSDTypeDefinition typeDef2 = null;
			if (this.typesMap.get(typeDef.getName()) != null) {
				typeDef2 = typesMap.get(typeDef.getName());

				// The typesMap entry wins over the declaration's simple type and is written back
				// into the declaration, so later users of that declaration see the complex type.
				if (typeDef2 instanceof XSDComplexTypeDefinition) {
					defn.setTypeDefinition(typeDef2);
					element.addContent(parseComplexElementDeclaration(defn));
					return;
				}

			}
			parseElementWithSimpleTypeDef(defn, element,min_occurs);

		} else if (typeDef instanceof XSDComplexTypeDefinition) {
			element.addContent(parseComplexElementDeclaration(defn));
		}
	}

	private Element parseElementWithNoTypeDef(XSDElementDeclaration defn,int min_occurs) {
		String nodeName = defn.getAliasName();
		String nodeNS = defn.getTargetNamespace();
		String value = VARIABLE_PREFIX+ getUniqueVariablename(nodeName);
		return createElement(nodeName, nodeNS, value);
	}

	private void parseElementWithNoTypeDef(XSDElementDeclaration defn,
			Element element,int min_occurs) {
		String nodeName = defn.getAliasName();
		String nodeNS = defn.getTargetNamespace();
		String value = VARIABLE_PREFIX + nodeName;

		if (min_occurs > 0 || optionalElements) {
			// Every copy here gets the same text, ":" plus the alias name, with no uniqueness
			// suffix.
			for (int i = 0; i <= min_occurs; i++) {
				element.addContent(createElement(nodeName, nodeNS, value));
				if (min_occurs != 0 && i == 0)
					i++;
			}
		}
	}

	/**
	 * 
	 * @return Returns true if all the elements of the XML object are of type
	 *         simple, returns false if the object has any complex element.
	 *         Depth the complex element does not matter.
	 */

	public boolean isAllSimple() {
		boolean flag = true;
		Element temp;
		// root must already have been built by handle, otherwise this throws.
		List list = root.getContent(new ElementFilter());
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			temp = (Element) iterator.next();
			if (temp.getChildren().size() != 0) {
				flag = false;
				break;
			} else if (temp.getContent(new ElementFilter()).size() > 0) {
				flag = false;
				break;
			}
		}
		return flag;
	}

	public static boolean isAllSimple(String xmlString) {
		boolean flag = true;
		// Null or blank input counts as all simple. Input that fails to parse counts as not
		// simple, and the error is only printed.
		if (xmlString == null || xmlString.trim().equals("")) {
			return true;
		}
		Element temp;
		SAXBuilder saxBuilder = new SAXBuilder(
		"org.apache.xerces.parsers.SAXParser");
		// Do not resolve external entities or DTDs from the given string
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document jdomDocument = null;
		try {
			jdomDocument = saxBuilder.build(new StringReader(xmlString));
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (jdomDocument == null)
			return false;
		Element rootNode = jdomDocument.getRootElement();
		List list = rootNode.getContent(new ElementFilter());
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			temp = (Element) iterator.next();
			if (temp.getChildren().size() != 0) {
				flag = false;
				break;
			} else if (temp.getContent(new ElementFilter()).size() > 0) {
				flag = false;
				break;
			}
		}
		return flag;
	}

	private Element createElement(String nodeName, String nodeNS, String value) {
		
		Element element = null;
		
		// Unqualified elements get no namespace at all. Qualified ones get their declaration's
		// namespace with a generated prefix.
		if (elementFormDefaultQualified) {
			element = new Element(nodeName);
			element.setNamespace(getTargetNamespace(nodeNS));
		} else {
			element = new Element(nodeName);
		}
		if(value!=null && value.length()>0){
			element.addContent(value);
		}
		return element;
	}

	private Attribute createAttribute(String attrName, String attrNS, String value){
		// A blank value becomes ":" plus the attribute name; any other value is trimmed.
		if(value != null && value.length() > 0){
			value = value.trim();
		} else {
			value = VARIABLE_PREFIX+attrName;
		}
		
		 
		Attribute attr = new Attribute(attrName,value);
        		
		// getTargetNamespace always returns a prefixed namespace, which JDOM requires for an
		// attribute namespace.
		if(attrFormDefaultQualified){
			attr.setNamespace(getTargetNamespace(attrNS));
		} 	
	
		return attr;
	}
	
	
	private void parseElementWithSimpleTypeDef(XSDElementDeclaration defn,
			Element element,int min_occurs) {
		String nodeName = defn.getAliasName();
		String nodeNS = defn.getTargetNamespace();
		String value = VARIABLE_PREFIX+ getUniqueVariablename(nodeName);
		XSDSimpleTypeDefinition simpleDef = (XSDSimpleTypeDefinition) defn
				.getTypeDefinition();

		if (min_occurs > 0 || optionalElements) {
			// Same counts as the other copy loops: one copy for minOccurs 0 or 1, otherwise
			// minOccurs copies. Each copy's value goes through getUniqueVariablename a second
			// time, with the ":" prefix as part of the key.
			for (int i = 0; i <= min_occurs; i++) {
				Element ele = createElement(nodeName, nodeNS, getUniqueVariablename(value));
				if (min_occurs != 0 && i == 0)
					i++;
				element.addContent(ele);
			}
		}
	}

	private void parseElementWithSimpleTypeDef(
			XSDTypeDefinition typeDef, Element element) {
		
		if(!(typeDef instanceof XSDSimpleTypeDefinition))
			return;
		
		String nodeName = typeDef.getAliasName();
		String nodeNS = typeDef.getTargetNamespace();
		String value = VARIABLE_PREFIX + nodeName;
		
		XSDSimpleTypeDefinition simpleDef = (XSDSimpleTypeDefinition) typeDef;
		// Only atomic simple types get an xsi:type of "xsd:" plus the type name; lists and unions
		// get none.
		if(rpcType && simpleDef.getVariety() == XSDVariety.ATOMIC_LITERAL){
			element.setAttribute(XSI_TYPE, XSD_PREFIX+typeDef.getName(), nsMap.get("xsi"));
		} 
		
		// setText replaces all content of the element, including children added before this call.
		element.setText(value);
		
	}

	private void parseForAttributes(XSDComplexTypeDefinition complex_typeDef, Element element) {
		
		// Prefer the type registered in the types map under the same name
		XSDTypeDefinition def = this.typesMap
		.get(complex_typeDef.getName());
		if(def != null)
			complex_typeDef = (XSDComplexTypeDefinition)def;
		
		List<XSDAttributeGroupContent> attributes = complex_typeDef.getAttributeContents();
		String name = "";
		String namespace = "";
		String value = "";
		
		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i++) {
				XSDAttributeGroupContent attrg = attributes.get(i);
				// Only direct attribute uses produce attributes; attribute group references in
				// this list are not expanded.
				if (attrg instanceof XSDAttributeUse) {
					  XSDAttributeUse attrs = (XSDAttributeUse) attrg;
					  if(attrs != null){
						  XSDAttributeDeclaration attrDecl = attrs.getAttributeDeclaration();
						  if(attrDecl != null){
							  name = attrDecl.getName();
							  namespace = attrDecl.getTargetNamespace();
							  value = (String) attrDecl.getValue();
							  // A declaration without a value gets ":" plus its name, then a
							  // uniqueness suffix from getUniqueVariablename.
							  if(value == null){
								  value = ":"+name;
							  }
							  Attribute attr =  createAttribute(name, namespace, getUniqueVariablename(value));
							  element.setAttribute(attr);
						  }
						  
					  }
				}
			}
		}
	}

	private void parseChoiceType(List<XSDParticle> contents, Element element) {
		// parseModelGroup calls this only with non-empty contents, so index 0 exists. Only the
		// first alternative appears in the template.
		XSDParticle particle = contents.get(0);
		int min_occurs = particle.getMinOccurs();

		if (optionalElements || min_occurs > 0) {
			XSDTerm xsdTerm = particle.getTerm();

			if (xsdTerm instanceof XSDModelGroup) {
				parseXSDParticle(particle, element);

			} else if (xsdTerm instanceof XSDElementDeclaration) {
				XSDElementDeclaration ele_decl = (XSDElementDeclaration) xsdTerm;
				XSDTypeDefinition defn = ele_decl.getType();
				if (defn == null) {
					parseSimpleElement(ele_decl, element, min_occurs);
				} else if (defn instanceof XSDSimpleTypeDefinition) {
					parseSimpleElement(ele_decl, element, min_occurs);
				} else if (defn instanceof XSDComplexTypeDefinition) {
					element.addContent(parseComplexElementDeclaration(ele_decl));
				}

			}

		}
	}

	/**
	 * @return the optional elements parser flag
	 */
	public boolean isOptionalElements() {
		return optionalElements;
	}

	/**
	 * @param optionalElements
	 *            set the optional elements parser flag
	 */
	public void setOptionalElements(boolean optionalElements) {
		this.optionalElements = optionalElements;
	}
	
	public org.w3c.dom.Document getXMLDocument() {
		org.w3c.dom.Document output = null;
		try {
			DOMOutputter outputter= new DOMOutputter();
			// Returns null if conversion fails; the exception is only printed.
			output = outputter.output(document);
		} catch (JDOMException e) {
			e.printStackTrace();
		}
		return output;
	}

	public boolean isRpcType() {
	    return rpcType;
	}

	public void setRpcType(boolean rpcType) {
	    this.rpcType = rpcType;
	    // Call this before handle. The xsd and xsi namespaces are then declared on complex
	    // elements, and the xsi lookups used for xsi:type are non-null only while rpcType is set.
	    if(this.rpcType){
	    	nsMap.put("xsd", Namespace.getNamespace("xsd",
		"http://www.w3.org/2001/XMLSchema"));
		nsMap.put("xsi", Namespace.getNamespace("xsi",
		"http://www.w3.org/2001/XMLSchema-instance"));
	    }else{
	    	nsMap.remove("xsd");
		    nsMap.remove("xsi");
	    }
	}
	
	public void setNodePrefix(String prefix){
		// NODE_PREFIX is static, so a new prefix applies to every parser instance. Prefixes
		// already in targetNamespaces keep the old form.
		NODE_PREFIX = prefix;
	}
	
	public String getNodePrefix() {
		return NODE_PREFIX;
	}
	
	public Namespace getTargetNamespace(String namespace){
		int inc = -1;
		String prefix="";
		if(targetNamespaces.size()>0){
			Set<String> keys = targetNamespaces.keySet();
			// URIs are compared after trimming, so a URI already seen keeps its first prefix. The
			// namespace argument must not be null.
			for(String string:keys){
				Namespace ns=targetNamespaces.get(string);
				if(ns.getURI().trim().equals(namespace.trim())){
					return ns;
				}
			}
			// New prefixes are NODE_PREFIX followed by a number: an empty map yields q0, and with
			// q0 and q1 present a new URI gets q2. The number is read from the highest-numbered key,
			// so every key must start with the current NODE_PREFIX and end in digits, or
			// Integer.valueOf throws.
			for(String key:keys){
				inc = Math.max(inc, Integer.valueOf(key.substring(NODE_PREFIX.length())));
			}
		} 
		inc++;
		prefix = NODE_PREFIX + Integer.toString(inc);
		targetNamespaces.put(prefix,Namespace.getNamespace(prefix,namespace.trim()));
			
		return targetNamespaces.get(prefix);
	}
	/**
	 * 
	 * @param variable
	 * @return generate a unique variable name for an object property.
	 * 
	 */
	public String getUniqueVariablename(String variable){
		// A null or blank name falls back to "var", which initVarMap seeds at 0, so blank names
		// give "var", "var1", "var2" in turn.
		if(variable == null || variable.trim().length() == 0){
			return getUniqueVariablename("var");
		}
		variable = variable.trim();
		int count = 0;
		String unique = variable;
		// Worked sequence for "amount": the first call returns "amount", the second "amount1"
		// and the third "amount2". The map holds the suffix for the
		// next call and is reset by initVarMap.
		if(uniqueVariableMap.containsKey(variable)){
			count = uniqueVariableMap.get(variable);
			if(count == 0){
				unique = variable;
			} else {
				unique = variable + Integer.toString(count);
			}
			count++;
			uniqueVariableMap.put(variable, new Integer(count));
		} else {
			uniqueVariableMap.put(variable, new Integer(1));
		}

		
		return unique;
	}


}
