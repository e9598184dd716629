package com.ibm.mashuphub.plugin.wsdl;

import java.util.HashMap;
import java.util.List;

import javax.wsdl.Part;

import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDForm;
import org.eclipse.xsd.XSDNamedComponent;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDTypeDefinition;

/**
 * The global element declarations and type definitions of the schemas of a WSDL document, by
 * name, from which the parts of the operations' messages are resolved.
 */
public class XSDTypeMapper {

	private final HashMap<String, XSDElementDeclaration> elementsMap = new HashMap<String, XSDElementDeclaration>();

	private final HashMap<String, XSDTypeDefinition> typesMap = new HashMap<String, XSDTypeDefinition>();

	/** whether a schema declares elementFormDefault="qualified" */
	private boolean elementFormQualified = false;

	/**
	 * @param schemas the XSDSchema objects of the document
	 */
	public void addSchemas(List schemas) {
		for (Object o : schemas) {
			if (!(o instanceof XSDSchema))
				continue;
			XSDSchema schema = (XSDSchema) o;
			for (XSDElementDeclaration element : schema.getElementDeclarations())
				elementsMap.put(element.getName(), element);
			for (XSDTypeDefinition type : schema.getTypeDefinitions())
				typesMap.put(type.getName(), type);
			if (schema.isSetElementFormDefault() && schema.getElementFormDefault() == XSDForm.QUALIFIED_LITERAL)
				elementFormQualified = true;
		}
	}

	public HashMap<String, XSDElementDeclaration> getElementsMap() {
		return elementsMap;
	}

	public HashMap<String, XSDTypeDefinition> getTypesMap() {
		return typesMap;
	}

	/** @return true when a schema makes the local elements qualified */
	public boolean isSetElementFormDefault() {
		return elementFormQualified;
	}

	/**
	 * @return the element declaration (element part) or the type definition (type part) of the
	 *         part, or null when the schemas do not define it
	 */
	public XSDNamedComponent getXSDTypeFromSchema(Part part) {
		if (part.getElementName() != null)
			return elementsMap.get(part.getElementName().getLocalPart());
		if (part.getTypeName() != null)
			return typesMap.get(part.getTypeName().getLocalPart());
		return null;
	}
}
