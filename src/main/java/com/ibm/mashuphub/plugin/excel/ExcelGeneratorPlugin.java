/*
 * Produces the feed for a spreadsheet entry on request and caches the generated result as a
 * resource named "__mhub_generated_feed". generateFeed picks the entry's source resource and reads
 * the sheet, headerRow and range attributes saved by the editor. It then decides whether to serve
 * the cache: uploaded files reuse it whenever it exists. URL sources refetch using the cached
 * timestamp and reuse the cache only when nothing newer arrives or the fetch fails. A "max"
 * request parameter both skips the cache and prevents rewriting it. Failures are rethrown as
 * GeneratorRuntimeException with a localized message.
 */
package com.ibm.mashuphub.plugin.excel;

import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.core.extension.GeneratorRuntimeException;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExcelGeneratorPlugin extends BaseGeneratorPlugin {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\n"
				+ "Package: com.ibm.mashuphub\n"
				+ "(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\n"
				+ "US Government Users Restricted Rights - Use, duplication or\n"
				+ "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	private static final Log log = LogFactory
			.getLog(ExcelGeneratorPlugin.class);
	private static final boolean isDebug = log.isDebugEnabled();
	private static final boolean isTrace = log.isTraceEnabled();

	@Override
	public FeedContent generateFeed(RequestData rdata, Entry entry){

		if (isTrace) log.trace("ExcelGeneratorPlugin: Entering generateFeed()");

		Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.excel.nls.excel", rdata.getLocale());
		// Only the presence of the key matters here; its value is used separately through
		// getMaxNumberOfEntriesParam.
		boolean isMaxSpecified = rdata.getParameters().containsKey("max");
		Resource res = null;
		Range range = null;
		AtomGenerator generator = new AtomGenerator();
		try {
			Resource generatedFeed = entry.getResource("__mhub_generated_feed");
			// Resources are compared by identity against the cached feed, so the first other
			// non-null resource is taken as the spreadsheet source.
			for (Resource r : entry.getResources().values().toArray(new Resource[] {})) {
				if (r != null && r != generatedFeed) {
					res = r;
					break;
				}
			}
			if(res == null) {
				log.error("No resource associated with the entry:  "+entry.getObjectId()+"\n");
				String msgId = ExcelMsgCodes.getMessageId(115, "E");
				String msg = i18n.getDisplayableMsg(msgId);
				if (isTrace) log.trace("ExcelGeneratorPlugin: Exiting generateFeed()");
				throw new GeneratorRuntimeException(115, msg);
			}
			
			HashMap<String, String> attributes = entry.getAttributes();

			// An attribute that fails to parse is ignored and leaves -1, unlike the editor, which
			// rejects bad input.
			int sheet = -1;
			String sheetstr = attributes.get("sheet");
			try {
				if (sheetstr != null) sheet = Integer.parseInt(sheetstr);
			} catch (Exception e) {
				//Ignore
			}

			int titlerow = -1;
			String title = attributes.get("headerRow");
			try {
				if (title != null) titlerow = Integer.parseInt(title);
			} catch (Exception e) {
				//Ignore
			}

			//A missing, empty or "-1" range leaves range == null (no range restriction)
			String arange = attributes.get("range");
			if (arange != null && !"".equals(arange) && !"-1".equals(arange)) {
				range = new Range(arange);
			}
			
			Resource prepared = entry.getResource("__mhub_generated_feed");
			String timestamp = null;
			// With no cache the timestamp stays null, so the URL fetch below has nothing to
			// compare against.
			if (prepared != null) timestamp = prepared.getTimestamp();
			
			String upload = attributes.get("uploadOption");
			upload = upload == null ? "" : upload;

			
			byte[] data = null;
			boolean urlNewPrepare = false;
			if (upload.equals("url")) {

				//If the resource comes from a URL, fetch the uploaded document.  If the
				//source document has not been modified, simply return the prepared feed.
				if (isDebug) log.debug("Generate feed from URL source.");

				try {
					if (isDebug) log.debug("Checking external source for updates to data.");
						
					// A null result is treated as the source being unchanged since the timestamp.
					data = PluginHelper.retrieveDataFromUrl(attributes.get("url"), timestamp);
					if (data == null) {
						if (isDebug) log.debug("External source has not been updated, using cached local copy.");
						if (!isMaxSpecified && prepared != null) {
							if (isTrace) log.trace("ExcelGeneratorPlugin: Exiting generateFeed()");
							return new FeedContent(prepared.loadResource(), entry.getLifeTime());
						} else {
							data = res.loadResource();
						}
					} else {
						if (isDebug) log.debug("External source was newer than our local cached copy.  Updating local cache.");
						// Newer data replaces the stored source, so later fallbacks to the local
						// copy use it.
						res.uploadResource(data);
					}
				} catch (Exception e) {
					if (isDebug) log.debug("Failed to connect to external source to check for updated resources.  Feed generation will use the local copy of the data.");
					if (!isMaxSpecified && prepared != null) {
						if (isTrace) log.trace("ExcelGeneratorPlugin: Exiting generateFeed()");
						return new FeedContent(prepared.loadResource(), entry.getLifeTime());
					} else {
						data = res.loadResource();
					}
				}
				// Set on every URL path that reaches generation, so the cache is rewritten with
				// output from the latest data.
				urlNewPrepare = true;
			} else {
				
				//If the resource comes from uploading a file, simply return the prepared feed.
				if (isDebug) log.debug("Generate feed from uploaded resource.");
				if (!isMaxSpecified && prepared != null) {
					if (isTrace) log.trace("ExcelGeneratorPlugin: Exiting generateFeed()");
					return new FeedContent(prepared.loadResource(), entry.getLifeTime());
				} else {
					data = res.loadResource();
				}
			}


			FeedContent ft = generator.generateAtomFromExcelFile(data, range, titlerow, sheet, entry, getMaxNumberOfEntriesParam(rdata));
			data = null;
			// Without max, the cache is written on the first generation or for any URL source. For
			// example, a second request for an uploaded file without max already returned from the
			// cache above.
			if (!isMaxSpecified && (prepared == null || urlNewPrepare)) {
        		if (isDebug) log.debug("Caching prepared feed for reuse.");
        		try {
	            	prepared = new Resource();
	            	prepared.setObjectid(entry.getObjectId());
	            	// The cached feed takes the source resource's mime type.
	            	prepared.setMimetype(res.getMimetype());
	            	prepared.setFilename("__mhub_generated_feed");
	            	prepared.uploadResource(ft.getFeed());
				} catch (HubException e) {
					log.error(e);
				}
        	}
        	if (isMaxSpecified) {
        		// A feed limited by max is given a time to live of -1 and is not cached.
        		ft.setTimeToLive(-1);
        	}
			if (isTrace) log.trace("ExcelGeneratorPlugin: Exiting generateFeed()");
			return ft;
		} catch (GeneratorException e) {
			
			String msgId = "";
			try {
				msgId = ExcelMsgCodes.getMessageId(e.getCode(), "E");
			} catch (Exception ex) {
				msgId = ExcelMsgCodes.getMessageId(199, "E");
			}
			String msg = i18n.getDisplayableMsg(msgId);
			if (isTrace) log.trace("ExcelGeneratorPlugin: Exiting generateFeed()");
			throw new GeneratorRuntimeException(e.getCode(), msg);
		} catch (Throwable e) {

			log.error(e.toString(), e);
			String  msgId = ExcelMsgCodes.getMessageId(199, "E");
			String msg = i18n.getDisplayableMsg(msgId);
			if (isTrace) log.trace("ExcelGeneratorPlugin: Exiting generateFeed()");
			throw new GeneratorRuntimeException(199, msg);
		}
	}
}
