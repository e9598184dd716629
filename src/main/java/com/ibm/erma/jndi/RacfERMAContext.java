/*
 * Extends the ERMA JNDI context for RACF by changing two behaviours. Search results are wrapped in
 * a RacfERMASearch configured from environment settings. Each CONNECT_ENTRY attribute value, an
 * XML fragment, is expanded into many prefixed ERMA attributes. For each value, createDOMDoc
 * parses the XML, the root's "name" attribute becomes the GROUP attribute, and descendant elements
 * become further attributes under renaming rules. The revoke and resume fields are then combined
 * into an ordered series of state attributes, with getNodeValue and getTextValue reading element
 * text from the parsed tree.
 */
package com.ibm.erma.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Subclass of ERMAContext with special processing for RACF
 */
public class RacfERMAContext extends ERMAContext {
	public RacfERMAContext(Hashtable env) {
		super(env);
		dumpEnvironment();
	}

	protected ERMASearch executeSearchOperation(String ermaBase, Attributes matchingAttributes, String specifiedFilter)
			throws NamingException {
        long result = doExecuteSearchOperation(ermaBase, matchingAttributes, specifiedFilter);

		// Detailed logging is on when the key is present and is either empty or "true" in any
		// case; an absent key turns it off.
		String detailedLoggingStr = (String) environment.get("ERMAWrapper.DETAILED_LOGGING");
	    boolean bDetailedLogging = ((detailedLoggingStr != null) && 
	    		 ((detailedLoggingStr.length() == 0) || Boolean.valueOf
					    					(detailedLoggingStr).booleanValue()));
		String ownerManagedStr = (String) environment.get("ERMAWrapper.RACF_OWNER_MANAGED");
	    // Owner-managed mode is the opposite default: an absent or empty value means true, and any
	    // other text counts as true only if it is "true" in any case, so "yes" gives false.
	    boolean bOwnerManaged = (((ownerManagedStr == null) || 
	    		(ownerManagedStr.length() == 0)) ? true : Boolean.valueOf
					    					(ownerManagedStr).booleanValue());

		// The protocol prefixes and group-managed settings are passed as raw strings and may be
		// null when the keys are absent.
		return new RacfERMASearch(getERMAWrapper(), result,
							      bDetailedLogging,
							      (String)environment.get("ERMAWrapper.PROTOCOL_SUBVAR_PREFIXES"),
							      (String)environment.get("ERMAWrapper.RACF_GROUP_MANAGED"), bOwnerManaged);
	}

	/**
	 * Routine to add a single Attribute to an ERMA entry represented by the result index
	 * OVERRIDDEN METHOD - special processing for RACF CONNECT_ENTRY
	 */
	protected void addAttributeToEntry(long entry, Attribute attr, int modificationType) throws NamingException {

		// The match on the attribute ID is exact and case-sensitive; every other ID goes through
		// the superclass unchanged.
		if (attr.getID().equals("CONNECT_ENTRY")) { // special processing needed for this attr type
			// The JNDI modification type is converted to an ERMA operation code here because the
			// expansion path calls addErmaAttribute directly rather than going through the
			// superclass.
			int ermaOperation = dirContextModTypeToERMAOperation(modificationType);
			addExpandedSubVarAttributeToEntry(entry, attr, ermaOperation);
		}
		else {
			super.addAttributeToEntry(entry, attr, modificationType); // default processing
		}
		
		return;
	}

	private void addExpandedSubVarAttributeToEntry(long entry, // expand this attr to multiple available attrs
											  Attribute attr,
											  int ermaOperation) {
		
		String varGroupName = attr.getID();
		int delim = varGroupName.indexOf('_');
		// The prefix keeps everything up to and including the first underscore, so "CONNECT_ENTRY"
		// gives "CONNECT_" and the group attribute becomes "CONNECT_GROUP". An ID with no
		// underscore, such as "FOO", gets one appended, giving "FOO_".
		String prefix = (delim != -1 ? varGroupName.substring(0, (delim + 1)) :
						 new StringBuffer().append(varGroupName).append('_').toString());
		
		Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
											   "Attr Name=" + varGroupName +
											   ", prefix=\"" + prefix + "\"");
		
		for (int index = 0 ; index < attr.size() ; index++) { 
			
			String nextVarSetValue = null;
			try {
				nextVarSetValue = (String)attr.get(index);
				Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
					                                  "Value[" + index + "] = \"" + nextVarSetValue + "\"");
			}
			catch (NamingException e) {
				// On failure the value stays null, so the check below skips this index instead of
				// aborting the remaining values.
				Logger.getInstance().logException(Level.DEBUG_MIN, this, "addExpandedSubVarAttributeToEntry",
						e,
						"got NamingException getting Attribute value[" + index + "]: " + e.getMessage());
			}

			if ((nextVarSetValue == null) || (nextVarSetValue.length() == 0)) {
				continue;
			}

			// A null document means parsing failed and has already been logged by createDOMDoc.
			Document dom = createDOMDoc(nextVarSetValue);
			if (dom == null) {
				Logger.getInstance().logText(Level.DEBUG_MID, this, "addExpandedSubVarAttributeToEntry",
														  "XML DOM parse failed, skipping Value[" + index + "]");
				continue;
			}

			Element element = dom.getDocumentElement();
			NamedNodeMap attributes = element.getAttributes();
			if (attributes == null) {
				Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
													  "Attr [" + index + "]" +
									                  " Root element " + element.getNodeValue() +
									                  " Attributes null"); 
				continue;
			}
			
			// group name comes from the root element's "name" attribute
			Node nameNode = attributes.getNamedItem("name");
			if (nameNode == null) {
				Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
						 "Node " + varGroupName +
			             " \"name\" attribute not found"); 
				continue;
			}

			String groupName = nameNode.getNodeValue();
			// The group attribute is added before any sub-element. If it is rejected, the break
			// leaves the outer loop, so no later values of this attribute are processed at all.
			if (addErmaAttribute(entry,		// add group name to erma as typical group attr
					ermaOperation,
					new StringBuffer().append(prefix).append("GROUP").toString(),
					groupName) == true) {
				;
			}
			else {
				break; // out of for loop
			}
			
			// loop through other (next level) elements under this node
			NodeList nodes = element.getElementsByTagName("*"); 
			for (int nodeIndex = 0 ; nodeIndex < nodes.getLength() ; nodeIndex++) {
				Node node = nodes.item(nodeIndex);
				
				if (node != null) {
					String nodeName = node.getNodeName();
					// getTextValue returns an empty string for an element with no children, so
					// null here only comes from a null node.
					String nodeValue = getTextValue(node); // Text node value is "value" of Attr
					if (nodeValue == null) {
						nodeValue = "";
					}
					
					// try to substitute more useful attribute names
					if (nodeName.equals("AUDIT")) {
						nodeName = "AUDITOR";
					}
					// The flag elements always end up with the value "YES", and their name carries
					// the meaning. For example, <AUDIT>FALSE</AUDIT> becomes NOAUDITOR=YES, and
					// <SPECIAL>TRUE</SPECIAL>, or any value other than "FALSE", becomes
					// SPECIAL=YES.
					if ((nodeName.equals("OPERATIONS")) ||
						(nodeName.equals("AUDITOR"))    ||
						(nodeName.equals("ADSP"))       ||
					    (nodeName.equals("GRPACC"))     ||
						(nodeName.equals("SPECIAL"))) {
						if (nodeValue.equals("FALSE")) { // special processing required
							nodeName = new StringBuffer().append("NO").append(nodeName).toString();
						}
						nodeValue = "YES"; 
						Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
															   "changing attr name " + node.getNodeName() +
															   " Value " + nodeValue +
															   " to " + nodeName +
															   ", Value \"" + nodeValue + "\"");
					}
					else if (nodeName.equals("DATE")        ||
							 nodeName.equals("LAST_DATE")   || // all of these are ReadOnly Attrs
							 nodeName.equals("LAST_TIME")   ||
							 nodeName.equals("LOGON_COUNT")) {
						Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
														       "skipping ReadOnly Attr Name=" + nodeName +
														       ", Value \"" + nodeValue + "\"");
						continue; // don't even try to add these fields
					}
					else if (nodeName.equals("NOTERMUACC")) {
						nodeName = "UACC";
					}
					else if (nodeName.equals("REVOKED")     ||
							 nodeName.equals("REVOKE_DATE") ||
							 nodeName.equals("RESUME_DATE")) {
						continue; // skip these tags, they are handled after the loop
					}
					else if (nodeValue.length() == 0) { // if no value don't even try to add
						Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
															"skipping null-valued Attr, Name=" + nodeName);
						continue;
					}
					
					if (addErmaAttribute(entry,
							ermaOperation,
							new StringBuffer().append(prefix).append(nodeName).toString(),
							nodeValue) == true) {
						;
					}
					else {
						// This break only leaves the element loop. The revoke and resume step
						// below still runs for this value, and the next value is still processed.
						break; // out of for loop
					}
				}
				else {
					Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
														"skip Node[" + nodeIndex + "]" +
									                    " Name=" + (node != null ? node.getNodeName() : "<null Node>"));
				}
			} // end for loop across subelements under this node
			
			/*
			 * finally process REVOKED, REVOKE_DATE, and RESUME_DATE
			 * fields specially
			 */
			if (ermaOperation != 3) {
				// getNodeValue returns an empty string rather than null for a missing element, so
				// the comparisons here and the length checks below need no null guard.
				boolean bRevoked = getNodeValue(nodes, "REVOKED").equals("TRUE");
				String revokeDateStr = getNodeValue(nodes, "REVOKE_DATE");
				String resumeDateStr = getNodeValue(nodes, "RESUME_DATE");
				
				Date revokeDate = null;
				Date resumeDate = null;
				SimpleDateFormat formatter = new SimpleDateFormat ("MM/dd/yy");
				// With strict parsing, the ParsePosition overload returns null for an impossible
				// date. Such a date is treated as if no date had been given.
				formatter.setLenient(false); // force strict VALIDATION

				// Only eight-character strings, the exact width of MM/dd/yy, are parsed; any other
				// length leaves the date null.
				if (revokeDateStr.length() == 8) {
					revokeDate = formatter.parse(revokeDateStr, new ParsePosition(0));
				}
				if (resumeDateStr.length() == 8) {
					resumeDate = formatter.parse(resumeDateStr, new ParsePosition(0));
				}
				
				String initState = null; // "REVOKE" or "RESUME"
				String secondState = null;  // "REVOKE" or "RESUME"
				String thirdState = null; // "REVOKE" or "RESUME"
				String secondStateValue = null;
				String thirdStateValue = null;
				
				// With both dates present, the earlier one is added first and no initial YES state
				// is sent. When the dates are equal, before() is false, so REVOKE comes before
				// RESUME.
				if ((resumeDate != null) && (revokeDate != null)) { // both dates specified
					if (resumeDate.before(revokeDate)) {
						secondState = "RESUME";
						secondStateValue = resumeDateStr;
						thirdState = "REVOKE";
						thirdStateValue = revokeDateStr;
					}
					else {
						secondState = "REVOKE";
						secondStateValue = revokeDateStr;
						thirdState = "RESUME";
						thirdStateValue = resumeDateStr;
					}
				}
				else if (resumeDate != null) { // add REVOKE=YES followed by RESUME=resume date
					initState = "REVOKE";
					secondState = "RESUME";
					secondStateValue = resumeDateStr;
				}
				else if (revokeDate != null) { // add RESUME=YES followed by REVOKE=revoke date
					initState = "RESUME";
					secondState = "REVOKE";
					secondStateValue = revokeDateStr;
				}
				else if (bRevoked) { // add REVOKE=YES
					initState = "REVOKE";
				}
				else {
					initState = "RESUME"; // add RESUME=YES
				}

				if (initState != null) { // set initial state (RESUME or REVOKE)
					Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
													      "setting initial state to " + initState +
													      " = YES");
					// The results of these three additions are not checked, so a rejected state
					// attribute does not stop the ones after it.
					addErmaAttribute(entry,
							ermaOperation,
							new StringBuffer().append(prefix).append(initState).toString(),
							"YES");
				}
				
				if (secondState != null) { // add date for state
					Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
														   "setting " + secondState + " to " + secondStateValue);
					addErmaAttribute(entry,
							ermaOperation,
							new StringBuffer().append(prefix).append(secondState).toString(),
							secondStateValue);
				}
				
				if (thirdState != null) { // add date for state
					Logger.getInstance().logText(Level.DEBUG_MAX, this, "addExpandedSubVarAttributeToEntry",
														   "setting " + thirdState + " to " + thirdStateValue);
					addErmaAttribute(entry,
							ermaOperation,
							new StringBuffer().append(prefix).append(thirdState).toString(),
							thirdStateValue);
				}
			}
		} // end for loop through Attributes attr values
	}

	/**
	 * Returns the text of the first element with the given name in the list's document order, or
	 * an empty string when there is no such element.
	 */
	private String getNodeValue(NodeList nodes, String name) {

		String nodeValue = null;
		
		for (int nodeIndex = 0 ; nodeIndex < nodes.getLength() ; nodeIndex++) {
			Node node = nodes.item(nodeIndex);
			if ((node != null) && 
				(name.equals(node.getNodeName()))) {
					nodeValue = getTextValue(node);
					break;
			}
		}
		
		return((nodeValue != null ? nodeValue : ""));	
	}
	
	/**
	 * Builds a fresh factory on every call and turns off external general entities, external
	 * parameter entities and external DTD loading before parsing the string in memory.
	 */
	private Document createDOMDoc(String xml) {
		Document document = null;
		
		try {

			// Get Document Builder
			DocumentBuilderFactory factory = DocumentBuilderFactoryImpl.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
	        Reader stringReader = new StringReader(xml);
	        InputSource inputSource = new InputSource(stringReader);
		
			document = builder.parse(inputSource);
		}
		catch (SAXException e) {
			// Each of the three failure types is only logged, and null is returned. Callers treat
			// null as a value to skip.
			Logger.getInstance().logException(Level.DEBUG_MIN, this, "createDOMDoc",
													 e, "Exception parsing " + "\"" + xml +"\"");
		}
		catch (ParserConfigurationException e) {
			Logger.getInstance().logException(Level.DEBUG_MIN, this, "createDOMDoc",
													 e, "Exception parsing " + "\"" + xml +"\"");
		}
		catch (IOException e) {
			Logger.getInstance().logException(Level.DEBUG_MIN, this, "createDOMDoc",
													 e, "Exception parsing " + "\"" + xml +"\"");
		}
		
		return(document);
	}
	  /**
	   * Concatenates the node values of all direct children. For an element holding a single text
	   * node, this is simply its text.
	   */
	  private static String getTextValue(Node n) {
		  String str = null;
		 
		  if (n != null) {
			  StringBuffer sb = new StringBuffer(64);
			  NodeList list = n.getChildNodes();
			 
			  for (int j = 0; j < list.getLength(); j++) {
				  Node textNode = list.item(j);
				  sb.append(textNode.getNodeValue());
			 	}
			  str = sb.toString();
		 	}
		 
		  return str;
		}
}
