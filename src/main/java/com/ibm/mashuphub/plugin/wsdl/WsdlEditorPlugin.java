/*
 * Turns an uploaded or URL-fetched WSDL into a callable SOAP feed entry through a chain of server
 * handlers, each of which answers with either the next form or a final message. handleUpload saves
 * the WSDL to the temp directory, parses it, and stores the operations and request-XML templates
 * on the entry as serialized Java resources. When the WSDL came from a URL, handleUpload first
 * downloads the imported files and rewrites their locations. It then shows a select-operation
 * form, a source-XML form or a set-parameters form, or calls the service directly, depending on
 * how many operations there are and whether the request XML holds only simple types. The submit
 * handlers of those forms resume from the stored resources, and every successful path ends in
 * testServiceCall followed by generateURL. Security choices are kept as "on"/"off" entry
 * attributes plus stored connections named service:<plugin>:<object>:connid and :connidUser.
 * renderEditor and the token-handler factories read those back.
 */
package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.controller.PluginController;
import com.ibm.mashuphub.core.internal.extension.HubRequestContext;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IUserPasswordCredential;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.ConnectionHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ParametersTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;
import com.ibm.mashuphub.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.wsdl.WSDLException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPException;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The handler names passed to invokeServer in the onsubmit strings built here ('handleUpload',
 * 'handleSelectOperation', 'handleSetParameters', 'handleSourceXmlView') must match the public
 * method names below, because the client calls the server by those names.
 */
public class WsdlEditorPlugin extends BaseEditorPlugin {

	static final String copyright()
	{
		return "\n" +
		"\n" +
		"Licensed Materials - Property of Acme\n" +
		"Package: com.ibm.mashuphub\n" +
		"(C) Copyright Acme 2007,2008. All Rights Reserved.\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with Acme.\n" +
		"\n";
	}
	
	/**
	 * Shared by the static helpers such as getBinaryTokenHandler and setJavaResource as well as by
	 * the instance methods.
	 */
	static final Log log = LogFactory.getLog(WsdlEditorPlugin.class);
	/**
	 * Read once when the class loads, so a log level changed later does not switch the
	 * isDebug-guarded debug output on or off.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	/**
	 * Base name of the message bundle; each handler looks it up again with the request's locale,
	 * so messages follow the caller's language.
	 */
	static final String bundle = "com.ibm.mashuphub.plugin.wsdl.nls.wsdl";

	/**
	 * Names under which serialized objects are stored as entry resources. The writer
	 * (setJavaResource) and the readers (getJavaResource in testServiceCall and the show* methods)
	 * must use the same constant, or a read returns null.
	 */
	public static String WSDL_SELECTED_OPERATION = "selected_operation";
	public static String WSDL_SELECTED_OPERATION_PARAMETERS = "selected_operation_parameters";
	/**
	 * Entry attribute names for values taken from the parser; testServiceCall reads them back to
	 * address the call.
	 */
	public static String SERVICE_ENDPOINT = "endpoint";
	public static String SERVICE_TARGETNAMESPACE = "targetNamespace";
	private static String WSDL_OPERATIONS = "operations";
	/**
	 * WSDL_SOAP_QUERY and WSDL_SOAP_HEADER_QUERY hold the chosen operation's request body and
	 * header XML. WSDL_ALL_SOAP_QUERY holds the parser's map from operation display name to body
	 * XML, where the key "HEADER_" plus the name gives the header XML.
	 */
	public static String WSDL_SOAP_QUERY = "soap_query";
	public static String WSDL_SOAP_HEADER_QUERY = "soap_header_query";
	public static String WSDL_ALL_SOAP_QUERY = "all_soap_query";
	private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_wsdl.htm";
	private static final String HELPPATH_COMPLEX = "doc/userhelp/feedhelp/help_feeds_wsd_complex.htm";
	/**
	 * Used by getNormalizedFileName, together with the literal "http:", to recognize URL
	 * locations.
	 */
	private static final String HTTPS_PREFIX = "https:";
	
	/**
	 * Builds the first editor screen from whatever an earlier save left on the entry: feature
	 * flags, credentials from the vault or from stored connections, and key-store attributes. It
	 * wraps the upload form and the WSDL view into one form inside a frame, and that form submits
	 * to handleUpload over the iframe transport.
	 */
	@Override
	public ViewBean renderEditor(RequestData rdata, Entry entry) {
		ResourceBundle i18n = ResourceBundle.getBundle(bundle, rdata.getLocale());
    	String pluginId = getId();
		WsdlViewBean wsdl = new WsdlViewBean();
		boolean isAuthFeed = false;
		String authName = "";
		String authPwd = "";
		boolean isBasicSecFeed = false;
		boolean bDigest = false;
		String bUserName = "";
		String bPassword = "";
		boolean isBinarySecFeed = false;
		boolean isTimeSecFeed = false;
		
		String authFeed = entry.getAttribute("authservice");
		// An absent attribute means the feature is off, and only the exact, case-sensitive value
		// "on" turns it on. This differs from the request-side checks, which lowercase the value
		// first.
		isAuthFeed = (authFeed == null)? false : authFeed.equals("on");
		String basicSecFeed = entry.getAttribute("userservice");
		isBasicSecFeed = (basicSecFeed == null)? false : basicSecFeed.equals("on");
		String digestValue = entry.getAttribute("passwordDigest");
		bDigest = (digestValue == null)? false : digestValue.equals("on");
		String binarySecFeed = entry.getAttribute("binaryservice");
		isBinarySecFeed = (binarySecFeed == null)?  false : binarySecFeed.equals("on");
		String timestampSecFeed = entry.getAttribute("timestampService");
		isTimeSecFeed = (timestampSecFeed == null)?  false : timestampSecFeed.equals("on");

		WSDLUploadFormViewBean wufvb = new WSDLUploadFormViewBean();
		String uploadAuth = entry.getAttribute("authfeed");
		// The "authfeed" attribute controls credentials for fetching the WSDL itself, while
		// "authservice" below controls HTTP credentials for calling the service.
		boolean bAuthFeed = (uploadAuth != null && uploadAuth.equals("on"))? true : false;
		wufvb.setAuthFeed(bAuthFeed);
		
		//Retrieving connection info using credential vault
		if(bAuthFeed) {

			String authMethod = entry.getAttribute("authmethod");
			// Entries saved without a method are treated as Basic, and this default also selects
			// the HttpBasicAuth credential type further down.
			if(authMethod==null) {
				authMethod = "Basic";
			}
			wufvb.setAuthMethod(authMethod);
			if(authMethod.equalsIgnoreCase("Form")) {
				String userIdAttrName = entry.getAttribute("authuseridattrname");
				if (userIdAttrName != null) {
					wufvb.setUserIdAttrName(userIdAttrName);
				}

				String pwdAttrName = entry.getAttribute("authpwdattrname");
				if (pwdAttrName != null) {
					wufvb.setPwdAttrName(pwdAttrName);
				}

				String loginUrl = entry.getAttribute("authloginurl");
				if (loginUrl != null) {
					wufvb.setLoginUrl(loginUrl);
				}

				String logoutUrl = entry.getAttribute("authlogouturl");
				if (logoutUrl != null) {
					wufvb.setLogoutUrl(logoutUrl);
				}
				
				String formData = entry.getAttribute("authformdata");
				if (formData != null) {
					wufvb.setFormData(formData);
				}
			}
			
			
			//Create the connection-name to be used for retrieving credentials
			String connName = "RequestData_Resource_UploadForm_AuthenticationToken";
			
			// Credentials are looked up under the same fixed connection name that readImport uses
			// for downloads. The case-sensitive equals picks HttpBasicAuth only for exactly
			// "Basic", so "basic" or "Form" both map to HttpFormBasedAuth.
			try {
				ICredentialService credVault = (ICredentialService)rdata.getService(ICredentialService.class);
				HubRequestContext requestContext = new HubRequestContext(rdata,entry);
				IUserPasswordCredential credential;
				credential = (IUserPasswordCredential)credVault.getCredential(
						connName,
						(authMethod.equals("Basic") ? "HttpBasicAuth" : "HttpFormBasedAuth"), 
						null,
						requestContext);
				if(credential != null) {
					wufvb.setUsername(credential.getUsername());
					wufvb.setPassword(credential.getPassword());
				}
				else {
					log.error("Connection info was null");
				}
			} catch (Exception e) {
				log.error("An error occured retrieving credentials",e);
			} 
		}
		
		if (isAuthFeed){
			// Produces, for example, "service:wsdl:42:connid" for plugin id "wsdl" and object id
			// 42. This is the same name that validateHTTPAuthService creates and testServiceCall
			// reads.
			String connName = "service" + ":" + pluginId + ":"+ entry.getObjectId() + ":" + "connid";
			ConnectionHelper connHelper = entry.getConnectionHelper();
			Map<String, String> conns = connHelper.getConnectionByName(connName);
			// When no connection is stored under the name, the view still gets the feature flag
			// set, but with empty credentials.
			if (conns != null) {
				authName = ConnectionHelper.getUsername(conns);
				authPwd = ConnectionHelper.getPassword(conns);
			}
			wsdl.setAuthService(isAuthFeed);
			wsdl.setUsername(authName);
			wsdl.setPassword(authPwd);
		}
		if (isTimeSecFeed){
			wsdl.setTimestampSecurity(true);
		}
		if (isBasicSecFeed){
			// The ":connidUser" suffix keeps WS-Security username-token credentials apart from the
			// HTTP credentials stored under ":connid".
			String connName = "service" + ":" + pluginId + ":"+ entry.getObjectId() + ":" + "connidUser";
			ConnectionHelper connHelper = entry.getConnectionHelper();
			Map<String, String> conns = connHelper.getConnectionByName(connName);
			if (conns != null) {
				bUserName = ConnectionHelper.getUsername(conns);
				bPassword = ConnectionHelper.getPassword(conns);
			}
			wsdl.setBasicSecurity(isBasicSecFeed);
			wsdl.setSecUsername(bUserName);
			wsdl.setSecPassword(bPassword);
			wsdl.setPasswordDigest(bDigest);
		}
		String storePass = "";
		String storeType = "";
		String keyAlias = "";
		String keyPass = "";
		String keyStoreFile = "";
		// The key-store settings are filled in only when binary security is on; otherwise the view
		// keeps the empty defaults above.
		if (isBinarySecFeed){
			
        	// Any of these attributes that was never saved comes back as null and is passed to the
        	// view as null.
        	storePass = entry.getAttribute("storepassword");
        	storeType = entry.getAttribute("storetype");
        	keyAlias = entry.getAttribute("keyalias");
        	keyPass = entry.getAttribute("keypass");
        	keyStoreFile = entry.getAttribute("storefile");
        	
			wsdl.setBinarySecurity(isBinarySecFeed);
			wsdl.setStorePassword(storePass);
			wsdl.setStoreType(storeType);
			wsdl.setKeyAlias(keyAlias);
			wsdl.setKeyPassword(keyPass);
			wsdl.setKeyStoreFile(keyStoreFile);
		}
		
		wsdl.setEntry(entry);
		
		// The form and both components share one suffix, and the onsubmit below builds the client
		// form id as clientId + "_" + suffix, so all three must agree.
		wufvb.setSuffix(wsdl.getSuffix());
		wufvb.setHelp(i18n.getString("form.upload.tip"));
		wufvb.setEntry(entry);
		
		FormViewBean form = new FormViewBean();
		form.setSuffix(wsdl.getSuffix());
		form.addComponent(wufvb);
		form.addComponent(wsdl);
		form.setLabel(i18n.getString("form.submit.label"));
		// Client script that posts this form to handleUpload over the 'iframe' transport, which
		// lets file uploads travel with the request.
		form.setOnsubmit(PluginHelper.getClientMe(pluginId,entry.getObjectId())
				+ ".invokeServer('handleUpload',"
				+ PluginHelper.getClientId(pluginId,entry.getObjectId())
				+ "_"
				+ form.getSuffix() + ",'iframe');");
		form.setBaseURL(rdata.getBaseUrl());
		form.setEntry(entry);
		
		FrameViewBean frame = new FrameViewBean();
		frame.addComponent(form);
		frame.setLabel(entry.getTitle());
		frame.setTitle(i18n.getString("form.upload.title"));
		frame.setBaseURL(rdata.getBaseUrl());
		frame.setEntry(entry);
		frame.setHelpPath(HELPPATH);
		return frame;
	}
	
	/**
	 * The client's saveXML, which the request XML form calls before it posts: the form's text
	 * areas hold the XML, so there is nothing to copy.
	 */
	@Override
	public Object renderScript(RequestData rdata, Entry entry) {
		// Returns only a script string. The onsubmit built in renderSourceXmlViewForm calls
		// saveXML() before invokeServer, so this function must exist on the client object.
		return PluginHelper.getClientMe(getId(), entry.getObjectId()) + ".saveXML = function () {};";
	}
	
	/**
	 * Handles the upload form. It decides whether the WSDL is unchanged, so the earlier operation
	 * choice can be preselected, and records the security settings, returning early on a
	 * validation error. It then writes the WSDL to a temp file, parses it, stores the results, and
	 * branches on the number of operations. The response code starts at -3 (done), validators
	 * answer 14, and failures answer 15.
	 */
	public ViewBean handleUpload(RequestData rdata, Entry entry){
		ResourceBundle i18n = ResourceBundle.getBundle(bundle, rdata.getLocale());
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("done");
		ajaxViewBean.setCode(String.valueOf(-3));
		ajaxViewBean.setAction("message");
		// The client sends transport=iframe for file posts, and the response must say the same so
		// the client can read it from the frame.
		if ("iframe".equals(rdata.getParameter("transport"))){
			ajaxViewBean.setTransport("iframe");
		}
		/*
			Look to see if the WSDL file has changed or if the URL has changed:
			1- If WSDL file or URL has changed, continue (no short-circuit)
			2- If WSDL file/URL is same, fetch chosen operation and jump to
			   render parameters to continue.
		*/
		String selectedOperation=null;
		Resource res = null;
		try{
			// In file mode, a new upload is compared byte for byte with the WSDL already stored on
			// the entry.
			if (!"url".equals(rdata.getParameter("uploadOption"))){
				Resource oldRes = null;
				// Stops at the first resource whose filename ends in "wsdl" (for example
				// "svc.wsdl").
				for(String key:rdata.getAllResources().keySet()){
					res = rdata.getResource(key);
					if (res != null && res.getFilename().endsWith("wsdl") ) break;
				}
				
				// oldRes is reset to null after each non-matching key, so after the loop it is
				// non-null only if a stored WSDL was found.
				for(String key:entry.getAllResources().keySet()){
					oldRes = entry.getResource(key);
					if (oldRes != null && oldRes.getFilename().endsWith("wsdl")) break;
					oldRes = null;
				}
				if(res != null && oldRes != null){
					// Both files are compared as text in the platform charset. Identical content
					// keeps the earlier operation name for preselection, while different content
					// deletes the old stored WSDL.
					String w1 = new String(res.loadResource());
					String w2 = new String(oldRes.loadResource());
					if(w1.equals(w2)){
						SoapOperation op = (SoapOperation) getJavaResource(WSDL_SELECTED_OPERATION, entry);
						if (op != null) selectedOperation = op.getDisplayName();
					} else {
						oldRes.deleteResource();
					}
					// Drops the references to the two WSDL texts, which can be large, before the
					// rest of the method runs.
					w1 = null;
					w2 = null;
				}
			} else {
				String oldUrl = entry.getAttribute("url");
				String newUrl = rdata.getParameter("url");
				// In URL mode the two addresses are compared case-insensitively, and a match keeps
				// the earlier operation choice.
				if (oldUrl != null && oldUrl.equalsIgnoreCase(newUrl)){
					SoapOperation op = (SoapOperation) getJavaResource(WSDL_SELECTED_OPERATION, entry);
					if (op != null) selectedOperation = op.getDisplayName();
				}
			}
			
			boolean isHttpAuthService = false;
			boolean isUserSecService = false;
			boolean isBinarySecService = false;
			String pluginId = getId();
			
			// Entry parameters are rebuilt later by the parameter forms, so stale ones from a
			// previous WSDL are cleared first.
			entry.deleteAllParameters();

			isHttpAuthService = isHTTPAuthService(rdata);
			if (isHttpAuthService){
				ajaxViewBean 
				= (JSONAJAXResponseViewBean) validateHTTPAuthService(rdata, entry);
				// Validators answer -3 on success and 14 on a missing field. Since 14 >= 0 the
				// handler returns the validation message, while -3 falls through to the next step.
				if (Integer.parseInt(ajaxViewBean.getCode()) >=0 ){
					return ajaxViewBean;
				}
			} 
			
			//Check to see if this is time stamp based security 
			String timeStampService = rdata.getParameter("timestampService");
			// Any submitted value other than "off", such as "on", stores "on", and a missing
			// parameter stores "off". testServiceCall later reads this attribute.
			if (timeStampService != null && !timeStampService.equals("off")){
				entry.addAttribute("timestampService", "on", pluginId);
			} else {
				entry.addAttribute("timestampService", "off", pluginId);
			}			
			
			//Check to see if this is basic-user name based security 
			isUserSecService = isUserSecService(rdata);
			if (isUserSecService){
				ajaxViewBean 
				= (JSONAJAXResponseViewBean) validateUserSecService(rdata, entry);
				if (Integer.parseInt(ajaxViewBean.getCode()) >=0 ){
					return ajaxViewBean;
				}
			}
			
			//Check to see if this is a binary security
			isBinarySecService = isBinarySecService(rdata);
			if (isBinarySecService){
				ajaxViewBean 
				= (JSONAJAXResponseViewBean) validateBinarySecService(rdata, entry);
				if (Integer.parseInt(ajaxViewBean.getCode()) >=0 ){
					return ajaxViewBean;
				}
			}
		}
		catch (HubException ex){
			log.error(ex);
		} 
		catch (Exception ex){
			log.error(ex);
		}
		
		// The URL branch above never assigns res, so here the WSDL bytes are taken from the
		// request's resources using the same "wsdl" suffix test.
		if (res==null){
			for(String key:rdata.getAllResources().keySet()){
				res = (Resource)rdata.getAllResources().get(key);
				if (res != null && res.getFilename().endsWith("wsdl") ) break;
			}
		}
		
		// No WSDL found in the request ends the handler with the empty-file message and code 15.
		if (res==null){
			log.error("Filepath is empty.");
			ajaxViewBean.setText(i18n.getString("form.upload.error.empty"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;			
		}
		
		String filename = null;
		try {
			// Records where the WSDL came from (the URL or the uploaded file name) plus the mode,
			// so renderEditor can show them again.
			if ("url".equals(rdata.getParameter("uploadOption"))){
				filename = rdata.getParameter("url");
				entry.addAttribute("url", filename, getId());
			} else {
				filename = res.getFilename();
				entry.addAttribute("filedata", filename, getId());
			}
			if (isDebug){
				log.debug("WSDL file name: " + filename);
			}
			entry.addAttribute("uploadOption", rdata.getParameter("uploadOption"), getId());
			//Check if this is an authenticated service and update entry object
			
			String pluginId = getId();
			boolean isAuthFeed = isAuthenticatedFeed(rdata);
			entry.addAttribute("authfeed", (isAuthFeed)? "on" : "off", pluginId);
			
			// The form-login fields are stored only for the "Form" method. With Basic, only the
			// method itself is recorded.
			if (isAuthFeed){
				String authMethod = rdata.getParameter("authmethod");
				entry.addAttribute("authmethod", authMethod, pluginId);
				if(authMethod.equalsIgnoreCase("Form")) {
					String userIdAttrName = rdata.getParameter("authuseridattrname");
					String pwdAttrName = rdata.getParameter("authpwdattrname");
					String loginUrl = rdata.getParameter("authloginurl");
					String logoutUrl = rdata.getParameter("authlogouturl");
					String formData = rdata.getParameter("authformdata");
					entry.addAttribute("authuseridattrname", userIdAttrName, pluginId);
					entry.addAttribute("authpwdattrname", pwdAttrName, pluginId);
					entry.addAttribute("authloginurl", loginUrl, pluginId);
					entry.addAttribute("authlogouturl", logoutUrl, pluginId);
					entry.addAttribute("authformdata", formData, pluginId);
				}
			}
		}catch(Exception e){
			log.error(e);
		}
		
		String wsdlUrl = null;
		byte[] wsdlData = res.loadResource();
		
		// Logs the whole WSDL text, but only when debug logging was on at class load.
		if (isDebug) log.debug("WSDL contents: " + new String(wsdlData));
		
		Document wsdlDocument = null;
		
		//If URL load it indirectly 
		
		String option = rdata.getParameter("uploadOption");
		List<String> tmpFiles = new ArrayList<String>();
		String localFile ="";
		StringTokenizer  tokenizer = new StringTokenizer(res.getFilename(), "/\\");
		while (tokenizer.hasMoreTokens()) {
			String str = tokenizer.nextToken();
			if (!tokenizer.hasMoreTokens()) {
				localFile = str;
			}
		}
		HashSet<String> editFile = new HashSet<String>();
		// Makes the name usable as a file name, for example "s.asmx?wsdl" becomes "s.asmx.wsdl".
		if(!getNormalizedFileName(localFile).equals(localFile)){
			localFile = getNormalizedFileName(localFile);
		}
		// In URL mode the file keeps its plain name in the temp directory so that imported files,
		// written beside it under their own names, can be found relative to it.
		wsdlUrl = Util.getTempDir() + File.separator + localFile;
		if (option.equals("url")){
			try{				
				FileOutputStream os = new FileOutputStream(wsdlUrl);
				try {
					os.write(wsdlData);
					os.flush();
				} finally {
					os.close();
				}
				// Every file written is listed in tmpFiles so that the finally block, or the error
				// path, can delete it.
				tmpFiles.add(wsdlUrl);
				String origUrl = rdata.getParameter("url");
				origUrl = WSDLParser.getRedirectedUrl(origUrl);
				String baseUrl = origUrl.substring(0, origUrl.lastIndexOf("/")) + "/";
				
				//Retrieving connection info using credential vault
				ICredentialService credVault = (ICredentialService)rdata.getService(ICredentialService.class);
				HubRequestContext requestContext = new HubRequestContext(rdata,entry);
				// Downloads the whole import tree, starting with an empty visited list, and
				// collects in editFile the names of files whose import locations must be
				// rewritten.
				tmpFiles.addAll(downloadResources(credVault, requestContext, entry, baseUrl, new ByteArrayInputStream(wsdlData), new ArrayList<String>(), editFile, localFile));
				// Location rewriting runs only after all downloads have finished, because each
				// rewrite needs the local names of the files it points to.
				editFiles(editFile);
			}
			catch(Exception e){
				log.error(e.toString());
				for(String file : tmpFiles) new File(file).delete();
				ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
				ajaxViewBean.setCode(String.valueOf(15));
				return ajaxViewBean;
			}
		} else {			
			try{
				// In upload mode a unique temp name such as "wsdl<random>_svc.wsdl" keeps
				// concurrent uploads of files with the same name apart.
				wsdlUrl = File.createTempFile("wsdl", "_" + localFile, new File(Util.getTempDir())).getPath();
				FileOutputStream os = new FileOutputStream(wsdlUrl);
				try {
					os.write(wsdlData);
					os.flush();
				} finally {
					os.close();
				}
				tmpFiles.add(wsdlUrl);
				
				DocumentBuilderFactory  factory = DocumentBuilderFactory.newInstance();
				// External general and parameter entities are switched off, so parsing does not
				// pull in files or URLs referenced from the document.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				wsdlDocument = builder.parse(new File(wsdlUrl));
				
				/* Get the endpoint URL */
				XPath xpath = XPathFactory.newInstance().newXPath();
				// If the uploaded WSDL has top-level imports, the first soap:address location plus
				// "?wsdl" (after redirects) replaces the local path. The parser then reads the
				// service's own description, where relative imports can resolve, instead of the
				// standalone copy.
				NodeList importList = (NodeList)xpath.evaluate("/definitions/import", wsdlDocument, XPathConstants.NODESET);
				if (importList != null && importList.getLength() > 0){
					NodeList nodeList = (NodeList)xpath.evaluate("/definitions/service/port/address", wsdlDocument, XPathConstants.NODESET);
					Node node = null;
					for (int i =0 ; i<nodeList.getLength(); i++){
						node = nodeList.item(i);
						// The node name is compared with the literal "soap:address", ignoring
						// case, so only an address element written with the "soap" prefix is
						// picked up.
						if ("soap:address".equalsIgnoreCase(node.getNodeName())){
							wsdlUrl = node.getAttributes().getNamedItem("location").getNodeValue() + "?wsdl";
							wsdlUrl = WSDLParser.getRedirectedUrl(wsdlUrl);
							break;
						}
					}
				}
				tmpFiles.add(wsdlUrl);
			}
			catch(Exception e){
				log.error(e.toString());
				for(String file : tmpFiles) new File(file).delete();
				ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
				ajaxViewBean.setCode(String.valueOf(15));
				return ajaxViewBean;
			}
		}
		
		List<SoapOperation> operations = null;
		List<OperationParameter> parameters = null;
		//after it we need xml source for input message.
		Map<String, String> xmlMap = null;
						
		try {
			//Retrieving connection info using credential vault
			ICredentialService credVault = (ICredentialService)rdata.getService(ICredentialService.class);
			HubRequestContext requestContext = new HubRequestContext(rdata,entry);
			// The parser gets the vault and request context so it can fetch remote parts with the
			// same credentials. In URL mode it also gets the original address next to the local
			// copy.
			WSDLParser parser = new WSDLParser(credVault, requestContext, entry);
			if (option.equals("url")){
				parser.parse(wsdlUrl,rdata.getParameter("url"));
			} else {
				parser.parse(wsdlUrl);
			}
			operations = parser.getOperations();
			// The endpoint and namespace are stored as attributes, while the operations and all
			// request templates are stored as serialized resources. The later handlers rely on
			// these instead of parsing the WSDL again.
			entry.addAttribute(SERVICE_ENDPOINT , parser.getServiceEndpoint(), getId());
			entry.addAttribute(SERVICE_TARGETNAMESPACE, parser.getTargetNamespace(), getId());
			setJavaResource(operations, WSDL_OPERATIONS,entry);
			xmlMap = parser.getAllXmlInstances();
			setJavaResource(xmlMap, WSDL_ALL_SOAP_QUERY,entry);
			//If there's only one operation - continue
			String message = i18n.getString("wsdl.service.call.success");
			int code = -3;
			
			// With exactly one operation there is nothing to choose, so it is stored as the
			// selection and the handler goes straight to editing or calling it.
			if(operations.size() == 1){
				SoapOperation operation = operations.get(0);
				setJavaResource(operation, WSDL_SELECTED_OPERATION,entry);
				String xmlString = xmlMap.get(operation.getDisplayName());
				String xmlHeader = xmlMap.get("HEADER_"+operation.getDisplayName());
				setJavaResource(xmlString, WSDL_SOAP_QUERY,entry);
				if (xmlHeader != null){
					setJavaResource(xmlHeader, WSDL_SOAP_HEADER_QUERY,entry);
				} else {
					// Removes a header left from an earlier operation, so testServiceCall does not
					// send it along with this operation's body.
					Resource oldHeader = entry.getAllResources().remove(WSDL_SOAP_HEADER_QUERY);
					if (oldHeader != null) oldHeader.deleteResource();
				}
				// Request XML with any complex type goes to the source editor. Otherwise the
				// simple parameters are extracted, and if there are any the parameters form is
				// shown. Only an operation with no parameters is called right away.
				if (!XSDSchemaParser.isAllSimple(xmlString)) {
					/* This operation has some complex-types in it - 
					   go to editor and allow user to edit it.
					 */
					return renderSourceXmlViewForm(rdata, entry, xmlHeader, xmlString, ajaxViewBean.getTransport());
				} else {
					//If operation has parameters, show the Set Parameters View
					parameters = XSDTypeUtils.getOperationParameters(xmlString);
					setJavaResource(parameters, WSDL_SELECTED_OPERATION_PARAMETERS,entry);
					if(parameters.size() > 0){
						return renderSetOperationParametersForm(rdata, entry, parameters, ajaxViewBean.getTransport());
					}
				}
				//make service call here
				try {
					// generateURL runs only after the test call returns without an exception, so a
					// feed URL is created only for a service that answered.
					testServiceCall(entry);
					entry.generateURL(getId()); //now we can call it :)
				}
				catch (ServiceException e) {
					log.error("Failed to call webservice.",e);
					message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
					code = 15;
				} 
				catch (AxisFault e) {
					log.error("Failed to call webservice.",e);
					message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
					code = 15;
				}
				catch (RemoteException e) {
					log.error("Failed to call webservice.",e);
					message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
					code = 15;
				}
				catch (SOAPException e) {
					log.error("Failed to call webservice.",e);
					message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
					code = 15;
				}
				// The message is either the success text or the error text with the exception
				// message appended after a <br/>, and the code is -3 or 15 to match.
				ajaxViewBean.setText(message);
				ajaxViewBean.setCode(String.valueOf(code));
				return ajaxViewBean;
			} else {
				//If there are multiple operations for this WSDL file, provide choice to select one
				return  renderSelectOperationForm(rdata, entry, operations, selectedOperation, ajaxViewBean.getTransport());
			}
		} catch (URISyntaxException e) {
			log.error("Invalid URI. ", e);
			ajaxViewBean.setText(i18n.getString("wsdl.url.connection.error"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;
		} catch (IOException e) {
			log.error("IOException.", e);
			ajaxViewBean.setText(i18n.getString("wsdl.url.connection.error"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;
		} catch (WSDLException e) {
			log.error("Invalid WSDL.", e);
			if (e.getFaultCode() == "PARSER_ERROR") {
				ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
				ajaxViewBean.setCode(String.valueOf(15));
			}
			else if (e.getFaultCode() == "INVALID_WSDL") {
				ajaxViewBean.setText(i18n.getString("wsdl.invalid.error"));
				ajaxViewBean.setCode(String.valueOf(15));
			}
			else if (e.getFaultCode() == "NO_PREFIX_SPECIFIED" || e.getFaultCode() == "UNBOUND_PREFIX") {
				ajaxViewBean.setText(i18n.getString("wsdl.no.prefix.error"));
				ajaxViewBean.setCode(String.valueOf(15));				
			}
			else {
				ajaxViewBean.setText(i18n.getString("wsdl.other.error"));
				ajaxViewBean.setCode(String.valueOf(15));
			}
			return ajaxViewBean;
		} catch (HubException e) {
			log.error("HubException: ",e);
			ajaxViewBean.setText(i18n.getString("form.submit.error.unknown"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;
		}
		catch (Exception e) {
			log.error("Exception: ",e);
			ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;
		} finally {
			for(String file : tmpFiles) {
				try {
					File tmp = new File(file);
					tmp.delete();
				} catch (Exception e) {
					log.error("Error deleting a tmp file",e);
				}
			}
		}

	}
	
	/**
	 * Parses a WSDL or schema stream and downloads every WSDL import "location" and every schema
	 * import or include "schemaLocation" through readImport. readImport calls back into this
	 * method with each downloaded file, so the import tree is fetched depth first. fileList is
	 * shared across the recursion and keeps a file from being fetched twice, which also stops
	 * import cycles. The returned list holds the files written by this call's own readImport
	 * calls.
	 */
	private List<String> downloadResources(ICredentialService credentialProvider, HubRequestContext requestContext, Entry entry, String baseUrl, InputStream is, ArrayList<String> fileList, HashSet<String> editFile, String parentFile) throws Exception
	{
		List<String> tmpFiles = new ArrayList<String>();
		DocumentBuilderFactory  factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document wsdlDocument = builder.parse(is);
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList schemaList = (NodeList)xpath.evaluate("/definitions/import", wsdlDocument, XPathConstants.NODESET);
		if (schemaList != null && schemaList.getLength() > 0){
			for (int i =0 ; i<schemaList.getLength(); i++){
				Node node = schemaList.item(i);
				// Drops any namespace prefix. For example, "xsd:import" becomes "import", and a
				// name without a colon stays whole because indexOf returns -1 and -1 + 1 = 0.
				String nodeName = node.getNodeName().substring(node.getNodeName().indexOf(':')+1,node.getNodeName().length());
				if ("import".equalsIgnoreCase(nodeName) && node.hasAttributes() && node.getAttributes().getNamedItem("location")!= null)
				{
					String loc = node.getAttributes().getNamedItem("location").getNodeValue();
					String file = null;
					if(!getNormalizedFileName(loc).equals(loc)){
						file = Util.getTempDir() + File.separator + getNormalizedFileName(loc);
						editFile.add(parentFile);
					}
						
					else {
						file = Util.getTempDir() + File.separator + loc;
					}
					// Skips targets already fetched anywhere in this download run.
					if (!fileList.contains(file)) {
						readImport(credentialProvider, requestContext, entry, baseUrl, fileList, editFile, tmpFiles, loc, file, parentFile);
					}
				}
			}
		}
		// Imports and includes nested inside the WSDL's embedded schemas are followed the same
		// way, but read from "schemaLocation".
		schemaList = (NodeList)xpath.evaluate("/definitions/types/schema", wsdlDocument, XPathConstants.NODESET);
		if (schemaList != null && schemaList.getLength() > 0){
			for (int i = 0; i<schemaList.getLength(); i++)
			{
				NodeList resourceList = schemaList.item(i).getChildNodes();
				if (resourceList != null && resourceList.getLength() > 0) {
					for (int j = 0; j<resourceList.getLength(); j++)
					{
						Node node = resourceList.item(j);
						String nodeName = node.getNodeName().substring(node.getNodeName().indexOf(':')+1,node.getNodeName().length());
						if (("import".equalsIgnoreCase(nodeName) || "include".equalsIgnoreCase(nodeName)) && node.hasAttributes() && node.getAttributes().getNamedItem("schemaLocation")!= null)
						{
							String loc = node.getAttributes().getNamedItem("schemaLocation").getNodeValue();
							String file = null;
							if(!getNormalizedFileName(loc).equals(loc)) {
								file = Util.getTempDir() + File.separator + getNormalizedFileName(loc);
								editFile.add(parentFile);
							}	
							else {
								file = Util.getTempDir() + File.separator + loc;
							}
							if (!fileList.contains(file)) {
								readImport(credentialProvider, requestContext, entry, baseUrl, fileList, editFile, tmpFiles, loc, file, parentFile);
							}
						}
					} 
				}
			}
		}
		// This handles a downloaded file that is itself a schema document, so its own imports and
		// includes are followed as well.
		schemaList = (NodeList)xpath.evaluate("/schema", wsdlDocument, XPathConstants.NODESET);
		if (schemaList != null && schemaList.getLength() > 0){
			for (int i = 0; i<schemaList.getLength(); i++)
			{
				NodeList resourceList = schemaList.item(i).getChildNodes();
				if (resourceList != null && resourceList.getLength() > 0) {
					for (int j = 0; j<resourceList.getLength(); j++)
					{
						Node node = resourceList.item(j);
						String nodeName = node.getNodeName().substring(node.getNodeName().indexOf(':')+1,node.getNodeName().length());
						if (("import".equalsIgnoreCase(nodeName) || "include".equalsIgnoreCase(nodeName)) && node.hasAttributes() && node.getAttributes().getNamedItem("schemaLocation")!= null)
						{
							String loc = node.getAttributes().getNamedItem("schemaLocation").getNodeValue();
							String file = null;
							if(!getNormalizedFileName(loc).equals(loc)) {
								file = Util.getTempDir() + File.separator + getNormalizedFileName(loc);
								editFile.add(parentFile);
							}	
							else {
								file = Util.getTempDir() + File.separator + loc;
							}
							if (!fileList.contains(file)) {
								readImport(credentialProvider, requestContext, entry, baseUrl, fileList, editFile, tmpFiles, loc, file, parentFile);
							}
						}
					} 
				}
			}
		}
		return tmpFiles;
	}
	
	/**
	 * Downloads one import into the temp directory and follows that file's own imports. Any
	 * failure, including the temp-directory check, is logged and only that import is skipped, so
	 * the rest of the tree still downloads.
	 */
	private void readImport(ICredentialService credentialProvider, HubRequestContext requestContext, Entry entry, String baseUrl, ArrayList<String> fileList, HashSet<String> editFile, List<String> tmpFiles, String loc, String file, String parentFile) {
		String url = null;
		if (loc.startsWith("http")){
			url = loc;
			StringTokenizer  tokenizer = new StringTokenizer(file, "/\\");
			while (tokenizer.hasMoreTokens()) {
				String str = tokenizer.nextToken();
				if (!tokenizer.hasMoreTokens()) {
					file = str;
				}
				file = Util.getTempDir() + File.separator + file;
			}
			editFile.add(parentFile);
	    }
		else {
			url = baseUrl + loc;
		}
		try {
			// Refuses to write anywhere outside the temp directory. For example, a location of
			// "../x.xsd" resolves above it and is skipped.
			if (!isInTempDir(file)) {
				log.error("Import location resolves outside the temporary directory: " + loc);
				return;
			}
			FileOutputStream os = new FileOutputStream(file);
			// Uses the same credential connection name as renderEditor. Passing true to
			// Streams.copy closes the file stream once the copy ends.
			Streams.copy(Util.getHttpURLConnection(credentialProvider, "RequestData_Resource_UploadForm_AuthenticationToken", requestContext, entry, new java.net.URL(url)).getInputStream(),os,true);
			tmpFiles.add(file);
			// The file is added to fileList before recursing, so an import that points back to
			// this file is not fetched again.
			fileList.add(file);
			if(isDebug)
				log.debug("Wrote tmp file: " + loc);
			FileInputStream fis = new FileInputStream(file);
			try {
				// Recurses with the normalized location as the parent name, so a rewrite request
				// for the child's references names the child's local file.
				downloadResources(credentialProvider, requestContext, entry, baseUrl, fis, fileList, editFile, getNormalizedFileName(loc));
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			log.error("Unable to read import: " + loc, e);
		}
	}
	
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved before the check. The base
	 * always ends with a separator, so for base "/tmp" the path "/tmp2/x" is rejected while
	 * "/tmp/x" passes.
	 */
	private static boolean isInTempDir(String path) throws IOException {
		String base = new File(Util.getTempDir() + File.separator).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	/**
	 * Opens each marked file in the temp directory, changes its WSDL import locations and schema
	 * import/include locations to the normalized local names, and writes it back in place. This
	 * lets the parser resolve the imports from the downloaded copies.
	 */
	private void editFiles(HashSet<String> editFile) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException, TransformerException {
		
		for(String file : editFile ) {
			// editFile holds bare names, which are resolved against the temp directory and must
			// stay inside it.
			file = Util.getTempDir() + File.separator + file;
			if (!isInTempDir(file)) {
				log.error("File resolves outside the temporary directory: " + file);
				continue;
			}
			FileInputStream is = new FileInputStream(file);
			try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document wsdlDocument = builder.parse(is);
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList schemaList = (NodeList)xpath.evaluate("/definitions/import", wsdlDocument, XPathConstants.NODESET);
			if (schemaList != null && schemaList.getLength() > 0){
				for (int i =0 ; i<schemaList.getLength(); i++){
					Node node = schemaList.item(i);
					String nodeName = node.getNodeName().substring(node.getNodeName().indexOf(':')+1,node.getNodeName().length());
					if ("import".equalsIgnoreCase(nodeName) && node.hasAttributes() && node.getAttributes().getNamedItem("location")!= null)
					{
						String loc = node.getAttributes().getNamedItem("location").getNodeValue();
						if(!getNormalizedFileName(loc).equals(loc)) {
							loc = getNormalizedFileName(loc);
							Element element = (Element)node;
							element.setAttribute("location", loc);
						}
						if (loc.startsWith("http")){
							StringTokenizer  tokenizer = new StringTokenizer(loc, "/\\");
							while (tokenizer.hasMoreTokens()) {
								String str = tokenizer.nextToken();
								if (!tokenizer.hasMoreTokens()) {
									loc = str;
								}
							}
							Element element = (Element)node;
							element.setAttribute("location", loc);
					    }
					}
				}
			}
			schemaList = (NodeList)xpath.evaluate("/definitions/types/schema", wsdlDocument, XPathConstants.NODESET);
			if (schemaList != null && schemaList.getLength() > 0){
				for (int i = 0; i<schemaList.getLength(); i++)
				{
					NodeList resourceList = schemaList.item(i).getChildNodes();
					if (resourceList != null && resourceList.getLength() > 0) {
						for (int j = 0; j<resourceList.getLength(); j++)
						{
							Node node = resourceList.item(j);
							String nodeName = node.getNodeName().substring(node.getNodeName().indexOf(':')+1,node.getNodeName().length());
							if (("import".equalsIgnoreCase(nodeName) || "include".equalsIgnoreCase(nodeName)) && node.hasAttributes() && node.getAttributes().getNamedItem("schemaLocation")!= null)
							{
								String loc = node.getAttributes().getNamedItem("schemaLocation").getNodeValue();
								if(!getNormalizedFileName(loc).equals(loc)) {
									loc = getNormalizedFileName(loc);
									Element element = (Element)node;
									element.setAttribute("schemaLocation", loc);
								}
								if (loc.startsWith("http")){
									StringTokenizer  tokenizer = new StringTokenizer(loc, "/\\");
									while (tokenizer.hasMoreTokens()) {
										String str = tokenizer.nextToken();
										if (!tokenizer.hasMoreTokens()) {
											loc = str;
										}
									}
									Element element = (Element)node;
									element.setAttribute("location", loc);
							    }
							}
						} 
					}
				}
			}
			schemaList = (NodeList)xpath.evaluate("/schema", wsdlDocument, XPathConstants.NODESET);
			if (schemaList != null && schemaList.getLength() > 0){
				for (int i = 0; i<schemaList.getLength(); i++)
				{
					NodeList resourceList = schemaList.item(i).getChildNodes();
					if (resourceList != null && resourceList.getLength() > 0) {
						for (int j = 0; j<resourceList.getLength(); j++)
						{
							Node node = resourceList.item(j);
							String nodeName = node.getNodeName().substring(node.getNodeName().indexOf(':')+1,node.getNodeName().length());
							if (("import".equalsIgnoreCase(nodeName) || "include".equalsIgnoreCase(nodeName)) && node.hasAttributes() && node.getAttributes().getNamedItem("schemaLocation")!= null)
							{
								String loc = node.getAttributes().getNamedItem("schemaLocation").getNodeValue();
								if(!getNormalizedFileName(loc).equals(loc)) {
									loc = getNormalizedFileName(loc);
									Element element = (Element)node;
									element.setAttribute("schemaLocation", loc);
								}
								if (loc.startsWith("http")){
									StringTokenizer  tokenizer = new StringTokenizer(loc, "/\\");
									while (tokenizer.hasMoreTokens()) {
										String str = tokenizer.nextToken();
										if (!tokenizer.hasMoreTokens()) {
											loc = str;
										}
									}
									Element element = (Element)node;
									element.setAttribute("location", loc);
							    }
							}
						} 
					}
				}
			}
			// The input is closed before the same path is opened for writing. Closing it again in
			// the finally block has no further effect.
			is.close();
			FileOutputStream os = new FileOutputStream(file);
			try {
				// The default Transformer copies the changed DOM back to the file as-is.
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.transform(new DOMSource(wsdlDocument), new StreamResult(os));
				os.flush();
			} finally {
				os.close();
			}
			} finally {
				is.close();
			}
		}
	}
	
	/**
	 * Wraps the operation list, with the earlier choice preselected, in a form that submits to
	 * handleSelectOperation. The result is returned as a showEditor response with code -2, which
	 * has the client render the editor again instead of finishing.
	 */
	protected ViewBean renderSelectOperationForm(RequestData rdata, Entry entry, List<SoapOperation> operations, String selectedOperation, String transport){
		ResourceBundle i18n = ResourceBundle.getBundle(bundle, rdata.getLocale());
		String pluginId = getId();
		SelectOperationViewBean selectOperation = new SelectOperationViewBean();
		selectOperation.setOperations(operations);
		selectOperation.setSelectedOperation(selectedOperation);
		selectOperation.setEntry(entry);
		
		FormViewBean form = new FormViewBean();
		// Turns off the form's required-field setting for this form.
		form.setRequiredFields(false);
		form.setSuffix(selectOperation.getSuffix());
		form.addComponent(selectOperation);
		form.setLabel(i18n.getString("form.submit.label"));
		form.setOnsubmit(PluginHelper.getClientMe(pluginId,entry.getObjectId())
				+ ".invokeServer('handleSelectOperation'," 
				+ PluginHelper.getClientId(pluginId,entry.getObjectId())
				+ "_"
				+ form.getSuffix() + ");");
		form.setBaseURL(rdata.getBaseUrl());
		form.setEntry(entry);
		
		FrameViewBean frame = new FrameViewBean();
		frame.addComponent(form);
		frame.setLabel(entry.getTitle());
		frame.setTitle(i18n.getString("form.select.operation.title"));
		frame.setBaseURL(rdata.getBaseUrl());
		frame.setIcon32Path(this.getIcon32path());
		frame.setEntry(entry);
		
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("showEditor");
		ajaxViewBean.setCode(String.valueOf(-2));
		ajaxViewBean.setTransport(transport);
		ajaxViewBean.setEntry(entry);
		ajaxViewBean.setPluginId(pluginId);
		ajaxViewBean.addComponent(frame);
		
		return ajaxViewBean;		
	}

	/**
	 * Handles the chosen operation. If it is the one already stored and a request template is
	 * stored, the XML view is shown again from the stored data. Otherwise it stores the new
	 * selection and header, then branches to the parameters form, the source editor, or a direct
	 * test call, as handleUpload does.
	 */
	public ViewBean handleSelectOperation(RequestData rdata, Entry entry){
		ResourceBundle i18n = ResourceBundle.getBundle(bundle, rdata.getLocale());
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("done");
		ajaxViewBean.setCode(String.valueOf(-3));
		ajaxViewBean.setAction("message");
		if ("iframe".equals(rdata.getParameter("transport"))){
			ajaxViewBean.setTransport("iframe");
		}
		
		//Reuse the stored XML view if the same operation was selected again
		try {
			SoapOperation oldOperation = (SoapOperation) getJavaResource(WSDL_SELECTED_OPERATION, entry);
			String newOperation = rdata.getParameter("selected_operation");
			String xmlString = (String)getJavaResource(WSDL_SOAP_QUERY, entry);
			
			// The stored name is compared ignoring case. A read failure in this check is only
			// logged, and the full path below runs instead.
			if (oldOperation != null && oldOperation.getDisplayName().equalsIgnoreCase(newOperation) && xmlString != null) {
				return showXMLView(rdata, entry, ajaxViewBean);
			}
		} catch (Exception e) {
			log.error( e.getMessage());
		} 
		
		try {
			//Remove old data for new operation
			entry.deleteAllParameters();
			// Deletes the resources for the previous selection and its parameters before the new
			// operation is stored.
			HashMap<String, Resource> resources = entry.getAllResources();
			Resource res = resources.get(WSDL_SELECTED_OPERATION);
			if (res != null) res.deleteResource();
			res = resources.get(WSDL_SELECTED_OPERATION_PARAMETERS);
			if (res != null) res.deleteResource();
		} catch (HubException ex) {
			log.error(ex);
		}
		
		String selected_operation= rdata.getParameter("selected_operation");
		
		List<OperationParameter> parameters = null;
		List<SoapOperation>operations=null;
		String xmlString = "";
		entry.getAllResources();
		HashMap<String, String> xmlMap = null;
		try {
			operations = (List<SoapOperation>)getJavaResource(WSDL_OPERATIONS,entry);
			for(Iterator<SoapOperation> iter = operations.iterator(); iter.hasNext(); ){
				SoapOperation op = iter.next();
				// This lookup compares names exactly, case included. If no operation matches, the
				// loop ends and the initial code -3 response is returned without text.
				if( op != null && op.getDisplayName().equals(selected_operation)){
					xmlMap = (HashMap<String, String>)getJavaResource(WSDL_ALL_SOAP_QUERY,entry);
					xmlString = xmlMap.get(selected_operation);
					String xmlHeader = xmlMap.get("HEADER_"+selected_operation);
					//The POJO may not exist, so set it!
					setJavaResource(op, WSDL_SELECTED_OPERATION,entry);
					if (xmlHeader != null){
						setJavaResource(xmlHeader, WSDL_SOAP_HEADER_QUERY,entry);
					} else {
						Resource oldHeader = entry.getAllResources().remove(WSDL_SOAP_HEADER_QUERY);
						if (oldHeader != null) oldHeader.deleteResource();
					}
					// A non-blank header sends the operation to the source editor even when the
					// body is all simple types, because only the source view lets the user edit
					// the header.
					if (XSDSchemaParser.isAllSimple(xmlString) && ((xmlHeader == null || xmlHeader.trim().length()<=0)))
					{
						parameters = XSDTypeUtils.getOperationParameters(xmlString);
						setJavaResource(xmlString,WSDL_SOAP_QUERY,entry);
						setJavaResource(parameters, WSDL_SELECTED_OPERATION_PARAMETERS, entry);
						if(parameters.size() > 0){
							return renderSetOperationParametersForm(rdata, entry, parameters, ajaxViewBean.getTransport());
						}
						//no parameters for this operation, just call service!
						String message = i18n.getString("wsdl.service.call.success");
						int code = -3;
						
						try {
							testServiceCall(entry);
							entry.generateURL(getId()); //now we can call it :)
						}
						catch (ServiceException e) {
							log.error("Failed to call webservice.",e);
							message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
							code = 15;
						} 
						catch (AxisFault e) {
							log.error("Failed to call webservice.",e);
							message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
							code = 15;
						}
						catch (RemoteException e) {
							log.error("Failed to call webservice.",e);
							message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
							code = 15;
						}
						catch (SOAPException e) {
							log.error("Failed to call webservice.",e);
							message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
							code = 15;
						}
						catch(XMLStreamException e) {
							log.error("Error parsing SOAP Response.",e);
							message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
							code = 15;
						}
						ajaxViewBean.setText(message);
						ajaxViewBean.setCode(String.valueOf(code));
						return ajaxViewBean;
					}else {
						return renderSourceXmlViewForm(rdata, entry, xmlHeader, xmlString, ajaxViewBean.getTransport());
					}
				}
			}
		} catch (ClassNotFoundException e) {
			// These failures are only printed, and the handler then returns the initial code -3
			// response.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (HubException e) {
			e.printStackTrace();
		}
		return ajaxViewBean;
	}
		
	
	/**
	 * Shows the simple parameters in a form that submits to handleSetParameters, returned as a
	 * showEditor response with code -2.
	 */
	protected ViewBean renderSetOperationParametersForm(RequestData rdata, Entry entry, List<OperationParameter> parameters, String transport){
		ResourceBundle i18n = ResourceBundle.getBundle(bundle, rdata.getLocale());
		String pluginId = getId();
		SetParametersViewBean setParameters = new SetParametersViewBean();
		setParameters.setEntry(entry);
		setParameters.setParameters(parameters);
		FormViewBean form = new FormViewBean();
		form.setRequiredFields(false);
		form.setSuffix(setParameters.getSuffix());
		form.addComponent(setParameters);
		form.setLabel(i18n.getString("form.submit.label"));
		form.setOnsubmit(PluginHelper.getClientMe(pluginId,entry.getObjectId())
				+ ".invokeServer('handleSetParameters'," 
				+ PluginHelper.getClientId(pluginId,entry.getObjectId())
				+ "_"
				+ form.getSuffix() + ");");
		form.setBaseURL(rdata.getBaseUrl());
		form.setEntry(entry);
		
		FrameViewBean frame = new FrameViewBean();
		frame.addComponent(form);
		frame.setLabel(entry.getTitle());
		frame.setTitle(i18n.getString("form.editor.parameter.title"));
		frame.setBaseURL(rdata.getBaseUrl());
		frame.setIcon32Path(this.getIcon32path());
		frame.setEntry(entry);
		
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("showEditor");
		ajaxViewBean.setCode(String.valueOf(-2));
		ajaxViewBean.setTransport(transport);
		ajaxViewBean.setEntry(entry);
		ajaxViewBean.setPluginId(getId());
		ajaxViewBean.addComponent(frame);
		return ajaxViewBean;
	}
		
	/**
	 * Handles the parameters form. It reads the stored parameter list, replaces each value with
	 * the request parameter of the same name, and rebuilds the entry's prompted parameters. It
	 * then saves the list and runs the test call. If the list cannot be read, the response is code
	 * 15.
	 */
	public ViewBean handleSetParameters(RequestData rdata, Entry entry){
		ResourceBundle i18n = ResourceBundle.getBundle(bundle, rdata.getLocale());
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("done");
		ajaxViewBean.setCode(String.valueOf(-3));
		ajaxViewBean.setAction("message");
		if ("iframe".equals(rdata.getParameter("transport"))){
			ajaxViewBean.setTransport("iframe");
		}
		
		List<OperationParameter> parameters = null;
		try {
			parameters = (List<OperationParameter>) getJavaResource(WSDL_SELECTED_OPERATION_PARAMETERS, entry);
		} catch (IOException e1) {
			log.error("Unable to serialize/deserialize.", e1);
			ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;
		} catch (ClassNotFoundException e1) {
			log.error("Unable to serialize/deserialize.", e1);
			ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;
		}
		
		try {
			// A failure to clear the old parameters is logged, and the new ones are still added.
			entry.deleteAllParameters();
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		for(int i=0; i<parameters.size(); i++){
			OperationParameter param = parameters.get(i);
			String value = rdata.getParameter(param.getName());
			// A parameter missing from the request keeps the value already stored, which becomes
			// the entry parameter's default.
			if( value != null){
				param.setValue(value);
			}
			// Each entry parameter uses the XSD local type as both its type and its help text, and
			// is marked as prompted with "Y".
			Parameter eparam = new Parameter();
			eparam.setName(param.getName());
			eparam.setDefaultValue(param.getValue());
			eparam.setType(param.getLocalType());
			eparam.setHelpText(param.getLocalType());
			eparam.setPrompt("Y");
			try {
				entry.addParameter(param.getName(), eparam);
			} catch (HubException e) {
				log.error( e);
			}
		}
		try {
			// The list with the user's values must be stored before testServiceCall, because the
			// call reads the parameters back from this resource.
			setJavaResource(parameters, WSDL_SELECTED_OPERATION_PARAMETERS, entry);
		} catch (HubException e) {
			log.error("HubException: ",e);
			ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;
		}
		String message = i18n.getString("wsdl.service.call.success");
		int code = -3;
		
		try {
			testServiceCall(entry);
			try {
				// A failure to generate the URL is only logged, so the response still reports
				// success.
				entry.generateURL(getId()); //now we can call it :)
			} catch (HubException e) {
				log.error(e);
			}
		}
		catch (ServiceException e) {
			log.error("Failed to call webservice.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		} 
		catch (AxisFault e) {
			log.error("Failed to call webservice.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		}
		catch (RemoteException e) {
			log.error("Failed to call webservice.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		}
		catch (SOAPException e) {
			log.error("Failed to call webservice.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		}
		catch(XMLStreamException e) {
			log.error("Error parsing SOAP Response.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		}
		ajaxViewBean.setText(message);
		ajaxViewBean.setCode(String.valueOf(code));
		return ajaxViewBean;
	}
	

	/**
	 * Shows the editable body and header XML in a form whose onsubmit first calls saveXML() and
	 * then posts to handleSourceXmlView. The frame links the complex-type help page.
	 */
	protected ViewBean renderSourceXmlViewForm(RequestData rdata, Entry entry, String xmlHeader, String xmlString, String transport){
		ResourceBundle i18n = ResourceBundle.getBundle(bundle, rdata.getLocale());
		String pluginId = getId();
		SourceXmlViewBean sourceXml = new SourceXmlViewBean();
		sourceXml.setEntry(entry);
		sourceXml.setXmlHeader(xmlHeader);
		sourceXml.setXmlSource(xmlString);
		FormViewBean form = new FormViewBean();
		form.setRequiredFields(false);
		form.setSuffix(sourceXml.getSuffix());
		form.addComponent(sourceXml);
		form.setLabel(i18n.getString("form.submit.label"));
		String beforeSubmitAction = PluginHelper.getClientMe(pluginId,entry.getObjectId()) + ".saveXML();";
		form.setOnsubmit(beforeSubmitAction +
						PluginHelper.getClientMe(pluginId,entry.getObjectId())
						+ ".invokeServer('handleSourceXmlView'," 
						+ PluginHelper.getClientId(pluginId,entry.getObjectId())
						+ "_"
						+ form.getSuffix() + ");");
		form.setBaseURL(rdata.getBaseUrl());
		form.setEntry(entry);
		
		FrameViewBean frame = new FrameViewBean();
		frame.addComponent(form);
		frame.setLabel(entry.getTitle());
		frame.setTitle(i18n.getString("form.source.view.label"));
		frame.setBaseURL(rdata.getBaseUrl());
		frame.setIcon32Path(this.getIcon32path());
		frame.setEntry(entry);
		frame.setHelpPath(HELPPATH_COMPLEX);
		
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("showEditor");
		ajaxViewBean.setCode(String.valueOf(-2));
		ajaxViewBean.setTransport(transport);
		ajaxViewBean.setEntry(entry);
		ajaxViewBean.setPluginId(getId());
		ajaxViewBean.addComponent(frame);
		return ajaxViewBean;		
	}

	/**
	 * Handles the source-XML form. If neither the body nor the header changed, the stored
	 * parameters are reused. Otherwise the parameters are taken from the edited XML, header
	 * parameters first, and the new XML is saved. The handler then shows the parameters form or
	 * calls the service.
	 */
	public ViewBean handleSourceXmlView(RequestData rdata, Entry entry){
		ResourceBundle i18n = ResourceBundle.getBundle(bundle, rdata.getLocale());
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("done");
		ajaxViewBean.setCode(String.valueOf(-3));
		ajaxViewBean.setAction("message");
		if ("iframe".equals(rdata.getParameter("transport"))){
			ajaxViewBean.setTransport("iframe");
		}
		String xmlBody = rdata.getParameter("xml_source");
		String xmlHeader = rdata.getParameter("xml_header");
		String soapBodyQuery =null;
		String soapHeaderQuery=null;
		
		// Both comparisons ignore case, and a missing stored value counts as changed. For example,
		// with a blank header and no stored header the header is treated as changed, so the XML is
		// parsed again.
		try {
			//check to see if body or header of the SOAP envelope has changed
			soapBodyQuery = (String) getJavaResource(WSDL_SOAP_QUERY, entry);
			soapHeaderQuery = (String) getJavaResource(WSDL_SOAP_HEADER_QUERY, entry);
			boolean isBodyChanged = true;
			boolean isHeaderChanged = true;
			if (soapBodyQuery != null && soapBodyQuery.equalsIgnoreCase(xmlBody)) {
				//SOAP Body has not changed - do not re-parse the complex types
				isBodyChanged = false;
			}
			if (soapHeaderQuery != null && soapHeaderQuery.equalsIgnoreCase(xmlHeader)) {
				//SOAP Header has not changed - do not re-parse the complex types
				isHeaderChanged = false;
			}
			if (!isHeaderChanged && !isBodyChanged) {
				return showParameters(rdata, entry, ajaxViewBean);
			}
		} catch (Exception e) {
			log.error( e.getMessage());
		} 
		
		List<OperationParameter> bodyParameters = XSDTypeUtils.getOperationParameters(xmlBody);
		List<OperationParameter> headerParameters = null;
		// A blank or missing header gives no header parameters.
		if (xmlHeader != null && xmlHeader.trim().length()>0){
			headerParameters = XSDTypeUtils.getOperationParameters(xmlHeader);
		}
		
		try {
			//save new header and body, if set, and overwrite old ones.
			if (xmlHeader != null && xmlHeader.trim().length() > 0){
				// A header is saved only when it is non-blank, so an empty submission leaves any
				// earlier stored header in place.
				setJavaResource(xmlHeader, WSDL_SOAP_HEADER_QUERY,entry);
				// Header parameters go in front of the body ones. For example, header [h1] and
				// body [b1, b2] give [h1, b1, b2].
				bodyParameters.addAll(0, headerParameters);
			}
			// The parameters and body are saved before the form or call, because
			// handleSetParameters and testServiceCall read them from these resources.
			setJavaResource(bodyParameters, WSDL_SELECTED_OPERATION_PARAMETERS, entry);
			setJavaResource(xmlBody, WSDL_SOAP_QUERY, entry);
			if(bodyParameters.size() > 0){
				return renderSetOperationParametersForm(rdata, entry, bodyParameters, ajaxViewBean.getTransport());
			}
			//no parameters for this operation, just call service!
			String message = i18n.getString("wsdl.service.call.success");
			int code = -3;
			
			try {
				testServiceCall(entry);
				entry.generateURL(getId()); //now we can call it :)
			}
			catch (ServiceException e) {
				log.error("Failed to call webservice.",e);
				message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
				code = 15;
			} 
			catch (AxisFault e) {
				log.error("Failed to call webservice.",e);
				message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
				code = 15;
			}
			catch (RemoteException e) {
				log.error("Failed to call webservice.",e);
				message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
				code = 15;
			}
			catch (SOAPException e) {
				log.error("Failed to call webservice.",e);
				message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
				code = 15;
			}
			catch(XMLStreamException e) {
				log.error("Error parsing SOAP Response.",e);
				message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
				code = 15;
			}
			ajaxViewBean.setText(message);
			ajaxViewBean.setCode(String.valueOf(code));
			return ajaxViewBean;
			
		} catch (HubException e) {
			log.error("HubException: ",e);
			ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;
		}
	}
	
	/**
	 * Rebuilds the handleUpload flow from stored resources instead of parsing the WSDL again. A
	 * single operation is edited or called, and several operations lead to the select form with
	 * the stored operation preselected. The viewBean passed in must be a JSONAJAXResponseViewBean,
	 * because it is cast to that type and filled as the response.
	 */
	public ViewBean showOperations(RequestData rdata, Entry entry, ViewBean viewBean) {
		ResourceBundle i18n = ResourceBundle.getBundle(bundle, rdata.getLocale());
		String message=i18n.getString("wsdl.service.call.success");
		int code = -3;
		JSONAJAXResponseViewBean ajaxViewBean = (JSONAJAXResponseViewBean)viewBean;
		List<SoapOperation> operations =  null;
		SoapOperation selectedOperation =null;
		Map<String, String>xmlMap = null;
		List<OperationParameter> parameters = null;
		String operationName = null;
		String xmlString = null;
		String xmlHeader = null;
		
			// Only deserialization errors are caught here, and they leave the affected values
			// null.
			try {
				operations = (List<SoapOperation>) getJavaResource(WSDL_OPERATIONS, entry);
				selectedOperation = (SoapOperation) getJavaResource(WSDL_SELECTED_OPERATION, entry);
				xmlMap = (Map<String, String>)getJavaResource(WSDL_ALL_SOAP_QUERY, entry);
				parameters = (List<OperationParameter>)getJavaResource(WSDL_SELECTED_OPERATION_PARAMETERS, entry);
				xmlString = (String)getJavaResource(WSDL_SOAP_QUERY, entry);
				xmlHeader = (String)getJavaResource(WSDL_SOAP_HEADER_QUERY, entry);
				operationName = selectedOperation.getDisplayName();
			} catch (ClassNotFoundException e2) {
				e2.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		
		if(operations.size() == 1){
			SoapOperation operation = operations.get(0);
			if (!XSDSchemaParser.isAllSimple(xmlString)) {
				/* This operation has some complex-types in it - 
				   go to editor and allow user to edit it.
				 */
				return renderSourceXmlViewForm(rdata, entry, xmlHeader, xmlString, ajaxViewBean.getTransport());
			} else {
				//If operation has parameters, show the Set Parameters View
				parameters = XSDTypeUtils.getOperationParameters(xmlString);
				// The parameters shown come fresh from the stored request XML, not from the stored
				// parameter resource, and they are not saved here.
				if(parameters.size() > 0){
					return renderSetOperationParametersForm(rdata, entry, parameters, ajaxViewBean.getTransport());
				}
			}
			//make service call here
			try {
				testServiceCall(entry);
				//now we can call it :)
				entry.generateURL(getId()); 
			}
			catch (HubException e) {
				log.error("Failed to call webservice.",e);
				message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
				code = 15;
			}
			catch (ServiceException e) {
				log.error("Failed to call webservice.",e);
				message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
				code = 15;
			} 
			catch (XMLStreamException e) {
				log.error("Failed to call webservice.",e);
				message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
				code = 15;
			}
			catch (AxisFault e) {
				log.error("Failed to call webservice.",e);
				message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
				code = 15;
			}
			catch (RemoteException e) {
				log.error("Failed to call webservice.",e);
				message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
				code = 15;
			}
			catch (SOAPException e) {
				log.error("Failed to call webservice.",e);
				message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
				code = 15;
			}
			ajaxViewBean.setText(message);
			ajaxViewBean.setCode(String.valueOf(code));
			return ajaxViewBean;
		} else {
			return  renderSelectOperationForm(rdata, entry, operations, operationName, ajaxViewBean.getTransport());
		}
	}
	
	//Showing XML view for the chosen operation without re-parsing WSDL
	public ViewBean showXMLView(RequestData rdata, Entry entry,  ViewBean viewBean) {
		// Takes the stored body and header and applies the same three-way choice as handleUpload:
		// source editor for complex types, parameters form for simple parameters, or a direct
		// call.
		ResourceBundle i18n = ResourceBundle.getBundle(bundle, rdata.getLocale());
		String message=i18n.getString("wsdl.service.call.success");
		int code = -3;
		JSONAJAXResponseViewBean ajaxViewBean = (JSONAJAXResponseViewBean)viewBean;
		SoapOperation selectedOperation=null;
		List<OperationParameter> parameters=null;
		String xmlString = null;
		String xmlHeader = null;
		
		try {
			xmlString = (String)getJavaResource(WSDL_SOAP_QUERY, entry);
			xmlHeader = (String)getJavaResource(WSDL_SOAP_HEADER_QUERY, entry);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if (!XSDSchemaParser.isAllSimple(xmlString)) {
			/* This operation has some complex-types in it - 
			   go to editor and allow user to edit it.
			 */
			return renderSourceXmlViewForm(rdata, entry, xmlHeader, xmlString, ajaxViewBean.getTransport());
		} 
		else 
		{
			//If operation has parameters, show the Set Parameters View
			parameters = XSDTypeUtils.getOperationParameters(xmlString);
			if(parameters.size() > 0){
				try{
					// The extracted parameters are stored before the form is shown, because
					// handleSetParameters reads them from this resource.
					setJavaResource(parameters, WSDL_SELECTED_OPERATION_PARAMETERS, entry);
				}
				catch (Exception e) {
					log.error( e.getMessage());
				}
				return renderSetOperationParametersForm(rdata, entry, parameters, ajaxViewBean.getTransport());
			}
		}
		//make service call here
		try {
			testServiceCall(entry);
			//now we can call it :)
			entry.generateURL(getId()); 
		}
		catch (HubException e) {
			log.error("Failed to call webservice.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		}
		catch (ServiceException e) {
			log.error("Failed to call webservice.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		} 
		catch (XMLStreamException e) {
			log.error("Failed to call webservice.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		}
		catch (AxisFault e) {
			log.error("Failed to call webservice.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		}
		catch (RemoteException e) {
			log.error("Failed to call webservice.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		}
		catch (SOAPException e) {
			log.error("Failed to call webservice.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		}
		ajaxViewBean.setText(message);
		ajaxViewBean.setCode(String.valueOf(code));
		return ajaxViewBean	;	
	}
	
	//Showing parameters view for the chosen operation without re-parsing WSDL
	public ViewBean showParameters(RequestData rdata, Entry entry,  ViewBean viewBean) {
		// Used when the source XML was submitted unchanged. If the stored list has entries the
		// parameters form is shown, and an empty list leads straight to the test call.
		ResourceBundle i18n = ResourceBundle.getBundle(bundle, rdata.getLocale());
		String message=i18n.getString("wsdl.service.call.success");
		int code = -3;
		JSONAJAXResponseViewBean ajaxViewBean = (JSONAJAXResponseViewBean)viewBean;
		List<OperationParameter> parameters=null;
		String xmlString = null;
		
		
		try {
			parameters = (List<OperationParameter>)getJavaResource(WSDL_SELECTED_OPERATION_PARAMETERS, entry);
		} catch (Exception e) {
			log.error( e.getMessage());
		} 
		
		if(parameters.size() > 0){
			return renderSetOperationParametersForm(rdata, entry, parameters, ajaxViewBean.getTransport());
		}
		
		//make service call here
		try {
			testServiceCall(entry);
			//now we can call it :)
			entry.generateURL(getId()); 
		}
		catch (HubException e) {
			log.error("Failed to call webservice.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		}
		catch (ServiceException e) {
			log.error("Failed to call webservice.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		} 
		catch (XMLStreamException e) {
			log.error("Failed to call webservice.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		}
		catch (AxisFault e) {
			log.error("Failed to call webservice.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		}
		catch (RemoteException e) {
			log.error("Failed to call webservice.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		}
		catch (SOAPException e) {
			log.error("Failed to call webservice.",e);
			message = i18n.getString("wsdl.service.call.error") + "<br/>" + e.getMessage();
			code = 15;
		}
		ajaxViewBean.setText(message);
		ajaxViewBean.setCode(String.valueOf(code));
		return ajaxViewBean	;	
	}
	
	private boolean isHTTPAuthService(RequestData rdata) {
		// Reads the "authservice" checkbox ignoring case, so "ON" counts as on. A missing
		// parameter counts as off.
		boolean bAuthService = true;
		String authService = rdata.getParameter("authservice");
		if (authService == null)
		{
			return false;
		}
		authService = authService.toLowerCase();
		if (!"on".equals(authService))
		{
			bAuthService = false;
		}
		return bAuthService;
	}
	
	/**
	 * Checks the username first and then the password, answering code 14 with the matching message
	 * if either is missing or empty. Otherwise it marks the entry and stores the credentials as
	 * the :connid connection. It answers -3 on success, which handleUpload takes as "continue".
	 */
	private ViewBean validateHTTPAuthService(RequestData rdata, Entry entry) throws HubException {
		ResourceBundle i18n = ResourceBundle.getBundle(bundle, rdata.getLocale());
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("done");
		ajaxViewBean.setCode(String.valueOf(-3));
		ajaxViewBean.setAction("message");
		if ("iframe".equals(rdata.getParameter("transport"))){
			ajaxViewBean.setTransport("iframe");
		}
		String authName = rdata.getParameter("authname");
		String authPwd = rdata.getParameter("authpassword");
		String message=i18n.getString("wsdl.service.call.success");
		int code = -3;
		
		if( authName == null || "".equals(authName) ){
			if (isDebug){
				log.debug("Username is empty");
			}
			message=i18n.getString("form.submit.error.usernameempty");
			code = 14;
		}else if(authPwd  == null || "".equals(authPwd) ){
			if (isDebug){
				log.debug("Password is empty");
			}
			message=i18n.getString("form.submit.error.passwordempty");
			code = 14;
		} else {
			String userId = entry.getCreatorId();
			String pluginId = getId();
			entry.addAttribute("authservice", "on", pluginId);
			String connName = "service" + ":" + pluginId + ":" + entry.getObjectId() + ":" + "connid";
			Map<String, String> params = new HashMap<String, String>(); 
			params.put("cname", connName);
			params.put("username", authName);
			params.put("password", authPwd);
			params.put("data", "");
			ConnectionHelper connHelper = entry.getConnectionHelper();
			//release old connid, if any
			connHelper.releaseConnection(connName);
			// The old connection of this name was released just above, so the name now refers only
			// to the credentials just submitted. The new connection belongs to the entry's
			// creator.
			String connId = connHelper.createConnection(params, userId);
			// A failure to create the connection is only logged, and the response still reports
			// success.
			if (connId == null){
				log.error("Unable to create a connection id");
			}
		}
		ajaxViewBean.setText(message);
		ajaxViewBean.setCode(String.valueOf(code));
		return ajaxViewBean;
	}

	private boolean isUserSecService(RequestData rdata) {
		// Reads the "basicSecurityService" checkbox the same way: missing means off, and "on" in
		// any case means on.
		boolean isBasicWSSec = true;
		String basicWSSec = rdata.getParameter("basicSecurityService");
		if (basicWSSec == null)
		{
			return false;
		}
		basicWSSec = basicWSSec.toLowerCase();
		if (!"on".equals(basicWSSec))
		{
			isBasicWSSec =false;
		}
		return isBasicWSSec;
	}
	private boolean isPasswordDigest(RequestData rdata)
	{
		boolean isPasswordDigest =false;
		String passwordDigest = rdata.getParameter("passwordDigest");
		if (passwordDigest == null)
		{
			return false;
		}
		if("on".equals(passwordDigest.toLowerCase()))
		{
			isPasswordDigest = true;
		}
		return isPasswordDigest;
	}
	
	/**
	 * Same checks and codes as validateHTTPAuthService, but the credentials go to the :connidUser
	 * connection. It also records whether the username token should send a password digest.
	 */
	private ViewBean validateUserSecService(RequestData rdata, Entry entry) throws HubException {
		ResourceBundle i18n = ResourceBundle.getBundle(bundle, rdata.getLocale());
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("done");
		ajaxViewBean.setCode(String.valueOf(-3));
		ajaxViewBean.setAction("message");
		if ("iframe".equals(rdata.getParameter("transport"))){
			ajaxViewBean.setTransport("iframe");
		}
		String authName = rdata.getParameter("basicUsername");
		String authPwd = rdata.getParameter("basicPassword");
		String message=i18n.getString("wsdl.service.call.success");
		int code = -3;
		
		if( authName == null || "".equals(authName) ){
			if (isDebug){
				log.debug("Username is empty");
			}
			message=i18n.getString("form.submit.error.usernameempty");
			code = 14;
		}else if(authPwd  == null || "".equals(authPwd) ){
			if (isDebug){
				log.debug("Password is empty");
			}
			message=i18n.getString("form.submit.error.passwordempty");
			code = 14;
		} else {
			String userId = entry.getCreatorId();
			String pluginId = getId();
			entry.addAttribute("userservice", "on", pluginId);
			if(isPasswordDigest(rdata))
			{
				entry.addAttribute("passwordDigest", "on", pluginId);
			}
			else
			{
				entry.addAttribute("passwordDigest", "off", pluginId);
			}
			String connName = "service" + ":" + pluginId + ":" + entry.getObjectId() + ":" + "connidUser";
			Map<String, String> params = new HashMap<String, String>(); 
			params.put("cname", connName);
			params.put("username", authName);
			params.put("password", authPwd);
			params.put("data", "");
			ConnectionHelper connHelper = entry.getConnectionHelper();
			//release old connid, if any
			connHelper.releaseConnection(connName);
			String connId = connHelper.createConnection(params, userId);
			if (connId == null){
				log.error("Unable to create a connection id");
			}
		}
		ajaxViewBean.setText(message);
		ajaxViewBean.setCode(String.valueOf(code));
		return ajaxViewBean;
	}
	
	private boolean isBinarySecService(RequestData rdata) {
		// Reads the "binarySecurityService" checkbox the same way: missing means off, and "on" in
		// any case means on.
		boolean isDigitalSignature = true;
		String digitalSignature = rdata.getParameter("binarySecurityService");
		if (digitalSignature == null)
		{
			return false;
		}
		digitalSignature = digitalSignature.toLowerCase();
		if (!"on".equals(digitalSignature))
		{
			isDigitalSignature =false;
		}
		return isDigitalSignature;
	}
	
	/**
	 * Requires a key-store password (code 14 if it is missing) and an uploaded key file with a
	 * recognized extension (also code 14). It records the key-store attributes and keeps a copy of
	 * the key file for getBinaryTokenHandler.
	 */
	private ViewBean validateBinarySecService(RequestData rdata, Entry entry) throws HubException {
		ResourceBundle i18n = ResourceBundle.getBundle(bundle, rdata.getLocale());
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("done");
		ajaxViewBean.setCode(String.valueOf(-3));
		ajaxViewBean.setAction("message");
		if ("iframe".equals(rdata.getParameter("transport"))){
			ajaxViewBean.setTransport("iframe");
		}
		String message=i18n.getString("wsdl.service.call.success");
		int code = -3;
		
		String storePass  = null;
		String storeType  = null;
		String keyAlias = null;
		String keyPass  = null;
		String keyFile = null;
		storePass = rdata.getParameter("storepassword");
		storeType = rdata.getParameter("storetype");
		keyAlias = rdata.getParameter("keyalias");
		keyPass = rdata.getParameter("keypass");
		keyFile = rdata.getParameter("storefile");
		if( storePass == null || "".equals(storePass) ){
			if (isDebug){
				log.debug("Key store password is empty");
			}
			message=i18n.getString("form.keystore.password.error.empty");
			code = 14;
		} else {
			String pluginId = getId();
			entry.addAttribute("storepassword", storePass, pluginId);
			entry.addAttribute("storetype", storeType, pluginId);
			// Alias and key password are written only when non-empty, so leaving them blank keeps
			// values saved earlier.
			if(keyAlias != null && !("".equals(keyAlias)))
				entry.addAttribute("keyalias", keyAlias, pluginId);
			if(keyPass != null && !("".equals(keyPass)))
				entry.addAttribute("keypass", keyPass, pluginId);
			
			entry.addAttribute("binaryservice", "on", pluginId);
			Resource res = null; 
			boolean keyFileFound = false;
			String keyStoreFileName = "";
			// Takes the first request resource whose name ends in a key-store extension. For
			// example, "certs.p12" is taken, while "certs.txt" is passed over.
			for(String key:rdata.getAllResources().keySet()){
				String keyFileName = rdata.getResource(key).getFilename(); 
				if(keyFileName != null && (keyFileName.endsWith(".jks")||keyFileName.endsWith(".keystore")||
						   keyFileName.endsWith(".p12")||keyFileName.endsWith(".pem")||
						   keyFileName.endsWith(".crt")||keyFileName.endsWith(".pfx")||keyFileName.endsWith(".ks"))) {
					res = rdata.getResource(key);
					keyFileFound = true;
					keyStoreFileName = keyFileName;
					break;
				}
			}
			if (!keyFileFound) {
				if (isDebug){
					log.debug("Key file is empty");
				}
				message=i18n.getString("form.upload.keyfile.error.empty");
				code = 14;
			} else {
				entry.addAttribute("storefile", keyStoreFileName, pluginId);
				// The path "KEY_FILE_" plus the object id is also built by getBinaryTokenHandler,
				// so both sides find the same file.
				String tmpFile = Util.getTempDir() + File.separator + "KEY_FILE_" + entry.getObjectId();
				createTempKeyFile(entry, res.loadResource(), tmpFile);
			}
		}
		ajaxViewBean.setText(message);
		ajaxViewBean.setCode(String.valueOf(code));
		return ajaxViewBean;
	}

	/**
	 * Writes the key bytes to the temp file and also stores them as the "KEY_FILE" resource, so
	 * getBinaryTokenHandler can rebuild the file when the temp copy is gone. Errors are only
	 * logged.
	 */
	private void createTempKeyFile(Entry entry, byte[] data, String tmpFile) {
		try {
			FileOutputStream os = new FileOutputStream(tmpFile);
			os.write(data);
			os.flush();
			os.close();
			setJavaResource(data, "KEY_FILE", entry);
		}catch(FileNotFoundException fnf) {
			log.error(fnf.getMessage());
		}catch(IOException io) {
			log.error(io.getMessage());
		}catch(HubException hb) {
			log.error(hb.getMessage());
		}
	}
	
	/**
	 * Rebuilds the SOAP call from the stored operation, parameters, body and header together with
	 * the endpoint, namespace and security attributes, and sends it once. Deserialization problems
	 * are wrapped in ServiceException, so every caller's existing catch turns them into code 15.
	 */
	private void testServiceCall(Entry entry) throws ServiceException, RemoteException, SOAPException, XMLStreamException {
		
		String endpoint = entry.getAttribute(SERVICE_ENDPOINT);
		String targetNamespace = entry.getAttribute(SERVICE_TARGETNAMESPACE);
		SoapOperation operation = null;
		List<OperationParameter> parameters = null;
		String xmlBody = null;
		String xmlHeader = null;
		
		try {
			operation = (SoapOperation)getJavaResource(WSDL_SELECTED_OPERATION,entry);
			parameters = (List<OperationParameter>)getJavaResource(WSDL_SELECTED_OPERATION_PARAMETERS,entry);
			xmlBody = (String)getJavaResource(WSDL_SOAP_QUERY, entry);
			xmlHeader = (String)getJavaResource(WSDL_SOAP_HEADER_QUERY, entry);
		} catch (IOException e) {
			log.error("Unable to serialize/deserialize resources.",e);
			throw new ServiceException("Unable to serialize/deserialize resources.", e);
		} catch (ClassNotFoundException e) {
			log.error("Unable to serialize/deserialize resources.",e);
			throw new ServiceException("Unable to serialize/deserialize resources.", e);
		}
		
		String authName = "";
		String authPwd = "";
		String authFeed = entry.getAttribute("authservice");
		boolean isAuthFeed = authFeed == null? false : authFeed.equals("on");
		// HTTP authentication uses the :connid connection, and a missing connection leaves the
		// username and password empty.
		if (isAuthFeed){
			String pluginId = getId();
			String connName = "service" + ":" + pluginId + ":"+ entry.getObjectId() + ":" + "connid";
			ConnectionHelper connHelper = entry.getConnectionHelper();
			Map<String, String> conns = connHelper.getConnectionByName(connName);
			if (conns != null) {
				authName = ConnectionHelper.getUsername(conns);
				authPwd = ConnectionHelper.getPassword(conns);
			}
		}
		
		SoapClient client = new SoapClient();
		client.setSoapOperation(operation);
		// The envelope is built from the stored header, body and parameter values before the
		// transport settings are applied to the client.
		SOAPEnvelope soapEnv = client.prepareSOAPEnvelope(xmlHeader, xmlBody, parameters);
		client.setEndpoint(endpoint);
		client.setTargetNamespace(targetNamespace);
		client.setSoapAction(operation.getSOAPAction());
		client.setDocStyle(operation.isDocumentStyle());
		client.setUse(operation.getUse());
		
		if(isAuthFeed) {
			client.setHTTPAuthEnabled(isAuthFeed);
			client.setUsername(authName);
			client.setPassword(authPwd);
		}
		
		String basicSec = entry.getAttribute("userservice");
		boolean isBasicSec = basicSec == null ? false : basicSec.equals("on");
		String binarySec = entry.getAttribute("binaryservice");
		boolean isBinarySec = binarySec == null ? false : binarySec.equals("on");
		String timestampSec = entry.getAttribute("timestampService");
		boolean istimestampSec = timestampSec == null ? false : timestampSec.equals("on");
		// Sets the order of security handlers. With binary on the order is [user token?,
		// timestamp?, binary token], with only basic on it is [user token, timestamp?], and
		// otherwise it is [timestamp?]. For example, with all three on the order is user token,
		// timestamp, binary token.
		if (isBinarySec) {
			if (isBasicSec){
				client.addSecurityHandler(getUserTokenHandler(entry, getId()));
			}
			if (istimestampSec){
				client.addSecurityHandler(new TimestampHandler());
			}
			client.addSecurityHandler(getBinaryTokenHandler(entry, getId()));
		}else if (isBasicSec){
			client.addSecurityHandler(getUserTokenHandler(entry, getId()));
			if (istimestampSec){
				client.addSecurityHandler(new TimestampHandler());
			}
		}else{
			if (istimestampSec){
				client.addSecurityHandler(new TimestampHandler());
			}
		}
		// WS-Security failures are rethrown as RemoteException, so the callers' existing catch
		// reports them as a failed call.
		try {
			client.call(soapEnv);
		} catch (WSSecurityException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}
	
	//Returning Basic security username token handler
	public static WSSecurityHandler getUserTokenHandler(Entry entry, String pluginId) {
		// Builds a username-token handler from the :connidUser connection, with empty values when
		// that connection is missing. It sends a digest only when the "passwordDigest" attribute
		// is "on", ignoring case.
		String userName = "";
		String password = "";
		String connName = "service" + ":" + pluginId + ":"+ entry.getObjectId() + ":" + "connidUser";
		ConnectionHelper connHelper = entry.getConnectionHelper();
		Map<String, String> conns = connHelper.getConnectionByName(connName);
		if (conns != null) {
			userName = ConnectionHelper.getUsername(conns);
			password = ConnectionHelper.getPassword(conns);	
		}
		boolean isPasswordDigest = false;
		String passwordDigest = entry.getAttribute("passwordDigest");
		if(passwordDigest == null)
		{
			isPasswordDigest = false;
		}
		if(passwordDigest != null && "on".equals(passwordDigest.toLowerCase()))
		{
			isPasswordDigest = true;
		}
		return new UserTokenHandler(userName, password,isPasswordDigest);
	}
	
	//Returning Binary security token handler
	public static WSSecurityHandler getBinaryTokenHandler(Entry entry, String pluginId) {
		// Builds a binary-token handler from the key-store attributes and the key file at the temp
		// path. If the file is missing, it is rewritten from the stored "KEY_FILE" bytes. When a
		// :connidUser connection exists, a username token with created time and nonce is attached
		// as well.
		String userName = "";
		String password = "";
		
		String storePass = entry.getAttribute("storepassword");
    	String storeType = entry.getAttribute("storetype");
		String keyAlias = entry.getAttribute("keyalias");
		String keyPass = entry.getAttribute("keypass");
		
		String keyStorePath = Util.getTempDir() + File.separator + "KEY_FILE_" + entry.getObjectId();
		File keyFile = new File(keyStorePath);
		// The temp copy may be gone, for example after the temp directory was emptied. In that
		// case it is restored from the entry's resource, and any failure is only logged.
		if(!keyFile.exists()) {
			try {
				byte data[] = (byte[])getJavaResource("KEY_FILE",entry);
				FileOutputStream fout = null;
				fout = new FileOutputStream(keyStorePath);
				fout.write(data);
				fout.flush();
				fout.close();
			} catch (IOException e) {
				log.error(e.getMessage());
			} catch (ClassNotFoundException e) {
				log.error(e.getMessage());
			}
		}
		
		BinaryTokenHandler binaryToken = new BinaryTokenHandler();
		binaryToken.setKeyStorePassword(storePass);
		binaryToken.setKeyStoreType(storeType);
		binaryToken.setKeyAlias(keyAlias);
		binaryToken.setKeyPassword(keyPass);
		binaryToken.setKeyStorePath(keyStorePath);
		
		WSSecUsernameToken userToken = null; 
		// The same :connidUser credentials as the username-token handler are reused for the token
		// attached to the binary handler.
		String connName = "service" + ":" + pluginId + ":"+ entry.getObjectId() + ":" + "connidUser";
		ConnectionHelper connHelper = entry.getConnectionHelper();
		Map<String, String> conns = connHelper.getConnectionByName(connName);
		if (conns != null) {
			userName = ConnectionHelper.getUsername(conns);
			password = ConnectionHelper.getPassword(conns);
			userToken = new WSSecUsernameToken();
			userToken.setUserInfo(userName, password);
			userToken.addCreated();
			userToken.addNonce();
			binaryToken.setUserToken(userToken);
		}
		return binaryToken;
	}

	/**
	 * Java-serializes obj into a new Resource with mimetype "application/java" and filename name,
	 * uploaded to the temp or shared tables depending on useTmpTable. A null obj, or a
	 * serialization IOException, returns null without uploading anything. A HubException from the
	 * upload is passed on to the caller.
	 */
	private static Resource setJavaResource(Object obj, String name, String id, boolean useTmpTable) throws HubException{
		ObjectOutputStream os = null;
		Resource res = null;
		
		try {
			if(obj != null){
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				os= new ObjectOutputStream(bos);
				os.writeObject(obj);
				os.flush();
				res = new Resource(useTmpTable);
				res.setMimetype("application/java");
				res.setObjectid(id);
				res.setFilename(name);
				res.uploadResource(bos.toByteArray());
			} 
		} catch (IOException e) {
			log.error("Unable to serialize.",e);
		} finally {
			try {
				if (os!=null) {
					os.close();
				}
			} catch (IOException ex) {};
		}
		return res;
	}
	
	/**
	 * Defaults to the temp tables.
	 */
	private static Resource setJavaResource(Object obj, String name, String id) throws HubException{
		return setJavaResource(obj, name, id, true);
	}
	
	private static void setJavaResource(Object obj, String name, Entry entry) throws HubException{
		// in the tables the entry keeps its attributes in: the edit's copy, or a new entry's own
		Resource resource = setJavaResource(obj, name, entry.getObjectId(), entry.isUseTmpTable());
		// Registers the resource on the entry under name, so a later getJavaResource(name, entry)
		// in the same or a later handler finds it.
		entry.addResource(name, resource);
	}
	
	/**
	 * Stores obj as the resource name of a sample entry (in the shared tables, as install() does).
	 */
	public static void setJavaResource(Object obj, String name, IEntry entry) throws HubException{
		setJavaResource(obj, name, entry.getObjectId(), false);
	}
	
	/**
	 * Returns null when the entry has no resource of that name. Otherwise it deserializes the
	 * stored bytes, so the stored class must still be loadable, and callers cast the result to the
	 * type they stored.
	 */
	public static Object getJavaResource(String name, Entry entry) throws ClassNotFoundException, IOException{
		Object result = null;
		Resource res = entry.getResource(name);
		if( res != null){
			byte data[] = res.loadResource();
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			ObjectInputStream is = new ObjectInputStream(bis);
			result = is.readObject();
			is.close();
		}
		return result;
	}

	
	/**
	 * Creates the four sample feeds. Each one gets a saved object with a generation URL and its
	 * WSDL stored as a resource. The WSDL is parsed from a temp copy to find the endpoint,
	 * namespace and named operation, which are stored with preset parameter values. Finally the
	 * details are copied to the temp tables so the samples can be edited.
	 */
	@Override
	public void install(){
		
		String pluginid = getId();
		String creatorid = PluginHelper.getUserNameForInstall();
		
		//Reference to MHM Tables
		ObjectTable objTable = new ObjectTable();
		// The arrays below are parallel, so index j describes one sample in every array, and all
		// of them must keep the same length and order.
		PlugindataTable pdTable = new PlugindataTable();
		ParametersTable pTable = new ParametersTable();
		
		//Objects / File names
		String[] title = { "Country GMT Service",
						    "Country List Service",
						    "Stock Quote Web Service Feed",
						    "Periodic Table Lookup Service" };
		
		String[] description = { "Queries a public web service that retrieves the " +
								"Greenwhich mean time (GMT) of a given country name.",
								  "Queries a public web service that gets the names " +
								  "of a lot of countries.",
								  "Web Service feed using a WSDL",
								  "Queries a public web service that gets information " +
								  "(atomic number, weight, etc) on a specified element " +
								  "in the Periodic Table." };
		
		String[] wsdlfile = { "country.wsdl",
								"country.wsdl",
								"stockquote.wsdl",
								"periodictable.wsdl" };
		
		String[] uploadFormFilenames = { "country.wsdl",
									 	  "country.wsdl",
									 	  "http://www.webservicex.net/stockquote.asmx?wsdl",
								         "periodictable.wsdl"};
		
		String[] uploadFormTypes = { "upload",
									  "upload",
									  "url",
									  "upload" };
		
		String[] opName = { "GetGMTbyCountry",
							 "GetCountries",
							 "GetQuote",
							 "GetAtomicNumber" };
		
		String[] tags = { "country, gmt, time, timezone",
						"country, list",
						"web service, wsdl, stock quote, example feed",
						"element, atom, chemistry" };
		
		// Gives one value per parameter of the named operation, by position. An operation with
		// more parameters than values makes that sample fail in the catch below.
		String[][] opParamValue = { { "Belarus" },
									{ }, //no value for GetCountries!
									{ "acme" },
									{ "Argon" } };
		
		
		for(int j=0; j<wsdlfile.length; j++){
		 	// Catching Throwable for each sample means one failing sample is logged and the rest
		 	// are still installed.
		 	try {
		 		//Create the sample object
		 		String objectid = PluginHelper.createObject(creatorid, 
		 												 title[j], 
		 												 description[j], 
		 												 "1.0", 
		 												 tags[j], 
		 												 pluginid, true); 	
		 		
				//Set the generation URL for the object and mark it as saved
		 		String url = PluginController.createGenerationURL(ConfigFileHelper.getBaseURL(), objectid, pluginid);
				 objTable.updateUrl(objectid, url);
				 objTable.setSaved(objectid, 1);
				 
				//Location for plugins:  /server/plugins/<pluginDirName>/sample
				String filename = wsdlfile[j];
				// Sample WSDLs are read from the plugin's own sample directory on the classpath.
				String file = "/server/plugins/" + getDir() + "/sample/" + filename;
				byte[] content = Util.readBytesFromResource(file);
				
				//Save the resource into database
				Resource r = new Resource();
				r.setFilename(filename);
				r.setObjectid(objectid);
				r.setMimetype("text/xml");
				r.uploadResource(content);
			
				// Now we save the operation details for this object
				String wsdlUrl = Util.getTempDir() + File.separator + filename; //wsdl file location
				// A fixed temp name is safe to reuse because each sample deletes its temp copy
				// right after parsing, which lets the two country samples run one after the other.
				FileOutputStream fos = new FileOutputStream(wsdlUrl);
				try {
					fos.write(content);
					fos.flush();
				} finally {
					fos.close();
				}
				WSDLParser parser = null;				
				parser = new WSDLParser();
				parser.parse(wsdlUrl);
				List<SoapOperation> operations =  null;
				operations = parser.getOperations(); 
				File tmp = new File(wsdlUrl);
				tmp.delete(); //delete temp file!
						
				//Save the variables that describe the generation of a request
				// at redeploy time
				String endpoint = parser.getServiceEndpoint();
				String targetNamespace = parser.getTargetNamespace();
				pdTable.setAttribute(objectid, pluginid, creatorid,SERVICE_ENDPOINT, endpoint);
				pdTable.setAttribute(objectid, pluginid, creatorid,SERVICE_TARGETNAMESPACE, targetNamespace);
				// Mirrors handleUpload by storing "filedata" for uploaded samples and "url" for
				// URL samples, so the editor shows the sample as it would show a real upload.
				if ("upload".equals(uploadFormTypes[j])){
					pdTable.setAttribute(objectid, pluginid, creatorid,"filedata", uploadFormFilenames[j]);
				} else {
					pdTable.setAttribute(objectid, pluginid, creatorid,"url", uploadFormFilenames[j]);
				}
				pdTable.setAttribute(objectid, pluginid, creatorid,"uploadOption", uploadFormTypes[j]); 							
				List<OperationParameter> parameters = null;
				String op = opName[j];
				String[] paramValue = opParamValue[j];
				SoapOperation operation = null;						
				String inputXML = null;
				// Picks the operation by exact display name and takes its request XML and simple
				// parameters from the parser.
				for(int i=0; i<operations.size(); i++){
					if(op.equals(operations.get(i).getDisplayName())){
						operation = operations.get(i);
						inputXML = parser.getXmlInstance(operation);
						parameters = XSDTypeUtils.getOperationParameters(inputXML);
						break; //done  
					}
				}
				
				for(int i=0; i<parameters.size(); i++){
					OperationParameter param = parameters.get(i);
					param.setValue(paramValue[i]);
					pTable.setParameter(objectid, param.getName(), param.getLocalType(), param.getValue(), creatorid, 
							param.getLocalType(), "Y", 0, null, param.getName());				
				}
						
				//Set the resources for this object.  They are needed for the 
				//service call at runtime
				setJavaResource(operation, WSDL_SELECTED_OPERATION, objectid, false);
				setJavaResource(parameters, WSDL_SELECTED_OPERATION_PARAMETERS,objectid, false);
				setJavaResource(inputXML, WSDL_SOAP_QUERY, objectid, false);
				//Copy all of the information from this object's tables (in shared tables) into
				//the entry / upload table (in tmp tables).  This allows the user to edit the object.
				Util.saveObjectDetailsForSamples(objectid);
			
			} catch (Throwable e) { 
				log.error("Install failure:  (" + title[j] + "): ", e);
			}
		}
	}
	
	/***************** Utility Functions to support this plugin **************/
	public static boolean isAuthenticatedFeed(RequestData rdata) {
		// Reads the "authfeed" checkbox: a missing value means off, and "on" in any case means on.
		boolean bAuthFeed = true;
		String authFeed = rdata.getParameter("authfeed");
		if (authFeed == null)
		{
			return false;
		}
		authFeed = authFeed.toLowerCase();
		if (!"on".equals(authFeed))
		{
			bAuthFeed = false;
		}
		return bAuthFeed;
	}
	
	/**
	 * Maps an authentication method name to a type, ignoring case. For example, "FORM" gives
	 * "form", while null, "" or any other name gives "noop".
	 */
	public static String getAuthType(String method) {
		String authType = "noop";		
		if ((method != null) && (!method.equals(""))) {
			if (method.equalsIgnoreCase("Basic"))
				authType = "basic";
			else if (method.equalsIgnoreCase("Form"))
				authType = "form";
		} 
		return authType; 
 	}
	
	/**
	 * Method to replace characters which are not allowed in Windows file system. These characters include ? * : < > | "
	 * @param filename
	 * @return The normalized filename
	 */
	public static String getNormalizedFileName(String filename) {
		if(filename != null && filename.startsWith("http:") || filename.startsWith(HTTPS_PREFIX)){
			StringTokenizer  tokenizer = new StringTokenizer(filename, "/\\");
			while (tokenizer.hasMoreTokens()) {
				String str = tokenizer.nextToken();
				if (!tokenizer.hasMoreTokens()) {
					filename = str;
				}
			}
		}
		// replaceAll takes a regular expression, which is why "?", "*" and "|" are escaped. Each
		// forbidden character becomes ".".
		return filename.replaceAll("\\?", ".").replaceAll("\\*",".").replaceAll(":", ".").replaceAll("<", ".").replaceAll(">", ".").replaceAll("\"", ".").replaceAll("\\|", ".");
	}
}
