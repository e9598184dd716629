/*
 * Serves the feed of a registered REST entry and the form for its invocation parameters. Both
 * methods rebuild the chosen service from the description bytes and selection index that the
 * editor plugin stored on the entry. generateFeed either returns the built description itself, for
 * a GET whose URI ends in "/description", or invokes the service over an HTTP client with the
 * request's parameter values and wraps status, headers, body and content type in a FeedContent.
 * Failures are logged and thrown again as GeneratorRuntimeException with a localized coded
 * message.
 */
package com.ibm.mashuphub.plugin.rest;

import com.ibm.mashuphub.core.extension.GeneratorRuntimeException;
import com.ibm.mashuphub.core.internal.extension.HubRequestContext;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;
import com.ibm.mashuphub.plugin.rest.service.RestException;
import com.ibm.mashuphub.plugin.rest.service.RestServiceBuilder;
import com.ibm.mashuphub.plugin.rest.service.RestServiceDescription;
import com.ibm.mashuphub.plugin.rest.service.RestServiceInstance;
import com.ibm.mashuphub.plugin.rest.service.RestServiceResult;
import com.ibm.mashuphub.plugin.rest.service.ServiceDescriptionFactory;
import com.ibm.mashuphub.ui.FrameViewBean;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestGeneratorPlugin extends BaseGeneratorPlugin {
    static String copyright() {
	return "\n" 
    + "\n" 
    + "Licensed Materials - Property of Acme\n" 
    + "Package: com.ibm.mashuphub\n" 
    + "(C) Copyright Acme Corp. 2007,2008. All Rights Reserved.\n" 
    + "US Government Users Restricted Rights - Use, duplication or\n" 
    + "disclosure restricted by GSA ADP Schedule Contract with Acme Corp.\n"
    + "\n";
    }

	// ----------------------------------------------------------------------
	// --- Class Variables
	// ----------------------------------------------------------------------
    private static Log log = LogFactory.getLog(RestGeneratorPlugin.class);

    /**
     * Same message bundle as the editor plugin, so both share the error codes and texts.
     */
    private static final String BUNDLE =
    	"com.ibm.mashuphub.plugin.rest.nls.rest";

	  /**
	   * Generates the actual feed based on the users parameter input.
	   * <hr>
	   *
	   * @param rdata the incomming request data.
	   *
	   * @return a FeedContent with the result if the service accessible.
	   */
	  @Override
	  public FeedContent generateFeed(RequestData rdata, Entry entry) {
		  new HubRequestContext(rdata, entry);
	      ResourceBundle i18n = ResourceBundle.getBundle(BUNDLE,
		        rdata.getLocale());
	      List<RestServiceDescription> serviceDescriptionList;
	      try {
			// The index comes from the editor plugin's register or select step, and it only names
			// the same service if the stored bytes parse into the same order.
			int selection = Util.getIntData("service_description_select", entry);
			serviceDescriptionList = 
	              (List<RestServiceDescription>)
	              	ServiceDescriptionFactory.instance.getServiceDescription(
		        			Util.getBinaryData("service_description", entry));
			RestServiceDescription description =
				serviceDescriptionList.get(selection);
		    // The method check ignores case, so "get" also matches, and only the URI suffix is
		    // tested, so any path ending in /description returns the description instead of
		    // calling the service.
		    if ("GET".equalsIgnoreCase(rdata.getHTTPMethod()) &&
		    		rdata.getRequestURI().endsWith("/description")) {
		    	RestServiceBuilder serviceBuilder = new RestServiceBuilder(true);
		    	return new FeedContent(serviceBuilder.build(description));
		    }
	      	  // The HTTP client is built for this plugin id and entry, and the parameter values
	      	  // are read from the request following the description's parameter list.
	      	  RestServiceInstance instance = new RestServiceInstance(
	      			  description, Util.getHttpClient(rdata, getId(), entry));
	      	  RestServiceResult result = 
				instance.invoke(Util.getParameterValueList(description
			        .getParameters(), rdata));
	      	  // Status, headers, body and content type of the service response are passed into the
	      	  // feed as they are, together with the entry's lifetime.
	      	  FeedContent fc = new FeedContent(result.getStatusCode(),
	      			result.getStatusMessage(),
	      			result.getResponseHeaders(),
	      			result.getResponseBody(),
	      			result.getResponseContentType(),
	      			entry.getLifeTime());
	      	  return fc;
		    }
		    catch(RestException e) {
		    	// A RestException keeps its own code; every other failure, including encoding and
		    	// I/O errors, is reported as CDHFD1649E.
		    	String message = e.getCode() + ": "
		    		+ i18n.getString(e.getCode());
		    	log.error(message);
		    	throw new GeneratorRuntimeException(message, e);
		    }
	        catch (UnsupportedEncodingException e) {
	        	String message = "CDHFD1649E: "
		    		+ i18n.getString("CDHFD1649E");
	        	log.error(message);
		      	throw new GeneratorRuntimeException(message, e);
	        }
	        catch (IOException e) {
	        	String message = "CDHFD1649E: "
	        		+ i18n.getString("CDHFD1649E");
	        	log.error(message);
	        	throw new GeneratorRuntimeException(message, e);
	        } catch (Throwable e) {
	        	String message = "CDHFD1649E: "
	        		+ i18n.getString("CDHFD1649E");
	        	log.error(message);
	        	throw new GeneratorRuntimeException(message, e);
	        }
	    }
	
	  /**
	   * Renders a view to set the parameters of the service.
	   */
	  @Override
	  public ViewBean renderEditor(RequestData rdata, Entry entry) {
	      ResourceBundle i18n = ResourceBundle.getBundle(BUNDLE,
		        rdata.getLocale());
	      List<RestServiceDescription> serviceDescriptionList;
	      
	      // An entry without parameters gets no view; the editor plugin adds parameters only for
	      // those with a default value.
	      if (entry.getParameters().isEmpty()) {
	    	  return null;
	      }
	      try {
			int selection = Util.getIntData("service_description_select", entry);
			serviceDescriptionList = 
	      			(List<RestServiceDescription>)
	      				ServiceDescriptionFactory.instance.getServiceDescription(
	      						Util.getBinaryData("service_description", entry));
			RestServiceDescription description =
				serviceDescriptionList.get(selection);
	      	  
			RestSetParametersViewBean param = new RestSetParametersViewBean();
	
		    param.setSuffix("rest");
		    // The form's action is the entry's own URL.
		    param.setAction(entry.getUrl());
		    param.setLabel(i18n.getString("editor.common.invoke"));
		    param.setResourcesPath(Util.getResourceUrl(rdata));
		    // Form fields come from every parameter of the chosen description, not only the ones
		    // stored on the entry.
		    param.setParameters(description.getParameters());
		    param.setEntry(entry);
		
		    FrameViewBean frame = new FrameViewBean();
		    frame.addComponent(param);
		    frame.setLabel(entry.getTitle());
		    frame.setTitle(i18n.getString("editor.invoke.title"));
		    frame.setIcon32Path(getIcon32path());
		    frame.setBaseURL(rdata.getBaseUrl());
		    frame.setEntry(entry);
		
		    return frame;
	      }
	    catch(RestException e) {
	    	String message = e.getCode() + ": "
	    	+ i18n.getString(e.getCode());
	    	log.error(message);
	    	throw new GeneratorRuntimeException(message, e);
	    }
	    catch (UnsupportedEncodingException e) {
        	String message = "CDHFD1649E: "
	    		+ i18n.getString("CDHFD1649E");
        	log.error(message);
	      	throw new GeneratorRuntimeException(message, e);
	    }
	    catch (IOException e) {
	    	String message = "CDHFD1649E: "
	    		+ i18n.getString("CDHFD1649E");
	    	log.error(message);
	    	throw new GeneratorRuntimeException(message, e);
	    }
	    catch (Throwable e) {
	    	String message = "CDHFD1649E: "
	    		+ i18n.getString("CDHFD1649E");
	    	log.error(message);
	      	throw new GeneratorRuntimeException(message, e);
	    }
	  }
}
