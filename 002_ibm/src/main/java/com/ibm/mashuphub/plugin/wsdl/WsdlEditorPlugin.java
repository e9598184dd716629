/*
 * Guides a user through turning a WSDL document into a feed and makes a test SOAP call with the
 * result. renderEditor shows the upload-or-URL form, and its submit runs handleUpload, which
 * parses the WSDL and stores the operation list and the per-operation parameter map on the entry
 * as Java-serialized resources. It then either picks the only operation itself or shows
 * renderSelectOperationForm, whose submit runs handleSelectOperation; handlers that find
 * parameters show the form whose submit runs handleSetParameters. Every path ends in
 * testServiceCall, which reads back the stored resources and the endpoint and namespace
 * attributes, so each step depends on what earlier steps wrote. install builds the four sample
 * feeds directly in the tables.
 */
package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.controller.PluginController;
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
import com.ibm.mashuphub.ui.UploadFormViewBean;
import com.ibm.mashuphub.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.wsdl.WSDLException;
import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  WSDL Feed Editor Plugin.  This Editor handles the user interaction and 
 *  stores the required data for consuming a SOAP based web service via a WSDL document.  
 *    
 *  The WSDL file is either given as a url or uploaded as a file.
 *    
 *  After parsing the WSDL for operations, the user is asked to select one of the 
 *  operations.  Upon selecting the operation and clicking next, a list of the 
 *  operation's parameters is presented to the user.
 * 
 * 	Once the user saves the operation parameters, a test call is made to the web service
 *  to insure that the call works.   
 */
public class WsdlEditorPlugin extends BaseEditorPlugin {
	static final String copyright()
   	{
   		return "\n\nLicensed Materials - Property of Sample Software Co.\nPackage: com.ibm.mashuphub\n(C) Copyright Sample Software Co. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Sample Software Co.\n\n";
   	}
	
	static final Log log = LogFactory.getLog(WsdlEditorPlugin.class);
	/**
	 * Base name of the message bundle; the request handlers load it with the request locale, while
	 * install uses the JVM default locale because it has no request.
	 */
	static final String bundle = "com.ibm.mashuphub.plugin.wsdl.nls.wsdl";
	// Name of the resource holding the serialized SoapOperation of the selected operation.
	public static String WSDL_SELECTED_OPERATION = "selected_operation";
	// Name of the resource holding the serialized list of OperationParameters for the selected operation 
	public static String WSDL_SELECTED_OPERATION_PARAMETERS = "selected_operation_parameters";
	// This attribute stores the service endpoint url
	public static String SERVICE_ENDPOINT = "endpoint";
	// This attribute stores the targetNamespace of the web service
	public static String SERVICE_TARGETNAMESPACE = "targetNamespace";
	
	// In the wsdl parsing step a list of operations contained in the selected wsdl file is returned.  This
	// list is saved in this resource for future use.   
	private static String WSDL_OPERATIONS = "operations";
	// In the wsdl parsing step, a map of operation parameters is generated.  This map is saved in the 
	// following resource for future use.
	private static String WSDL_OPERATIONS_PARAMETERS = "operations_parameters";
	// define the help page path
	private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_wsdl.htm";
	/**
	 * renderEditor - Create the main interface of editing a WSDL feed.
	 */
	@Override
	public ViewBean renderEditor(RequestData rdata, Entry entry) {
		ResourceBundle i18n = ResourceBundle.getBundle(bundle,rdata.getLocale());
		String pluginId = getId();
		
		WsdlViewBean wsdl = new WsdlViewBean();
		
		// Credentials default to empty strings so the view bean gets non-null values when the feed
		// has no authentication or no stored connection.
		String authName = "";
		String authPwd = "";
		String authFeed = entry.getAttribute("authservice");
		// The stored attribute must be exactly "on" here; isAuthenticatedService lower-cases the
		// request value, but this check is case-sensitive.
		boolean isAuthFeed = (authFeed != null) && authFeed.equals("on") ? true : false; 
		if (isAuthFeed ) {
			// The credentials come from the connection whose id handleUpload saved in the "connid"
			// attribute, not from the entry itself.
			String connId = entry.getAttribute("connid");
			if ( connId != null) {
				Map<String,String>conns= ConnectionHelper.getConnectionById(connId);
				authName = ConnectionHelper.getUsername(conns);
				authPwd = ConnectionHelper.getPassword(conns);
			}
		}
		wsdl.setAuthService(isAuthFeed);
		wsdl.setUsername(authName);
		wsdl.setPassword(authPwd);
		wsdl.setEntry(entry);
		
		UploadFormViewBean upload = new UploadFormViewBean();
		// The upload component and the form take the WSDL view bean's suffix, and the onsubmit
		// script below builds the form's client id from that suffix.
		upload.setSuffix(wsdl.getSuffix());
		upload.setHelp(i18n.getString("form.upload.tip"));
		upload.setEntry(entry);
		
		FormViewBean form = new FormViewBean();
		form.setSuffix(wsdl.getSuffix());
		form.addComponent(upload);
		form.addComponent(wsdl);
		form.setLabel(i18n.getString("form.submit.label"));
		// Builds the client-side call that submits this form to handleUpload, naming the form
		// "<clientId>_<suffix>" and asking for the 'iframe' transport, which handleUpload reads
		// from the "transport" request parameter.
		form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId()) + ".invokeServer('handleUpload',"+
						 PluginHelper.getClientId(pluginId, entry.getObjectId()) + "_" + form.getSuffix()
						 + ",'iframe');"
		);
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
	 * handleUpload - Handle a file upload.
	 */
	public ViewBean handleUpload(RequestData rdata, Entry entry) {
		ResourceBundle i18n = ResourceBundle.getBundle(bundle,rdata.getLocale());

		// The default reply is a "done" message with code -3; each failure path below changes the
		// code to 15, or to 14 for missing credentials.
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("done");
		ajaxViewBean.setCode(String.valueOf(-3));
		ajaxViewBean.setAction("message");
		if ("iframe".equals(rdata.getParameter("transport")))
			ajaxViewBean.setTransport("iframe");
		Resource res = null;
		try {
			// Clears the previous parameters and all four serialized resources so a new upload
			// cannot be mixed with an operation chosen from an earlier WSDL; a HubException here
			// is only logged and the upload goes on.
			entry.deleteAllParameters();
			HashMap<String,Resource> resources = entry.getAllResources();
			res = (Resource) resources.get(WSDL_SELECTED_OPERATION_PARAMETERS);
			if (res != null) res.deleteResource();
			res = (Resource) resources.get(WSDL_SELECTED_OPERATION);
			if (res != null) res.deleteResource();
			res = (Resource) resources.get(WSDL_OPERATIONS_PARAMETERS);
			if (res != null) res.deleteResource();
			res = (Resource) resources.get(WSDL_OPERATIONS);
			if (res != null) res.deleteResource();
		} catch (HubException  ex) {
			log.error(ex);
		}
		
		// iterate over the list of resources and grab the first non-null resource in the list
		res = null;
		// Takes the first non-null uploaded resource the map yields, whatever its key.
		for (String key : rdata.getAllResources().keySet()){
			res = (Resource)rdata.getAllResources().get(key);
			if (res != null) break;
		}
		// With no resource at all, the reply carries the empty-file message and code 15, and no
		// attribute is written.
		if (res == null) {
			log.error("Filepath is empty.");
			ajaxViewBean.setText(i18n.getString("form.upload.error.empty"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;
		}
		
		// save the file name and upload option in attributes for later retrieval
		String filename = null;
		// The "url" attribute holds the typed URL in URL mode and the uploaded file's name
		// otherwise.
		if ( "url".equals(rdata.getParameter("uploadOption"))) 
			filename = rdata.getParameter("url");
		else
			filename = res.getFilename();
		try {
			entry.addAttribute("url", filename, getId());
			log.debug("WSDL file name: " +filename);
			entry.addAttribute("uploadOption", rdata.getParameter("uploadOption"), getId());
		} catch (Exception e) {
			log.error(e);
		}
		
		String wsdlUrl = null;
		// The bytes are loaded in both modes and passed to the parser along with the location.
		byte[] wsdlData = res.loadResource();
		String option = rdata.getParameter("uploadOption");
		if ( option.equals("url")) 
			wsdlUrl = rdata.getParameter("url");
		else {
			wsdlUrl = Util.getTempDir() + File.separator + entry.getObjectId()+"_"+new File(res.getFilename()).getName();
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(wsdlUrl);
				os.write(wsdlData);
				os.flush();
				os.close();
			} catch(Exception e) {	
				log.error(e.toString());
				// On a write failure the stream is closed quietly and the reply is the parse error
				// with code 15, before any parsing starts.
				if (os != null) try { os.close(); } catch (IOException ex) { /* ignore */ }
				ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
				ajaxViewBean.setCode(String.valueOf(15));
				return ajaxViewBean;			
			}
		}
		
		List<SoapOperation> operations = null;
		HashMap<String, List<OperationParameter>> allOperationParameters = null;
		List<OperationParameter> parameters = null;
		
		try {
			WSDLParser parser = new WSDLParser();
			
			// Parse the wsdl; the operations and their parameters are then available from the parser
			parser.parse(wsdlUrl, wsdlData);
			operations = parser.getOperations();
			allOperationParameters = parser.getAllOperationParameters();
			if ( option.equals("upload")) {
				// The temp file is removed right after parsing; the finally block below deletes it
				// again on every exit, including early returns.
				File tmp = new File(wsdlUrl);
				tmp.delete();
			}			
			// Endpoint and namespace are kept as attributes because testServiceCall reads them
			// from the entry, not from the parser.
			entry.addAttribute(SERVICE_ENDPOINT, parser.getServiceEndpoint(), getId());
			entry.addAttribute(SERVICE_TARGETNAMESPACE, parser.getTargetNamespace(), getId());
			// Save the list of operations into a resource for future use.
			setJavaResource(operations, WSDL_OPERATIONS, entry);
			
			// Save all the operations parameters into a resource for future use
			setJavaResource(allOperationParameters, WSDL_OPERATIONS_PARAMETERS, entry);		
			String authName = "";
			String authPwd = "";
			// Here authentication is taken from the request; saving it as "on" or "off" lets
			// renderEditor and testServiceCall read it back later from the entry.
			boolean isAuthFeed = isAuthenticatedService(rdata);
			if (isAuthFeed ) {
				authName = rdata.getParameter("authname");
				authPwd = rdata.getParameter("authpassword");
			}
			String pluginId = getId();
			entry.addAttribute("authservice", (isAuthFeed) ? "on" : "off", pluginId);
			String message = i18n.getString("wsdl.service.call.success");
			int code = -3;
			// A missing user name or password ends the request with code 14 before any connection
			// is made or any operation chosen, but the parsed operations stay stored.
			if (isAuthFeed && ((authName==null) ||
							   (("").equals(authName))) ) {
				log.debug("Username is empty");
				message = i18n.getString("form.submit.error.usernameempty");
				code = 14;
			} else if (isAuthFeed && ((authPwd == null) ||
									  (("").equals(authPwd)))) {
				log.debug("Password is empty");
				message = i18n.getString("form.submit.error.passwordempty");
				code = 14;
			} else  {
				if (isAuthFeed) {
						String userId = entry.getCreatorId();
						Map<String,String> params = new HashMap<String,String>();
						// The connection is named "service:<pluginId>:<objectId>" and carries the
						// user name and password with empty data.
						params.put("cname", "service:" + pluginId + ":" +entry.getObjectId());
						params.put("username", authName);
						params.put("password", authPwd);
						params.put("data","");
						// Any earlier connection for this object is released first, so a repeated
						// upload replaces the connection rather than adding another.
						ConnectionHelper.releaseConnectionForObject(entry.getObjectId());
						String connId = ConnectionHelper.createConnection (params, userId,entry.getObjectId());
						// If creating the connection fails, only an error is logged and no new
						// "connid" is saved.
						if (connId != null)
							entry.addAttribute("connid", connId, pluginId);
						else
							log.error("Unable to create a connection id");
				}
				
				// With exactly one operation the selection step is skipped: it is stored as the
				// selected operation exactly as handleSelectOperation would store it.
				if (operations.size() == 1) {
					// In the case that there is only one operation to chose from, the system will
					// immediately proceed to setting the parameters. 
					SoapOperation operation = operations.get(0);				
					setJavaResource(operation, WSDL_SELECTED_OPERATION, entry);
					parameters = allOperationParameters.get(operation.getName());
					setJavaResource(parameters, WSDL_SELECTED_OPERATION_PARAMETERS, entry);
					// A null parameter list means the parser produced no parameters for that
					// operation name; it is reported as a WSDLException with fault code
					// "OTHER_ERROR", which the catch below maps to the complex-type message.
					if(parameters == null)
						throw new WSDLException("OTHER_ERROR", "Does not support complex type xsd definition");
					if ( parameters.size() > 0 ) {
						// The parameter form is returned with the "iframe" transport, matching how
						// this upload request was submitted.
						return renderSetOperationParametersForm(rdata, entry, parameters, "iframe");
					} else {
						try {
							// With no parameters the service is called at once; generateURL runs
							// only when the call raised no exception.
							testServiceCall(entry);
							entry.generateURL(rdata.getBaseUrl(),getId());
						} catch (javax.xml.rpc.ServiceException e) {
							log.error("Failed to call webservice.", e);
							message = i18n.getString("wsdl.service.call.error") + "<br>" + e.getMessage();
							code = 15;						
						} catch (java.rmi.RemoteException e) {
							log.error("Failed to call webservice.", e);
							message = i18n.getString("wsdl.service.call.error") + "<br>" + e.getMessage();
							code = 15;					
						} catch (javax.xml.soap.SOAPException e) {
							log.error("Failed to call webservice.", e);
							message = i18n.getString("wsdl.service.call.error") + "<br>" + e.getMessage();
							code = 15;					
							
						}
						ajaxViewBean.setText(message);
						ajaxViewBean.setCode(String.valueOf(code));
						return ajaxViewBean;
					}
				} else {
					// Otherwise prompt the user to select an operation.
					return renderSelectOperationForm(rdata, entry, operations);
				}
			} 

			// Reached only by the missing-username or missing-password branches, since every other
			// branch returns inside the try.
			ajaxViewBean.setText(message);
			ajaxViewBean.setCode(String.valueOf(code));
		} catch (UnknownHostException e) {
			log.error("Unknown host.", e);
			ajaxViewBean.setText(i18n.getString("wsdl.url.connection.error"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;
		} catch (WSDLException e) {
			log.error("Invalid WSDL.", e);
			// The "OTHER_ERROR" fault code separates the unsupported complex-type case from other
			// parse failures; both replies use code 15.
			if (e.getFaultCode() == "OTHER_ERROR") {
				ajaxViewBean.setText(i18n.getString("wsdl.complex.type.error"));
				ajaxViewBean.setCode(String.valueOf(15));
			} else {
				ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
				ajaxViewBean.setCode(String.valueOf(15));
			}
			return ajaxViewBean;
		} catch (HubException e) {
			log.error("HubException: ", e);
			ajaxViewBean.setText(i18n.getString("form.submit.error.unknown"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;
		} finally {
			// Runs on every exit from the try, so the upload temp file is removed even when
			// parsing or the call fails.
			if ( option.equals("upload")) {
				new File(wsdlUrl).delete();
			}
		}

		return ajaxViewBean;
	}
	/**
	 * 
	 * renderSelectOperationForm - Generate the form for selecting which operation to call
	 * 
	 * @param rdata
	 * @param entry
	 * @param operations
	 * @return ViewBean
	 */
	protected ViewBean renderSelectOperationForm(RequestData rdata, Entry entry, List<SoapOperation> operations) {
		ResourceBundle i18n = ResourceBundle.getBundle(bundle,rdata.getLocale());
		String pluginId = getId();
		
		SelectOperationViewBean selectOperation = new SelectOperationViewBean();
		// The list shown is the one handleUpload just parsed; the user's choice comes back as the
		// "selected_operation" request parameter.
		selectOperation.setOperations(operations);
		selectOperation.setEntry(entry);
		
		FormViewBean form = new FormViewBean();
		form.setSuffix(selectOperation.getSuffix());
		form.addComponent(selectOperation);
		form.setLabel(i18n.getString("form.submit.label"));
		// Submits to handleSelectOperation; unlike the upload form, no 'iframe' argument is
		// passed.
		form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId()) + ".invokeServer('handleSelectOperation'," +
						 PluginHelper.getClientId(pluginId, entry.getObjectId()) + "_" + form.getSuffix()
						 + ");");
		form.setBaseURL(rdata.getBaseUrl());
		form.setEntry(entry);
		
		FrameViewBean frame = new FrameViewBean();
		frame.addComponent(form);
		frame.setLabel(entry.getTitle());
		frame.setTitle(i18n.getString("form.select.operation.title"));
		frame.setBaseURL(rdata.getBaseUrl());
		frame.setIcon32Path(getIcon32path());
		frame.setEntry(entry);

		// The frame is sent inside a "showEditor" reply with code -2 and the "iframe" transport,
		// because it answers handleUpload's iframe submission rather than being rendered directly.
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("showEditor");
		ajaxViewBean.setCode(String.valueOf(-2));
		ajaxViewBean.setTransport("iframe");
		ajaxViewBean.setEntry(entry);
		ajaxViewBean.setPluginId(pluginId);
		ajaxViewBean.addComponent(frame);
		
		return ajaxViewBean;
	}
	/**
	 * handleSelectOperation - This method is responsible for handling the operation selected 
	 * by the user and showing its parameters, or making a test call if it has none.
	 * 
	 * @param rdata
	 * @param entry
	 * @return ViewBean
	 */
	public ViewBean handleSelectOperation(RequestData rdata, Entry entry) {
		ResourceBundle i18n = ResourceBundle.getBundle(bundle,rdata.getLocale());
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("done");
		ajaxViewBean.setCode(String.valueOf(-3));
		ajaxViewBean.setAction("message");
		if ("iframe".equals(rdata.getParameter("transport")))
			ajaxViewBean.setTransport("iframe");

		try {
			// Only the selected operation and its parameters are cleared; the full operation list
			// and parameter map from handleUpload are kept, since they are read just below.
			entry.deleteAllParameters();
			HashMap<String,Resource> resources = entry.getAllResources();
			Resource res = resources.get(WSDL_SELECTED_OPERATION);
			if (res != null) res.deleteResource();
			res = (Resource)resources.get(WSDL_SELECTED_OPERATION_PARAMETERS);
			if (res != null) res.deleteResource();
		} catch (HubException  ex) {
			log.error(ex);
		}
		
		String selected_operation = rdata.getParameter("selected_operation");		
		List<SoapOperation> operations = null;
		SoapOperation operation = null;
		
		HashMap<String, List<OperationParameter>> allOperationParameters = null;
		List<OperationParameter> parameters = null;
		
		try {
			// Both objects are the serialized forms written by handleUpload; getJavaResource
			// returns null for a name that has no resource.
			operations = (List<SoapOperation>) getJavaResource(WSDL_OPERATIONS, entry);
			allOperationParameters = (HashMap<String, List<OperationParameter>>) getJavaResource(WSDL_OPERATIONS_PARAMETERS, entry);
			
			// Linear search by operation name, stopping at the first match.
			for (int i=0; i<operations.size(); i++) {
				operation = operations.get(i);
				if ( selected_operation.equals(operation.getName()) )
					break;
			}
			
			setJavaResource(operation, WSDL_SELECTED_OPERATION, entry);
			// The parameter list is looked up with the request's operation name, the same key the
			// parser used to build the map.
			parameters = allOperationParameters.get(selected_operation);
			setJavaResource(parameters, WSDL_SELECTED_OPERATION_PARAMETERS, entry);
			// As in handleUpload, a null list means the operation has no supported parameter list
			// and is reported as the complex-type error.
			if(parameters == null)
				throw new WSDLException("OTHER_ERROR", "Does not support complex type xsd definition");
			
			if ( parameters.size() > 0 ) {
				// This request came over XHR, so the parameter form is returned with the "xhr"
				// transport.
				return renderSetOperationParametersForm(rdata, entry, parameters, "xhr");
			}
			else {
				String message = i18n.getString("wsdl.service.call.success");
				int code = -3;
				try {
					testServiceCall(entry);		
					// The feed URL is generated only after a test call that raised no exception.
					entry.generateURL(rdata.getBaseUrl(),getId());				
				} catch (javax.xml.rpc.ServiceException e) {
					log.error("Failed to call webservice.", e);
					message = i18n.getString("wsdl.service.call.error") + "<br>" + e.getMessage();
					code = 15;						
				} catch (java.rmi.RemoteException e) {
					log.error("Failed to call webservice.", e);
					message = i18n.getString("wsdl.service.call.error") + "<br>" + e.getMessage();
					code = 15;					
				} catch (javax.xml.soap.SOAPException e) {
					log.error("Failed to call webservice.", e);
					message = i18n.getString("wsdl.service.call.error") + "<br>" + e.getMessage();
					code = 15;					
					
				}
				ajaxViewBean.setText(message);
				ajaxViewBean.setCode(String.valueOf(code));
				return ajaxViewBean;			
			}
		} catch (IOException e) {
			// Serialization failures, a missing class and hub errors all produce the same
			// parse-error message with code 15.
			log.error("Unable to serialize/deserialize.", e);
			ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;
		} catch (ClassNotFoundException e) {
			log.error("Unable to serialize/deserialize.", e);
			ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;
		} catch (HubException e) {
			log.error("HubException: ", e);
			ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;
		} catch (WSDLException e) {
			log.error("Invalid WSDL.", e);
			if (e.getFaultCode() == "OTHER_ERROR") {
				ajaxViewBean.setText(i18n.getString("wsdl.complex.type.error"));
				ajaxViewBean.setCode(String.valueOf(15));
			} else {
				ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
				ajaxViewBean.setCode(String.valueOf(15));
			}
			return ajaxViewBean;
		}
		
	}
	/**
	 * 
	 * renderSetOperationParametersForm - This method is responsible for rendering the set of operation parameters
	 * associated for the selected operation. 
	 * 
	 * @param rdata
	 * @param entry
	 * @param parameters
	 * @return ViewBean
	 */
	protected ViewBean renderSetOperationParametersForm(RequestData rdata, Entry entry, List<OperationParameter> parameters, String transport) {
		// transport is decided by the caller ("iframe" from handleUpload, "xhr" from
		// handleSelectOperation) and copied into the reply unchanged.
		ResourceBundle i18n = ResourceBundle.getBundle(bundle,rdata.getLocale());
		String pluginId = getId();
		
		// The view bean renders one input per parameter in the given list.
		SetParametersViewBean setParameters = new SetParametersViewBean();
		setParameters.setEntry(entry);
		setParameters.setParameters(parameters);
		
		FormViewBean form = new FormViewBean();
		form.setSuffix(setParameters.getSuffix());
		form.addComponent(setParameters);
		form.setLabel(i18n.getString("form.submit.label"));
		// Submits to handleSetParameters, which reads each value from a request parameter named
		// after the operation parameter.
		form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId()) + ".invokeServer('handleSetParameters'," +
						 PluginHelper.getClientId(pluginId, entry.getObjectId()) + "_" + form.getSuffix()
						 + ");");
		form.setBaseURL(rdata.getBaseUrl());
		form.setEntry(entry);
		
		FrameViewBean frame = new FrameViewBean();
		frame.addComponent(form);
		frame.setLabel(entry.getTitle());
		frame.setTitle(i18n.getString("form.editor.parameter.title"));
		frame.setBaseURL(rdata.getBaseUrl());
		frame.setIcon32Path(getIcon32path());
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
	 * handleSetParameters - This method is responsible for saving the parameter values 
	 * entered by the user and making a test call to the web service.
	 * 
	 * @param rdata
	 * @param entry
	 * @return ViewBean
	 */
	public ViewBean handleSetParameters(RequestData rdata, Entry entry) {
		ResourceBundle i18n = ResourceBundle.getBundle(bundle,rdata.getLocale());
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("done");
		ajaxViewBean.setCode(String.valueOf(-3));
		ajaxViewBean.setAction("message");
		if ("iframe".equals(rdata.getParameter("transport")))
			ajaxViewBean.setTransport("iframe");
		
		List<OperationParameter> parameters = null;
		
		try {
			// Reads the list stored for the selected operation by handleUpload or
			// handleSelectOperation.
			parameters = (List<OperationParameter>) getJavaResource(WSDL_SELECTED_OPERATION_PARAMETERS, entry);
			for (int i=0; i<parameters.size(); i++) {
				OperationParameter param = parameters.get(i);
				// A parameter with no matching request value keeps the value it already had in the
				// stored list.
				String value = rdata.getParameter(param.getName());
				if ( value != null ) {
					param.setValue(value);
				}	
				// automatically save the value as a parameter on the entry so we can query for it later
				
				Parameter eparam = new Parameter();
				eparam.setName(param.getName());
				eparam.setDefaultValue(param.getValue());
				eparam.setType(param.getLocalType());
				eparam.setHelpText(param.getLocalType());
				eparam.setPrompt("Y");
				try {
					entry.addParameter(param.getName(), eparam);
				} catch (HubException e) {
					log.error(e);
				}
			}
			// The list is written back with the new values, and this must happen before
			// testServiceCall, which reads the parameters from this resource rather than from the
			// local list.
			setJavaResource(parameters, WSDL_SELECTED_OPERATION_PARAMETERS, entry);
		} catch(IOException e) {
			log.error("Unable to serialize/deserialize.", e);
			ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;			
		} catch (ClassNotFoundException e) {
			log.error("Unable to serialize/deserialize.", e);
			ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;		
		} catch (HubException e) {
			log.error("HubException: ", e);
			ajaxViewBean.setText(i18n.getString("wsdl.parse.error"));
			ajaxViewBean.setCode(String.valueOf(15));
			return ajaxViewBean;
		} 
						
		// Unlike the other handlers, a generateURL failure here is only logged, so the success
		// message is still sent.
		String message = i18n.getString("wsdl.service.call.success");
		int code = -3;
		try {
			testServiceCall(entry);		
			try {
				entry.generateURL(rdata.getBaseUrl(),getId());
			} catch (HubException e) {
				 log.error(e);
			}
		} catch (javax.xml.rpc.ServiceException e) {
			log.error("Failed to call webservice.", e);
			message = i18n.getString("wsdl.service.call.error") + "<br>" + e.getMessage();
			code = 15;						
		} catch (java.rmi.RemoteException e) {
			log.error("Failed to call webservice.", e);
			message = i18n.getString("wsdl.service.call.error") + "<br>" + e.getMessage();
			code = 15;					
		} catch (javax.xml.soap.SOAPException e) {
			log.error("Failed to call webservice.", e);
			message = i18n.getString("wsdl.service.call.error") + "<br>" + e.getMessage();
			code = 15;					
			
		}
		ajaxViewBean.setText(message);
		ajaxViewBean.setCode(String.valueOf(code));
		return ajaxViewBean;		
	}

	/**
	 * True only when the "authservice" parameter equals "on" ignoring case, so "ON" and "On"
	 * count; a missing parameter gives false.
	 */
	private static boolean isAuthenticatedService(RequestData rdata) {
		boolean bAuthService = true;
		String authService = rdata.getParameter("authservice");
		if(authService == null)
			return false;
		
		authService = authService.toLowerCase();
		bAuthService = ("on").equals(authService) ? true : false;
		
		return bAuthService;
	}
	

	
	/**
	 * Rebuilds the call entirely from stored state: endpoint and namespace attributes, the
	 * serialized operation and parameters, and credentials from the connection named in "connid".
	 */
	private void testServiceCall(Entry entry) throws ServiceException, 
													 RemoteException, 
													 SOAPException {


		String endpoint = entry.getAttribute(SERVICE_ENDPOINT);
		String targetNamespace = entry.getAttribute(SERVICE_TARGETNAMESPACE);
		SoapOperation operation = null;
		List<OperationParameter> parameters = null;
		try {
			operation = (SoapOperation) getJavaResource(WSDL_SELECTED_OPERATION, entry);
			parameters = (List<OperationParameter>) getJavaResource(WSDL_SELECTED_OPERATION_PARAMETERS, entry);
		} catch(IOException e) {
			log.error("Unable to serialize/deserialize resources.", e);
			// Deserialization failures are turned into ServiceException, so callers report them as
			// a failed service call with code 15.
			throw new ServiceException("Unable to deserialize resources.", e);
		} catch(java.lang.ClassNotFoundException e) {
			log.error("Unable to serialize/deserialize resources.", e);
			throw new ServiceException("Unable to deserialize resources.", e);
		}
		// Credentials stay empty unless the stored "authservice" attribute is exactly "on" and a
		// "connid" attribute exists.
		String authName = "";
		String authPwd = "";
		String authFeed = entry.getAttribute("authservice");
		boolean isAuthFeed = (authFeed != null) && authFeed.equals("on") ? true : false; 
		if (isAuthFeed ) {
			String connId = entry.getAttribute("connid");
			if ( connId != null) {
				Map<String,String>conns= ConnectionHelper.getConnectionById(connId);
				authName = ConnectionHelper.getUsername(conns);
				authPwd = ConnectionHelper.getPassword(conns);
			}
		}
		
		// A new client is built for each test call from the stored endpoint and target namespace.
		SoapClient client = new SoapClient(endpoint, targetNamespace);

		client.call(operation, parameters,isAuthFeed,authName,authPwd);

	}

	/**
	 * Serializes obj into a new resource with mime type "application/java", the given name as file
	 * name and the object id as owner; a null obj uploads nothing and returns null, and a
	 * serialization IOException is logged and also gives null.
	 */
	private static Resource setJavaResource(Object obj, String name, String id) throws HubException {
		ObjectOutputStream os = null;
		Resource res = null;
		try {
			if ( obj != null ) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				os = new ObjectOutputStream(bos);
				os.writeObject(obj);
				// Flushing before toByteArray pushes the stream's buffered data into the byte
				// array, without which the stored bytes would be incomplete.
				os.flush();
				res = new Resource();			
				res.setMimetype("application/java");
				res.setObjectid(id);
				res.setFilename(name);
				res.uploadResource(bos.toByteArray());
			}
		} catch (IOException e) {
			log.error("Unable to serialize.", e);
		} finally {
			// The stream is closed on every path; a failure to close is ignored.
			try { if (os != null) os.close(); } catch (IOException e) {/* ignore */}
		}
		return res;
	}

	/**
	 * Links the new resource to the entry under the same name, which is the key getJavaResource
	 * and the cleanup in the handlers use to find it.
	 */
	private static void setJavaResource(Object obj, String name, Entry entry) throws HubException {
		Resource resource = setJavaResource(obj, name, entry.getObjectId());
		entry.addResource(name, resource);
	}	
	/**
	 * Returns null when the entry has no resource of that name; otherwise deserializes the stored
	 * bytes, which callers cast to the type they stored.
	 */
	public static Object getJavaResource(String name, Entry entry) throws ClassNotFoundException, IOException {
		Object result = null;
		Resource res = entry.getResource(name);
		if (res != null) {
			byte[] data = res.loadResource();
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			ObjectInputStream is =  new ObjectInputStream(bis);
			result = is.readObject();
			is.close();
		}
		return result;
	}
	
	@Override
	public void install() {
		// This method installs the sample WSDL feeds
		ResourceBundle i18n = ResourceBundle.getBundle(bundle,Locale.getDefault() );
		// Samples are created as the install user for this plugin, then written straight to the
		// object, plugin data and parameter tables, since there is no Entry or request here.
		String pluginid = this.getId();
		String creatorid = PluginHelper.getUserNameForInstall();		
		ObjectTable objTable = new ObjectTable();
		PlugindataTable pdTable = new PlugindataTable();
		ParametersTable pTable = new ParametersTable();

		// These arrays are parallel and indexed by sample j; there are four samples and two of
		// them share country.wsdl.
		String[] title = {i18n.getString("sample.cgs.title"),
						  i18n.getString("sample.cls.title"),
						  i18n.getString("sample.sqs.title"),
						  i18n.getString("sample.ptls.title")};
		String[] description = {i18n.getString("sample.cgs.desc"),
								i18n.getString("sample.cls.desc"),
								i18n.getString("sample.sqs.desc"),
								i18n.getString("sample.ptls.desc")};
 	    String[] wsdlfile = {"country.wsdl","country.wsdl","stockquote.wsdl","periodictable.wsdl"};
 	    String[] opName = {"GetGMTbyCountry","GetCountries","GetQuote","GetAtomicNumber"};
	       
		String[] tags = {i18n.getString("sample.cgs.tags"),
				  		 i18n.getString("sample.cls.tags"),
				  		 i18n.getString("sample.sqs.tags"),
				  		 i18n.getString("sample.ptls.tags")};	
		   
	    // Values for each sample's operation parameters, by position; the second sample's
	    // operation is given none.
	    String[][] opParamValue = {{"Belarus"},
	   			  				   {},
	   			  				   {"ibm"},
	   			  			  	   {"Argon"}};
	    // Each sample is built in its own try that catches Throwable, so one failing sample is
	    // logged and the rest are still installed.
	    for (int j=0; j<wsdlfile.length; j++) {
	    	try {
	    		String objectid = PluginHelper.createObject(creatorid, title[j], description[j],
	    													"1.0",  tags[j], pluginid, true);
	    		// The object gets its generation URL and is marked saved right away.
	    		String url = PluginController.createGenerationURL(ConfigFileHelper.getBaseURL(),objectid,pluginid);
				objTable.updateUrl(objectid, url);
				objTable.setSaved(objectid, 1);	 
				
				// Read the sample wsdl file into memory and save it as a resource of the object 
				String filename = wsdlfile[j];
				// Reads the bundled WSDL from the plugin's "sample" folder and stores it as a
				// "text/xml" resource of the new object.
				String file = "/server/plugins/" + getDir() +"/sample/" +filename;
				byte[] content = Util.readBytesFromResource(file);
				
				Resource r = new Resource();
				r.setFilename(filename);
				r.setObjectid(objectid);
				r.setMimetype("text/xml");
				r.uploadResource(content);
				// The temp file is named after the WSDL alone, without the object id used in
				// handleUpload.
				String wsdlUrl = Util.getTempDir() + File.separator + filename;
				FileOutputStream fos = new FileOutputStream(wsdlUrl);
				try {
					fos.write(content);
					fos.flush();
				} finally {
					fos.close();
				}
				
				WSDLParser parser = new WSDLParser();
				List<SoapOperation> operations = null;
				
				// Parse the wsdl; the operations and their parameters are then available from the parser
				parser.parse(wsdlUrl, content);
				operations = parser.getOperations();
				File tmp = new File(wsdlUrl);
				tmp.delete();

				String endpoint = parser.getServiceEndpoint();
				String targetNamespace = parser.getTargetNamespace();
				// Endpoint and namespace go straight to the plugin data table under the same
				// attribute names testServiceCall reads.
				pdTable.setAttribute(objectid, pluginid, creatorid, (SERVICE_ENDPOINT), endpoint);
				pdTable.setAttribute(objectid, pluginid, creatorid, (SERVICE_TARGETNAMESPACE), targetNamespace);			
				String op = opName[j];

				String[] paramValue = opParamValue[j];

				SoapOperation operation = null;
				List<OperationParameter> parameters = null;

				// Finds the sample's named operation and asks the parser for that operation's
				// parameters.
				for (int i=0; i<operations.size(); i++) {
					if ( op.equals(operations.get(i).getName()) ) {
						operation = operations.get(i);
						parameters = parser.getOperationParameters(operation.getName());
						break;
					}
				}
				
				// Values are matched to parameters by index, so the sample's value array must have
				// at least as many entries as the operation has parameters; otherwise the
				// exception ends this sample and is logged by the catch below.
				for (int i=0; i<parameters.size(); i++) {
					OperationParameter param = parameters.get(i);
					param.setValue(paramValue[i]);
				
					// Each parameter is stored with its local type in both the type and the
					// help-text positions and prompt "Y", mirroring what handleSetParameters saves
					// on an entry.
					pTable.setParameter(objectid, 
										param.getName(), 
										param.getLocalType(), 
										param.getValue(), 
										creatorid, 
										param.getLocalType(), 
										"Y", 
										0,
										null,
										param.getName());
					
				}
				// The object-id overload is used because no Entry exists here; the resources carry
				// the object id and the same names testServiceCall later reads.
				setJavaResource(operation, WSDL_SELECTED_OPERATION, objectid);	
				setJavaResource(parameters, WSDL_SELECTED_OPERATION_PARAMETERS, objectid);
	    	} catch(Throwable e) {
	    		log.error("Install failure:  (" + title[j] + "): ", e);
	    	}
	    }		
	}
}
