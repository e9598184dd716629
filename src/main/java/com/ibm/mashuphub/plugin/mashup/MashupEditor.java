/*
 * Handles editor requests for one mash-up entry by building the editor page view beans and
 * answering Ajax actions such as load, store, clone, preview and execute. Each action creates a
 * fresh MashupObject from the entry, this plugin's id and the request, calls one operation on it
 * and turns the outcome into a result string. A failure inside an action's try block is logged and
 * replaced by error XML, or, for annotator upload, by a message-id string, so the client gets it
 * back as content. Every result string is converted by MashupUtils.getBytesFromContent and wrapped
 * in an AjaxContent. install and uninstall hand off to MashupInstaller and only log its failures.
 */
package com.ibm.mashuphub.plugin.mashup;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.AjaxContent;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;
import com.ibm.mashuphub.plugin.mashup.utils.MashupUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor executor for Mash-ups
 * It retrieves data from request and calls IMashable's methods to implement Load, Store, Preview, Execute, Clone
 */
public class MashupEditor extends BaseEditorPlugin {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	/**
	 * Shared by all instances and used to record each caught failure before it is turned into
	 * response content.
	 */
	private static final Log log = LogFactory.getLog(MashupEditor.class);

	/**
	 * Initializes Editor content
	 * @param entry the Entry object 
	 * @return A ViewBean object to render editor page, by default
	 */
	@Override
	public ViewBean renderEditor(RequestData rdata, Entry entry) {

		// renderEditor and render differ only in the view bean class they fill; both pass the
		// entry, the request's user name and the resource URL.
		MashupViewBean viewBean = new MashupViewBean();
		viewBean.setEntry(entry);
		viewBean.setCurrentUser(rdata.getUsername());
		viewBean.setResourcesPath(MashupUtils.getResourceUrl(rdata));
		return viewBean;
	}

	/**
	 * Initializes Editor content
	 * @param entry the Entry object 
	 * @return A ViewBean object to render editor page, by default
	 */
	public ViewBean render(RequestData rdata, Entry entry) {

		MashupEditorViewBean viewBean = new MashupEditorViewBean();
		viewBean.setEntry(entry);
		viewBean.setCurrentUser(rdata.getUsername());
		viewBean.setResourcesPath(MashupUtils.getResourceUrl(rdata));
		return viewBean;
	}


	/**
	 * load Mash-up action
	 * @return load Mash-up action
	 */
	public AjaxContent load(RequestData rdata, Entry entry) {

		String inputModel = MashupConstants.EMPTY_STRING;
		String result = MashupConstants.EMPTY_STRING;

		try{

			IMashable mObj=new MashupObject(entry,getId(),rdata);
			inputModel=mObj.load();
			// A null model from load still yields object XML, built with null model and null
			// runtime model, rather than error XML.
			if(inputModel != null)
			{
				result=MashupUtils.buildObjectXml(rdata,entry,getId(),inputModel,mObj.getRuntimeModel());
			}
			else
			{
				result=MashupUtils.buildObjectXml(rdata,entry,getId(),null,null);
			}

		} catch (MashupException ex) {
			// This catch selects the buildErrorXml overload for MashupException; the Throwable
			// catch below covers every other failure, runtime errors included.
			log.error(ex);
			result = MashupUtils.buildErrorXml(ex);

		} catch (Throwable t) {
			log.error(t);			
			result = MashupUtils.buildErrorXml(t);
		}

		byte[] content = MashupUtils.getBytesFromContent(result);
		return new AjaxContent(content);

	}
	
    /**
     * Renames the object row only when there is an id and a non-empty title; a HubException is
     * logged and rethrown as a MashupException with message id CDHED0103E.
     */
    private void updateEntryTitle(String objectId, String title) throws MashupException {
		if (objectId == null || title == null || title.equals("")) return; // nothing to do
		
		ObjectTable ot = new ObjectTable();
		try {
			ot.updateTitle(objectId, title);
		} catch (HubException ex) {
			log.error(ex);
			throw new MashupException("CDHED0103E", ex);
		}
    }
    
    /**
     * Does nothing without an id; otherwise fails the same way as updateEntryTitle, with the same
     * message id.
     */
    private void updateEntryTimestamp(String objectId) throws MashupException {
		if (objectId == null) return; // nothing to do
		
		ObjectTable ot = new ObjectTable();
		try {
			ot.updateTimestamp(objectId);
		} catch (HubException ex) {
			log.error(ex);
			throw new MashupException("CDHED0103E", ex);
		}
    }

	/**
	 * store Mash-up action
	 * @return the stored object XML, or an error XML
	 */
	public AjaxContent store(RequestData rdata, Entry entry) {

		String inputModel = MashupUtils.getModelParameter(rdata);
		String storemode = MashupUtils.getStoreModeParameter(rdata);
		String title = MashupUtils.getTitleParameter(rdata);
		// Read once before anything is stored; the revision check further down calls isSaved again
		// after the store.
		boolean isNew = !entry.isSaved();
		
		String result = MashupConstants.EMPTY_STRING;

		// Example: storemode "raw" gives MODE_STORE_RAW (0), while null, "normal" or any other
		// value gives MODE_STORE_NORMAL (1); the comparison is case-sensitive, so "RAW" selects
		// normal mode.
		int mode = (storemode != null && storemode.equals(MashupConstants.MODE_RAW)) ? 
				MashupConstants.MODE_STORE_RAW : MashupConstants.MODE_STORE_NORMAL;
		
		try {
			String objectId = entry.getObjectId();
			// The title is set only for unsaved entries, and a failure there is logged without
			// stopping the store.
			if (isNew) {		
				try {
					updateEntryTitle(objectId, title);
				} catch (MashupException ex) {
					log.error(ex);
				}
			}
			// The URL is generated before the MashupObject is built, so the object is created from
			// an entry that already carries it.
			entry.generateURL(getId());
			IMashable mObj=new MashupObject(entry,getId(),rdata);
			mObj.store(inputModel,mode);
			// Runs only after store succeeds; if it fails, error XML is returned even though the
			// model has already been stored.
			updateEntryTimestamp(objectId);
			
			// If the entry is currently saved then update its revision number.
			try {
				// A revision update failure is logged and the response is still built from the
				// stored model.
				if (entry.isSaved())
					entry.updateRevision();
			}catch (Exception e) 
			{
				log.error("Error updating object revision", e);
			}
			
	
			// The response echoes the submitted model together with the runtime model held by the
			// MashupObject.
			result=MashupUtils.buildObjectXml(rdata,entry,getId(),inputModel,mObj.getRuntimeModel());
		} catch (MashupException ex) {
			log.error(ex);
			result = MashupUtils.buildErrorXml(ex);
		} catch(Throwable t) {
			log.error(t);
			result = MashupUtils.buildErrorXml(t);
		}

		byte[] content = MashupUtils.getBytesFromContent(result);
		return new AjaxContent(content);

	}


	/**
	 * clone Mash-up action
	 * @return clone Mash-up action
	 */
	public AjaxContent cloneObject(RequestData rdata, Entry entry) {

		String result = MashupConstants.EMPTY_STRING;

		try {
			IMashable mObj=new  MashupObject(entry,getId(),rdata);
			// If cloneObject returns another IMashable type, the ClassCastException is caught by
			// the Throwable handler and becomes error XML.
			MashupObject cloneObj=(MashupObject)mObj.cloneObject();
			// The source entry's URL is regenerated with the clone's base URL, while the response
			// describes the clone's entry and input model but the source object's runtime model.
			entry.generateURL(cloneObj.getBaseUrl(),getId());
				result=MashupUtils.buildObjectXml(rdata,cloneObj.getEntry(),getId(),cloneObj.getInputModel(),mObj.getRuntimeModel());	    	
		} catch (MashupException ex) {
			log.error(ex);
			result = MashupUtils.buildErrorXml(ex);
		}
		catch (Throwable t) {
			log.error(t);
			result = MashupUtils.buildErrorXml(t);
		}

		byte[] content = MashupUtils.getBytesFromContent(result);
		return new AjaxContent(content);
	}


	/**
	 * preview Mash-up action
	 * @return preview Mash-up action
	 */
	public AjaxContent preview(RequestData rdata, Entry entry) {

		String uiXml = MashupUtils.getModelParameter(rdata);

		// Created outside the try block, so a failure in the MashupObject constructor reaches the
		// caller instead of becoming error XML; execute does the same.
		IMashable mObj = new MashupObject(entry,getId(),rdata);
		MashupResult mResultObj = null;
		String result = MashupConstants.EMPTY_STRING;


		try{

			// Passes the submitted model and all request parameters; the result string is returned
			// unchanged.
			mResultObj = mObj.preview(uiXml,rdata.getAllParameters());
			result = mResultObj.getResult();


		} catch (MashupException ex) {
			log.error(ex);
			result = MashupUtils.buildErrorXml(ex);
		}
		catch (Throwable t) {
			log.error(t);
			result = MashupUtils.buildErrorXml(t);
		}

		byte[] content = MashupUtils.getBytesFromContent(result);
		return new AjaxContent(content);

	}


	/**
	 * execute Mash-up action
	 * @return execute Mash-up action
	 */
	public AjaxContent execute(RequestData rdata, Entry entry) {

		String uiXml = MashupUtils.getModelParameter(rdata);
		IMashable mObj = new MashupObject(entry,getId(),rdata);
		MashupResult mResultObj = null;
		String result = MashupConstants.EMPTY_STRING;

		try{

			mResultObj = mObj.exec(uiXml,rdata.getAllParameters());
			result = mResultObj.getResult();

		} catch (MashupException ex) {
			log.error(ex);
			result = MashupUtils.buildErrorXml(ex);
		}
		catch (Throwable t) {
			log.error(t);
			result = MashupUtils.buildErrorXml(t);
		}

		byte[] content = MashupUtils.getBytesFromContent(result);

		// Only a result whose MIME type is exactly "application/json" is sent with that type;
		// error responses, where mResultObj stays null, and every other type use AjaxContent's
		// default.
		if(null!= mResultObj && mResultObj.getMimeType().contentEquals("application/json"))
			return new AjaxContent(content, mResultObj.getMimeType());
		else
			return new AjaxContent(content);

	}


	/**
	 * get objectlist Mash-up action
	 * @return an empty objects XML
	 */
	public AjaxContent getObjectList(RequestData rdata, Entry entry) {

		// getObjectList and close both return the fixed empty OBJECTS document, whatever the
		// request or entry.
		byte[] content = MashupUtils.getBytesFromContent(MashupConstants.EMPTY_OBJECTS_XML);
		return new AjaxContent(content);
	}


	/**
	 * close Mash-up action
	 * @return close Mash-up action
	 */
	public AjaxContent close(RequestData rdata, Entry entry) {

		byte[] content = MashupUtils.getBytesFromContent(MashupConstants.EMPTY_OBJECTS_XML);
		return new AjaxContent(content);	
	}


	/**
	 * versioninfo Mash-up action
	 * @return versioninfo Mash-up action
	 */
	public AjaxContent versioninfo(RequestData rdata, Entry entry) {

		byte[] content = MashupUtils.getBytesFromContent(MashupUtils.getVersionInfo());
		return new AjaxContent(content);	

	}
	
	public AjaxContent functionsinfo(RequestData rdata, Entry entry){
		
		String result = MashupConstants.EMPTY_STRING;

		try {

			MashupObject mObj=new  MashupObject(entry,getId(),rdata);
			// Called on the concrete MashupObject type, since this operation is used here without
			// going through IMashable.
			result=mObj.getDamiaFunctionsInfo();
			
		}catch (MashupException ex) {
			log.error(ex);
			result = MashupUtils.buildErrorXml(ex);
		}
		catch (Throwable t) {

			log.error(t);
			result = MashupUtils.buildErrorXml(t);
		}

		byte[] content = MashupUtils.getBytesFromContent(result);
		return new AjaxContent(content);
		
	}
	
	public AjaxContent handleAnnotatorsUpload(RequestData rdata, Entry entry){
		
		String result = MashupConstants.EMPTY_STRING;
		
		try{
			
			// A static call that reads the upload from the request alone, so the entry is not
			// used; on success the response body is empty.
			MashupObject.addAnnotators(rdata);
			
		} catch (Throwable e) {
			// The message is taken from the direct cause if there is one, otherwise from the
			// throwable itself, and a null message becomes the literal text "null".
			Throwable t = e;
			Throwable cause = t.getCause();
			if (cause != null)
				t = cause;
			String errMsg = t.getLocalizedMessage();
			if (errMsg == null) errMsg = "null";
			
	        // get the error from the cause
			MashupException mex = new MashupException("CDHED0701E", errMsg);
			// Unlike the other actions, the failure is reported as plain text in the form message
			// id, colon, localized message, not as error XML.
			result = mex.getMsgId()+":"+mex.getLocalizedMessage();
			log.error(result);
			
		}
		
		byte[] content = MashupUtils.getBytesFromContent(result);
		return new AjaxContent(content);
		
		
	}

	/**
	 * is called when install the object
	 */
	@Override
	public void install() {
		// Failures are only logged, so the caller of install gets no sign that installation
		// failed; uninstall behaves the same.
		MashupInstaller installer = new MashupInstaller(getId());
		try {
			installer.install();
		} catch (MashupException ex) {
			log.error(ex);
		} catch (Throwable t) {
			log.error(t);
		}
	}

	
	/**
	 * is called when uninstall the object
	 */
	@Override
	public void uninstall() {
		MashupInstaller installer = new MashupInstaller(getId());
		try {
			installer.uninstall();
		} catch (MashupException ex) {
			log.error(ex);
		} catch (Throwable t) {
			log.error(t);
		}
	}



}
