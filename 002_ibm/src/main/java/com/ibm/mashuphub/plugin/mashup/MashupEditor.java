/*
 * Serves the mashup editor's requests for one Entry. The two render methods return view beans that
 * carry the entry and the resources URL. The AJAX handlers load, store, clone, preview or run a
 * mashup through a MashupObject built from the entry, getId() and the request. Each handler builds
 * an XML string, turns any caught failure into error XML via MashupUtils.buildErrorXml, and
 * returns the bytes as AjaxContent, so callers get a reply rather than an exception. Saving runs
 * these steps in order: URL generation, metadata, model storage, publishing, timestamp and
 * temp-data cleanup.
 */
package com.ibm.mashuphub.plugin.mashup;

import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.AjaxContent;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.TagsTable;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;
import com.ibm.mashuphub.plugin.mashup.utils.MashupUtils;
import com.ibm.mashuphub.security.UserManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MashupEditor extends BaseEditorPlugin {
    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
	
	private static final Log log = LogFactory.getLog(MashupEditor.class);

	/**
	 * renderEditor returns a MashupViewBean, while render returns a MashupEditorViewBean; both
	 * receive only the entry and the resource URL taken from the request.
	 */
	@Override
	public ViewBean renderEditor(RequestData rdata, Entry entry) {
	    MashupViewBean viewBean = new MashupViewBean();
		viewBean.setEntry(entry);
	    viewBean.setResourcesPath(MashupUtils.getResourceUrl(rdata));
	    return viewBean;
	}
	
	public ViewBean render(RequestData rdata, Entry entry) {
	    MashupEditorViewBean viewBean = new MashupEditorViewBean();
		viewBean.setEntry(entry);
		viewBean.setResourcesPath(MashupUtils.getResourceUrl(rdata));
	    return viewBean;
	}
	
	/**
	 * Replies with object XML built from the stored input model and the MashupObject's runtime
	 * model. When load() gives null, both models are passed as null, so the reply still describes
	 * the entry without a model.
	 */
	public AjaxContent load(RequestData rdata, Entry entry) {

		String inputModel = "";
        String result = "";
        
        try {
        	IMashable mObj = new MashupObject(entry, getId(), rdata);
        	inputModel = mObj.load();
        	if (inputModel != null)
        		result = MashupUtils.buildObjectXml(rdata, entry, this.getId(), inputModel, mObj.getRuntimeModel());
        	else
        		result = MashupUtils.buildObjectXml(rdata, entry, this.getId(), null, null);
        	
        } catch (MashupException ex) {
        	// MashupException is caught before Throwable because Java rejects a subclass catch
        	// placed after its superclass; both paths log the failure and reply with error XML.
        	log.error(ex);
            result = MashupUtils.buildErrorXml(ex);
        } catch (Throwable t) {
        	log.error(t);
            result = MashupUtils.buildErrorXml(t);
        }
        
        // The conversion sits outside the try, so it runs for a success result and for error XML
        // alike.
        byte[] content = MashupUtils.getBytesFromContent(result);
        return new AjaxContent(content);
	}
	
	/**
	 * Copies title, description and version from the request onto the entry, then writes them and
	 * the tags to ObjectTable and TagsTable under objectId. A null or empty title returns before
	 * the entry or either table is touched, so a save without a title keeps the existing metadata.
	 */
	private void storeEntryMeta(RequestData rdata, Entry entry, String objectId) throws MashupException {
		
		// This login is passed to updateTagsForObject as the user the tags are stored for.
		String login = UserManager.getUserLogin();
	    
	    String title = MashupUtils.getTitleParameter(rdata);
	    String desc = MashupUtils.getDescriptionParameter(rdata);
	    String version = MashupUtils.getVersionParameter(rdata);
	    if ((title == null) || title.equals("")) return;
	    
	    entry.setTitle(title);
	    entry.setDescription(desc);
	    entry.setVersion(version);
	    
	    ObjectTable ot = new ObjectTable();
	    TagsTable ttable = new TagsTable();
	    
	    String tags = MashupUtils.getTagsParameter(rdata);
	    
	    try {
	        // A HubException from either table update is logged and rethrown as MashupException
	        // with code CDHED0103E, which the public handlers turn into error XML.
	        ot.updateObject(objectId, title, desc, version, true);
	        ttable.updateTagsForObject(objectId, login, tags);
	    } catch (HubException ex) {
	    	log.error(ex);
	        throw new MashupException("CDHED0103E", ex);
	    }
	}
	
	/**
	 * A null objectId makes this a no-op. A table failure maps to CDHED0103E, as in
	 * storeEntryMeta.
	 */
	private void updateEntryTimestamp(String objectId) throws MashupException {
	    
		if (objectId == null) return;

		ObjectTable ot = new ObjectTable();
		try {
	        ot.updateTimestamp(objectId);
	    } catch (HubException ex) {
	    	log.error(ex);
	        throw new MashupException("CDHED0103E", ex);
	    }
	}
	
	/**
	 * Saves the model posted in the request. Metadata is keyed by the request's entry id, while
	 * the timestamp update and temp-data cleanup use entry.getObjectId(), which is read only after
	 * publish().
	 */
	public AjaxContent store(RequestData rdata, Entry entry) {
		String inputModel = MashupUtils.getModelParameter(rdata);
        // This may be null. Null, and any value other than exactly "raw", selects mode 1; equals
        // is case-sensitive, so "RAW" also gives 1.
        String storemode = MashupUtils.getStoreModeParameter(rdata);
        String result = "";
        
        // store mode: 0 for "raw", 1 otherwise
        int mode = (storemode != null && storemode.equals("raw")) ? 0 : 1;
        
        try {
        	entry.generateURL(rdata.getBaseUrl(), this.getId());
        	
        	//update object metadata
        	storeEntryMeta(rdata, entry, rdata.getEntryID());
           	
        	IMashable mObj = new MashupObject(entry, getId(), rdata);
            mObj.store(inputModel, mode);

            // publish object
            entry.publish();
            
            String objectId = entry.getObjectId();
            
            // update timestamp
            updateEntryTimestamp(objectId);
            // Temp tables are cleared only when ObjectHelper reports temp data for this id.
            if (ObjectHelper.checkIfObjectHasTmpData(objectId))
            	ObjectHelper.cleanObjectDataInTmpTables(objectId);
            
            // The reply echoes the posted model rather than reading it back from storage.
            result = MashupUtils.buildObjectXml(rdata, entry, this.getId(), inputModel, mObj.getRuntimeModel());
           	
        } catch (MashupException ex) {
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
	 * The passed entry serves only as the clone source. The reply's input model comes from the
	 * clone object, not from the request.
	 */
	public AjaxContent cloneObject(RequestData rdata, Entry entry) {
		
		 String result = "";
	        
	        try {
	        	IMashable mObj = new MashupObject(entry, getId(), rdata);
                // Metadata is stored under the clone's id. The clone's entry gets a URL built from
                // the clone's base URL and is then published. The reply describes the clone's
                // entry and uses the clone's runtime model.
                MashupObject cloneObj = (MashupObject)mObj.cloneObject();
                Entry cloneEntry = cloneObj.getEntry();
                // With an empty title in the request, storeEntryMeta returns early and the clone's
                // metadata stays as cloneObject produced it.
                storeEntryMeta(rdata, cloneEntry, cloneObj.getObjectId());              
                cloneEntry.generateURL(cloneObj.getBaseUrl(), this.getId());
                cloneEntry.publish();
	            result = MashupUtils.buildObjectXml(rdata, cloneEntry, getId(), cloneObj.getInputModel(), cloneObj.getRuntimeModel());
	        } catch (MashupException ex) {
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
	 * Passes the posted UI model and every request parameter to preview(). The reply is the result
	 * string as is, not wrapped in object XML.
	 */
	public AjaxContent preview(RequestData rdata, Entry entry) {
		String uiXml = MashupUtils.getModelParameter(rdata);
		IMashable mObj = new MashupObject(entry, getId(), rdata);
		MashupResult mResultObj = null;
        String result = "";
		try {
			mResultObj = mObj.preview(uiXml, rdata.getAllParameters());
			result = mResultObj.getResult();
		} catch (MashupException ex) {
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
	 * Same flow as preview; only the MashupObject call differs, here exec(uiXml, params).
	 */
	public AjaxContent execute(RequestData rdata, Entry entry) {
		String uiXml = MashupUtils.getModelParameter(rdata);
		IMashable mObj = new MashupObject(entry, getId(), rdata);
		MashupResult mResultObj = null;
        String result = "";
		try {
			mResultObj = mObj.exec(uiXml, rdata.getAllParameters());
			result = mResultObj.getResult();
		} catch (MashupException ex) {
			log.error(ex);
			result = MashupUtils.buildErrorXml(ex);
		} catch (Throwable t) {
			log.error(t);
			result = MashupUtils.buildErrorXml(t);
		}	
		
		byte[] content = MashupUtils.getBytesFromContent(result);
		return new AjaxContent(content);		
	}
	
	public AjaxContent getObjectList(RequestData rdata, Entry entry) {
		
		// always answers with an empty object list
		String result = "<OBJECTS/>";
		
		byte[] content = MashupUtils.getBytesFromContent(result);
		return new AjaxContent(content);
	}
	
	/**
	 * close answers with the same empty list as getObjectList and does no other work.
	 */
	public AjaxContent close(RequestData rdata, Entry entry) {
		
		// always answers with an empty object list
		String result = "<OBJECTS/>";
		
		byte[] content = MashupUtils.getBytesFromContent(result);
		return new AjaxContent(content);
	}
	
	/**
	 * Failures are logged and swallowed, so the caller gets no signal of whether installation
	 * succeeded; uninstall below behaves the same way.
	 */
	@Override
	public void install() {
		MashupInstaller installer = new MashupInstaller(this.getId());
		try {
			installer.install();
		} catch (MashupException ex) {
			log.error(ex);
		} catch (Throwable t) {
			log.error(t);
		} 
	}
	
	@Override
	public void uninstall() {
		MashupInstaller installer = new MashupInstaller(this.getId());
		try {
			installer.uninstall();
		} catch (MashupException ex) {
			log.error(ex);
		} catch (Throwable t) {
			log.error(t);
		}		
	}
}
