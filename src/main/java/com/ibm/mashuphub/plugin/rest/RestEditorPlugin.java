/*
 * Drives the steps that register and edit a REST service description for a hub entry, ending with
 * the entry's parameters and credentials set up. renderEditor shows either a form to choose
 * editor, file upload or URL input, or, once a selection index is stored, the description editor.
 * The register form posts to handleRegisterService, which goes through handleSelectService when
 * the description holds several services; the editor posts to handleDescription. The steps share
 * state through the entry: the raw description bytes under "service_description" and the chosen
 * index under "service_description_select", which the generator plugin reads later. Each handler
 * answers with a JSON AJAX bean, and handleException turns failures into coded messages.
 */
package com.ibm.mashuphub.plugin.rest;

import com.ibm.mashuphub.core.extension.EditorRuntimeException;
import com.ibm.mashuphub.core.internal.extension.HubRequestContext;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;
import com.ibm.mashuphub.plugin.rest.service.RestException;
import com.ibm.mashuphub.plugin.rest.service.RestParameter;
import com.ibm.mashuphub.plugin.rest.service.RestServiceDescription;
import com.ibm.mashuphub.plugin.rest.service.ServiceDescriptionFactory;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor Plugin for registering and editing generic 'REST service'
 * descriptions.
 *
 */

public class RestEditorPlugin extends BaseEditorPlugin {

    static String copyright(){
    return "\n" +
    "\n" +
    "Licensed Materials - Property of Acme\n" +
    "Package: com.ibm.mashuphub\n" +
    "(C) Copyright Acme Corp. 2007,2008. All Rights Reserved.\n" +
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with Acme Corp.\n" +
    "\n";
}

	// ----------------------------------------------------------------------
	// --- Class Variables
	// ----------------------------------------------------------------------
    private static Log log = LogFactory.getLog(RestEditorPlugin.class);
    
    /**
     * Help page shown on the register and select-service frames.
     */
    private static final String REGISTER_HELPPATH =
    	"doc/userhelp/resthelp/help_rest_register.htm";
    
    /**
     * Help page shown on the description editor frame.
     */
    private static final String EDITOR_HELPPATH =
    	"doc/userhelp/resthelp/help_rest_editor.htm";
    
    /**
     * Base name of the message bundle that every method loads for the request locale; all visible
     * texts and error-code messages are looked up in it.
     */
    private static final String BUNDLE =
    	"com.ibm.mashuphub.plugin.rest.nls.rest";

    // ----------------------------------------------------------------------
    // --- methods
    // ----------------------------------------------------------------------

    /**
     * Renders the register or edit view. When the entry holds the data
     * <code>service_description_select</code>, the editor for the selected
     * service description is rendered, otherwise the register view.
     * <hr>
     *
     * @param rdata the data of the current request.
     *
     * @return the register or edit view.
     */
    @Override
    public Object renderEditor(RequestData rdata, Entry entry) {
        // Loaded per request so the texts follow the caller's locale.
        ResourceBundle i18n = ResourceBundle.getBundle(BUNDLE,
        		rdata.getLocale());
        
        String pluginId = getId();

        // Edit the previously selected service description
        if (Util.findData("service_description_select", entry)) {
            // Entered once a service index has been stored by the register or select step. The
            // bean here only collects the error text and code: on success it is dropped, because
            // renderDescriptionEditorForm is called with editMode true and returns the bare frame.
            JSONAJAXResponseViewBean ajaxViewBean =
                new JSONAJAXResponseViewBean();
            ajaxViewBean.setMethod("done");
            ajaxViewBean.setCode(String.valueOf(-3));
            ajaxViewBean.setAction("message");

            if ("iframe".equals(rdata.getParameter("transport"))) {
                ajaxViewBean.setTransport("iframe");
            }
            
            try {
		        // The stored description bytes are parsed again on each render, and selection is
		        // the index stored earlier, so the list must parse into the same order as when
		        // that index was stored.
		        List<RestServiceDescription> serviceDescriptionList =
		        	(List<RestServiceDescription>)
		        		ServiceDescriptionFactory.instance
		        			.getServiceDescription(Util.getBinaryData(
		        					"service_description", entry));
		        int selection = Util.getIntData("service_description_select",
		        		entry); 
	        
				return renderDescriptionEditorForm(rdata, entry,
						serviceDescriptionList.get(selection), null, true);
			} catch (IOException e) {
				// handleException always sets the code to "15", so parseInt yields 15 and the
				// runtime exception carries the localized text, e.g. "CDHFD1639E: ..." for any
				// throwable that is not a RestException.
				handleException(e, ajaxViewBean, i18n);
				throw new EditorRuntimeException(Integer.parseInt(
						ajaxViewBean.getCode()), ajaxViewBean.getText(), e);
			} catch (RestException e) {
				handleException(e, ajaxViewBean, i18n);
				throw new EditorRuntimeException(Integer.parseInt(
						ajaxViewBean.getCode()), ajaxViewBean.getText(), e);
			} catch (Throwable e) {
				handleException(e, ajaxViewBean, i18n);
				throw new EditorRuntimeException(Integer.parseInt(
						ajaxViewBean.getCode()), ajaxViewBean.getText(), e);
			}
		}

        // No service chosen yet: build the register form that offers editor, file upload or URL
        // input, each with its own tip.
        RestUploadFormViewBean upload = new RestUploadFormViewBean();
        upload.setSuffix("rest");
        upload.setTip("editor", i18n.getString("editor.register.input.byeditor.tip"));
        upload.setTip("upload", i18n.getString("editor.register.input.byfile.tip"));
        upload.setTip("url", i18n.getString("editor.register.input.byurl.tip"));
        upload.setEntry(entry);

        FormViewBean form = new FormViewBean();
        form.setPluginId(pluginId);
        form.setSuffix("rest");
        form.addComponent(upload);
        form.setLabel(i18n.getString("editor.common.submit"));
        // The client script calls the server method by its name, so renaming handleRegisterService
        // breaks this form. For suffix "rest" it yields
        // "<me>.invokeServer('handleRegisterService',<clientId>_rest,'iframe');", and the 'iframe'
        // argument matches the transport check in handleRegisterService.
        form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId()) +
 	       ".invokeServer('handleRegisterService'," +
 	       PluginHelper.getClientId(pluginId, entry.getObjectId()) + "_" +
 	       form.getSuffix() + ",'iframe');");
        form.setBaseURL(rdata.getBaseUrl());
        form.setEntry(entry);
        
        FrameViewBean frame = new FrameViewBean();
        frame.addComponent(form);
        frame.setLabel(entry.getTitle());
        frame.setTitle(i18n.getString("editor.register.title"));
        frame.setBaseURL(rdata.getBaseUrl());
        frame.setEntry(entry);
        frame.setHelpPath(REGISTER_HELPPATH);
        
        return frame;
    }

    /**
     * Handle the register request.
     * <hr>
     *
     * @param rdata the data of the current request.
     *
     * @return the ajax response view bean.
     */
    public ViewBean handleRegisterService(RequestData rdata, Entry entry) {
    	ResourceBundle i18n = ResourceBundle.getBundle(BUNDLE,
    		rdata.getLocale());
	    // Starts as a "done" message with code -3; handleException later replaces the text and
	    // sets code 15, while handleSuccess replaces only the text.
	    JSONAJAXResponseViewBean ajaxViewBean =
	        new JSONAJAXResponseViewBean();
	    ajaxViewBean.setMethod("done");
	    ajaxViewBean.setCode(String.valueOf(-3));
	    ajaxViewBean.setAction("message");
	
	    // The transport is set only for iframe posts; otherwise it stays at the bean's default,
	    // and that value is what the later views receive through getTransport.
	    if ("iframe".equals(rdata.getParameter("transport"))) {
	        ajaxViewBean.setTransport("iframe");
	    }
	    
	    try  {
	    	// Registering starts from scratch: parameters are cleared, the URL is regenerated and
	    	// the previously stored description resource is removed before the new input is read.
	    	entry.deleteAllParameters();
	    	entry.generateURL(getId());
		    HashMap<String, Resource> resources = entry.getAllResources();
		    Resource res = resources.get("service_description");
		    if (res != null) res.deleteResource();
		    // Cleared so the deleted stored resource cannot be taken for an upload below.
		    res = null;
		    
		    String option = rdata.getParameter("uploadOption");
		    // The editor option stores index 0 and opens an empty editor; with a null description,
		    // renderDescriptionEditorForm uses the sampleurl parameter instead. A request without
		    // uploadOption fails on this call and ends in the generic CDHFD1639E message.
		    if (option.equals("editor")) {
		    	Util.setIntData(0, "service_description_select", entry);	
		    	return renderDescriptionEditorForm(rdata, entry,
		    			null, ajaxViewBean.getTransport(), false);
		    }
		    // Takes the first non-null uploaded resource; any later ones are ignored.
		    for (String key : rdata.getAllResources().keySet()) {
	
		    	// TODO what about multi resource uploades, will be lost!
			    res = (Resource) rdata.getAllResources().get(key);
			    if (res != null) break;
		    }
		    if (res == null && option.equals("upload")) {
		    	throw new RestException("CDHFD1632E");
		    }
		    
		    // Content stays null for an option other than upload or url, or when loading yields
		    // nothing, and then CDHFD1633E is raised.
		    byte[] content = null;
		    if (option.equals("upload")) {
	        	content = res.loadResource();
		    } else if (option.equals("url"))  {
		    	content = Util.loadUrlResource(rdata.getParameter("url"));
		    }
	        if (content == null) {
	        	throw new RestException("CDHFD1633E");
	        }
	        // The bytes are stored before parsing, so input that fails to parse still replaces the
	        // entry's stored description.
	        Util.setBinaryData(content, "service_description", entry);
	
	        List<RestServiceDescription> serviceDescriptionList =
	            (List<RestServiceDescription>)
	            	ServiceDescriptionFactory.instance.getServiceDescription(content);
	
	        if (serviceDescriptionList == null) {
	            throw new RestException("CDHFD1634E");
	        }
	        // With several services the user must pick one, and handleSelectService then stores
	        // its index; with exactly one, index 0 is stored and the editor opens at once.
	        if (serviceDescriptionList.size() > 1) {
	            return renderSelectServiceForm(rdata, entry, serviceDescriptionList,
	                	ajaxViewBean.getTransport());
	        }
	        Util.setIntData(0, "service_description_select", entry);
	        return renderDescriptionEditorForm(rdata, entry,
	        		serviceDescriptionList.get(0), ajaxViewBean.getTransport(), false);
	    } catch (MalformedURLException e) {
	        // Each catch returns the same error bean; only a RestException keeps its own code,
	        // while every other failure shows CDHFD1639E.
	        return handleException(e, ajaxViewBean, i18n);
	    } catch (IOException e) {
	        return handleException(e, ajaxViewBean, i18n);
	    } catch (RestException e) {
	        return handleException(e, ajaxViewBean, i18n);
	    } catch (HubException e) {
	        return handleException(e, ajaxViewBean, i18n);
	    } catch (Throwable e) {
	        return handleException(e, ajaxViewBean, i18n);
	    }
	}

    /**
     * Renders the select service view.
     * <hr>
     *
     * @param rdata the request data.
     * @param serviceDescriptionList the service description list.
     *
     * @return the select service view.
     */
    private ViewBean renderSelectServiceForm(RequestData rdata,
    		Entry entry, List<RestServiceDescription> serviceDescriptionList,
    		String transport) {
    	// Lists the parsed services in a form whose submit calls handleSelectService by name, sent
    	// back inside a showEditor AJAX response.
    	ResourceBundle i18n = ResourceBundle.getBundle(BUNDLE,
    			rdata.getLocale());
        String pluginId = getId();
        
        RestSelectServiceViewBean selectService = new RestSelectServiceViewBean();
        selectService.setObjectId(entry.getObjectId());
        selectService.setPluginId(pluginId);
        selectService.setServiceDescriptionList(serviceDescriptionList);
        selectService.setEntry(entry);

        FormViewBean form = new FormViewBean();
        form.setPluginId(pluginId);
        form.setSuffix(selectService.getSuffix());
        form.addComponent(selectService);
        form.setLabel(i18n.getString("editor.common.submit"));
        // Unlike the register form, this submit passes no transport argument.
        form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId()) +
	        ".invokeServer('handleSelectService'," +
	        PluginHelper.getClientId(pluginId, entry.getObjectId()) + "_" +
	        form.getSuffix() + ");");
        form.setBaseURL(rdata.getBaseUrl());
        form.setEntry(entry);
        
        FrameViewBean frame = new FrameViewBean();
        frame.addComponent(form);
        frame.setLabel(entry.getTitle());
        frame.setTitle(i18n.getString("editor.select.title"));
        frame.setBaseURL(rdata.getBaseUrl());
        frame.setIcon32Path(getIcon32path());
        frame.setHelpPath(REGISTER_HELPPATH);
        frame.setEntry(entry);
        
    	// The frame goes back as a "showEditor" response with code -2, not the -3 used for "done"
    	// messages, and keeps the transport that the register request arrived with.
    	JSONAJAXResponseViewBean ajaxViewBean =
    	    new JSONAJAXResponseViewBean();
    	ajaxViewBean.setMethod("showEditor");
    	ajaxViewBean.setCode(String.valueOf(-2));
    	ajaxViewBean.setTransport(transport);
    	ajaxViewBean.setEntry(entry);
    	ajaxViewBean.setPluginId(getId());
    	ajaxViewBean.addComponent(frame);
    	return ajaxViewBean;
    }

    /**
     * Handle select service request.
     *
     * @param rdata the request data.
     */
    public ViewBean handleSelectService(RequestData rdata, Entry entry) {
        ResourceBundle i18n = ResourceBundle.getBundle(BUNDLE,
        	rdata.getLocale());
    	JSONAJAXResponseViewBean ajaxViewBean =
    	    new JSONAJAXResponseViewBean();
    	ajaxViewBean.setMethod("done");
    	ajaxViewBean.setCode(String.valueOf(-3));
    	ajaxViewBean.setAction("message");
    	
        if ("iframe".equals(rdata.getParameter("transport"))) {
            ajaxViewBean.setTransport("iframe");
        }
    	try {
    		List<RestServiceDescription> serviceDescriptionList =
    			(List<RestServiceDescription>)ServiceDescriptionFactory.instance
    				.getServiceDescription(Util.getBinaryData(
    						"service_description", entry));
    		// Compares the posted selected_service with each service title; the first equal title
    		// wins, so with duplicate titles the later services cannot be chosen. The matching
    		// index is stored for renderEditor and the generator.
    		for (int i = 0; i < serviceDescriptionList.size(); i++) {
    			if (serviceDescriptionList.get(i).getTitle().equals(
    					rdata.getParameter("selected_service"))) {
    				Util.setIntData(i, "service_description_select", entry);
    				return renderDescriptionEditorForm(rdata, entry,
    						serviceDescriptionList.get(i),
    						ajaxViewBean.getTransport(), false);
    			}
    	    }
    	    // Reached when no title matches, which includes a request without selected_service.
    	    throw new RestException("CDHFD1635E");
    	} catch (RestException e) {
    	   return handleException(e, ajaxViewBean, i18n);
    	} catch (HubException e) {
    		return handleException(e, ajaxViewBean, i18n);
    	} catch (IOException e) {
    	    return handleException(e, ajaxViewBean, i18n);
    	} catch (Throwable e) {
            return handleException(e, ajaxViewBean, i18n);
        }
    }

    /**
     * Render the rest description editor form to modify the currently used
     * service description.
     * <hr>
     *
     * @param rdata the request data.
     * @param serviceDescription the service description.
     * @param transport the transport of the ajax response.
     * @param editMode return the plain frame instead of an ajax response.
     *
     * @return the view bean.
     */
    private ViewBean renderDescriptionEditorForm(RequestData rdata,
    	Entry entry, RestServiceDescription serviceDescription, String transport, boolean editMode) {
    	ResourceBundle i18n = ResourceBundle.getBundle(BUNDLE,
			rdata.getLocale());
		String pluginId = getId();
		
    	// A null description gives a fresh editor seeded only with the posted sampleurl; otherwise
    	// the editor is filled from the chosen service.
    	RestDescriptionEditorViewBean editor =
	        new RestDescriptionEditorViewBean();
	    editor.setObjectId(entry.getObjectId());
	    editor.setPluginId(pluginId);
	    editor.setEntry(entry);
    	editor.setResourcesPath(Util.getResourceUrl(rdata));
    	if (serviceDescription == null) {
    		editor.setSampleUrl(rdata.getParameter("sampleurl"));
    	} else {
    		editor.setServiceDescription(serviceDescription);
    	}
    	
    	FormViewBean form = new FormViewBean();
        form.setPluginId(pluginId);
        form.setSuffix(editor.getSuffix());
        form.addComponent(editor);
        form.setLabel(i18n.getString("editor.common.submit"));
        // Submitting sends the edited description to handleDescription, called by name.
        form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId()) +
	        ".invokeServer('handleDescription'," +
        	PluginHelper.getClientId(pluginId, entry.getObjectId()) + "_" +
        	form.getSuffix() + ");");
        form.setBaseURL(rdata.getBaseUrl());
        form.setEntry(entry);
        
        FrameViewBean frame = new FrameViewBean();
        frame.addComponent(form);
        frame.setLabel(entry.getTitle());
        frame.setTitle(i18n.getString("editor.tool.title"));
        frame.setBaseURL(rdata.getBaseUrl());
        frame.setIcon32Path(getIcon32path());
        frame.setPluginId(getId());
        frame.setHelpPath(EDITOR_HELPPATH);
        frame.setEntry(entry);
        
        // editMode true returns the bare frame for renderEditor's page; false wraps it in a
        // showEditor AJAX response with code -2 for the AJAX handlers.
        if (editMode) {
        	return frame;
        } else {
	        JSONAJAXResponseViewBean ajaxViewBean =
	        	new JSONAJAXResponseViewBean();
        	ajaxViewBean.setMethod("showEditor");
        	ajaxViewBean.setCode(String.valueOf(-2));
        	ajaxViewBean.setTransport(transport);
        	ajaxViewBean.setEntry(entry);
        	ajaxViewBean.setPluginId(getId());
        	ajaxViewBean.addComponent(frame);
        	return ajaxViewBean;
        }
    }

    /**
     * Handle modification of service description. Asserts that the description
     * is still valid and updates the entry accordingly.
     * <hr>
     *
     * @param rdata the request data.
     *
     * @return the success response of the ajax invocation.
     */
    public ViewBean handleDescription(RequestData rdata, Entry entry) {
        ResourceBundle i18n = ResourceBundle.getBundle(BUNDLE,
        	rdata.getLocale());
    	JSONAJAXResponseViewBean ajaxViewBean =
    	    new JSONAJAXResponseViewBean();
    	ajaxViewBean.setMethod("done");
    	ajaxViewBean.setCode(String.valueOf(-3));
    	ajaxViewBean.setAction("message");
    	
        if ("iframe".equals(rdata.getParameter("transport"))) {
            ajaxViewBean.setTransport("iframe");
        }
        try {
	        // The editor posts the whole description as text in editorxml_output. It is encoded as
	        // UTF-8 and parsed before it is stored, so if parsing throws, the entry keeps its
	        // previous bytes.
	        String description = rdata.getParameter("editorxml_output");
	        byte[] descriptionBytes = description.getBytes("UTF-8");
	        List<RestServiceDescription> serviceDescriptionList =
		        (List<RestServiceDescription>)ServiceDescriptionFactory.instance
		        	.getServiceDescription(descriptionBytes);
	        Util.setBinaryData(descriptionBytes, "service_description", entry);
	        // the description now holds only the edited service
	        Util.setIntData(0, "service_description_select", entry);
	    	
	    	// Only the first parsed service is applied to the entry.
	    	return handleSingleService(rdata, entry,
	    			serviceDescriptionList.get(0), ajaxViewBean);
        } catch (RestException e) {
        	return handleException(e, ajaxViewBean, i18n);
        } catch (HubException e) {
        	return handleException(e, ajaxViewBean, i18n);
        } catch (IOException e) {
            return handleException(e, ajaxViewBean, i18n);
        } catch (Throwable e) {
            return handleException(e, ajaxViewBean, i18n);
        }
    }

    /**
     * Handle ajax request for single service. The success message is
     * rendered as an ajax message into the ajaxViewBean object.
     * <hr>
     *
     * @param rdata the request data.
     * @param serviceDescription the service description.
     * @param ajaxViewBean the ajax response view bean.
     *
     * @return the success message.
     */
    private ViewBean handleSingleService(RequestData rdata, Entry entry,
    		RestServiceDescription serviceDescription,
    		JSONAJAXResponseViewBean ajaxViewBean) {
        ResourceBundle i18n = ResourceBundle.getBundle(BUNDLE,
    		rdata.getLocale());

    	try {
	    	// Rebuilds the entry parameters from the description: only parameters with a default
	    	// value are added, each marked optional when not required and always prompted.
	    	entry.deleteAllParameters();
			for(RestParameter restParameter : serviceDescription.getParameters()) {
	    		if (restParameter.getDefaultValue() != null ) {
	        		Parameter parameter = new Parameter();
	        		parameter.setDefaultValue(restParameter.getDefaultValue());
	        		parameter.setOptional(!restParameter.getRequired());
	        		// TODO: prompt mobile?
	        		parameter.setPrompt("Y");
	        		entry.addParameter(restParameter.getName(), parameter);
	        	}
	    	}
	    	// Credentials are saved only when the description has an authentication block. They go
	    	// into one slot per plugin and entry, e.g. "rest:p:7" for plugin id p and object id 7;
	    	// the slot is created empty on first use and then filled with the user name and
	    	// password.
	    	String username = "";
	    	String password = "";
	    	if(serviceDescription.getAuthentication() != null) {
	    		username = serviceDescription.getAuthentication().getUsername();
	    		password = serviceDescription.getAuthentication().getPassword();
	    		HubRequestContext requestContext = new HubRequestContext(rdata, entry);
	    		ICredentialService provider = (ICredentialService)rdata
	    				.getService(ICredentialService.class);
	    		String slotName = "rest:" + getId() + ":" + entry.getObjectId();
	
	    		if (provider.getCredentialSlotConfig(slotName, requestContext) == null) {
	    			// Slot does not exists, create it:
	    			provider.createCredentialSlot(slotName, "", true, requestContext);
	    		}
	
	    		// using the credential service we store the user and password:
	    		provider.setCredentialSecretUserPassword(slotName, username,
	    				password.toCharArray(), requestContext);
	    	}
	    	// On success the "done" code -3 set by the caller stays, and only the text is
	    	// replaced.
	    	return handleSuccess(i18n.getString("editor.success"),
	    			ajaxViewBean, i18n);
    	}
    	catch (HubException e) {
    		return handleException(e, ajaxViewBean, i18n);
    	}
        catch (Throwable e) {
            return handleException(e, ajaxViewBean, i18n);
        }
    }

    /**
     * Render the ajax message for an exception. 
     * <hr>
     *
     * @param e the exception to render.
     * @param ajaxViewBean the ajax view bean.
     *
     * @return the ViewBean to render.
     */
    private JSONAJAXResponseViewBean handleException(Throwable e, JSONAJAXResponseViewBean ajaxViewBean,
    		ResourceBundle i18n) {
        // A RestException is shown with its own code and the bundle text under that code, e.g.
        // "CDHFD1632E: <text>" for a missing upload; any other throwable maps to CDHFD1639E. Code
        // 15 replaces -3, and renderEditor parses it back into its runtime exception.
        String message = e instanceof RestException
        	? ((RestException)e).getCode() + ": " + i18n.getString(((RestException)e).getCode())
        	: "CDHFD1639E" + ": " + i18n.getString("CDHFD1639E");
        ajaxViewBean.setText(message);
        ajaxViewBean.setCode(String.valueOf(15));
        return ajaxViewBean;
    }

    /**
     * Render an ajax success message..
     * <hr>
     *
     * @param message the success message to render.
     * @param ajaxViewBean the ajax view bean.
     *
     * @return the view bean.
     */
    private JSONAJAXResponseViewBean handleSuccess(String message, JSONAJAXResponseViewBean ajaxViewBean,
    		ResourceBundle i18n) {
    	// The success text is logged at info level as well as returned.
    	log.info(message);
    	ajaxViewBean.setText(message);
    	return ajaxViewBean;
    }

}
