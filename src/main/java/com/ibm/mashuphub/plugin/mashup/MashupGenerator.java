package com.ibm.mashuphub.plugin.mashup;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;
import com.ibm.mashuphub.plugin.mashup.utils.MashupUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * feed Generator for Mash-ups
 * calls IMashable's exec method to generate the feed
 */
public class MashupGenerator extends BaseGeneratorPlugin{

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	private static final Log log = LogFactory.getLog(MashupGenerator.class);

	/**
	 * Generate Mash-up Feed
	 * @return Mash-up Feed
	 */
	@Override
	public FeedContent generateFeed(RequestData rdata, Entry entry) {
		// The cast selects the three-argument overload; a null array means the caller doesn't
		// collect failures.
		return generateFeed(rdata, entry, (Throwable[])null);
	}

	/**
	 * Generate Mash-up Feed
	 * @return Mash-up Feed
	 */
	@Override
	public FeedContent generateFeed(RequestData rdata, Entry entry, Throwable[] failed) {

		Map<String, String> params =  rdata.getAllParameters();

		IMashable mObj = new MashupObject(entry,getId(),rdata);
		MashupResult mResultObj = null;
		String result = MashupConstants.EMPTY_STRING;

		try{

			mResultObj = mObj.exec(params);
			result = mResultObj.getResult();

		}  catch (MashupException ex) {
			log.error(ex);
			result = MashupUtils.buildErrorXml(ex);
			// save for use by the framework
			if (failed != null) failed[0] = ex;
		} catch (Throwable t) {
			log.error(t);
			result = MashupUtils.buildErrorXml(t);
			if (failed != null) failed[0] = t;
		}

		byte[] content = MashupUtils.getBytesFromContent(result);
		// Starts empty so the check below is safe when exec failed and no result exists.
		String mimeType=MashupConstants.EMPTY_STRING;
		if(null!= mResultObj) mimeType= mResultObj.getMimeType();



		if(mimeType.contentEquals("application/json"))
			return new FeedContent(content, mimeType, entry.getLifeTime());
		else
			return new FeedContent(content, entry.getLifeTime());
	}

	
	@Override
	public String getCacheKey(Entry entry, Map<String, String> parameters){
		// A lifetime of 0 means no caching, signalled by a null key.
		if(entry.getLifeTime() == 0){
			return null;
		}
		StringBuffer key = new StringBuffer();
		
		// Append Mash up object id
		key.append(entry.getObjectId()).append("_");
		
		// Append Mash up attributes
		key.append("a_");
		Map<String, String> attributes = entry.getAttributes();
		for(String name : attributes.keySet()){
			// Attributes add their name, value length and value hash code, so edited values of equal
			// length give a different key. Example: id 42, attribute flow of length 120 and hash
			// code 987, nothing else: "42_a_flow:flow_length=120:flow_hash=987_ep_rp_r_".
			key.append(name).append(":flow_length=").append(attributes.get(name).length())
				.append(":flow_hash=").append(attributes.get(name).hashCode()).append("_");
		}
		
		// Append Mash up parameters
		key.append("ep_");
		Map<String, Parameter> params = entry.getParameters();
		for(String name : params.keySet()){
			key.append(params.get(name).getId()).append(":").append(params.get(name).getTimestamp()).append("_");
		}
		
		// Append run time parameters
		key.append("rp_");
		// Each section follows its map's iteration order, so the same entries produce the same key
		// only if that order is stable.
		for(String name : parameters.keySet()){
			key.append(name).append(":").append(parameters.get(name)).append("_");
		}
		
		// append resources 
		key.append("r_");
		Map<String, Resource> resources = entry.getResources();
		for(String name : resources.keySet()){
			key.append(resources.get(name).getId()).append(":").append(resources.get(name).getTimestamp()).append("_");
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Default cache key: " + key);
		}
		
		return key.toString();
	}
	
}
