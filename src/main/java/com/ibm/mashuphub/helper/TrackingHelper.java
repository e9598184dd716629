/*
 * Links hub objects to an external metering service reached through one shared controller engine,
 * ICE. Each object is registered as a service, and the returned service id is stored in the
 * tracked-external table. Hits, exports, statistics and prune requests are sent as slash-separated
 * paths built from that id plus the vendor name and key in the tracking config. Numeric values
 * read from the XML or text replies decide success. Recording and exporting register an object on
 * first use. A daemon timer prunes old data daily using a retention value kept in system data, and
 * the upgrade methods add the action and details elements to services created before them.
 */
package com.ibm.mashuphub.helper;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.fcm.FeedControlException;
import com.ibm.mashuphub.fcm.FeedControlImpl;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.SystemdataTable;
import com.ibm.mashuphub.model.table.TrackingConfigTable;
import com.ibm.mashuphub.model.table.TrackingExternalTable;
import com.ibm.mashuphub.util.Util;
import com.ibm.mmms.data.Migration;
import com.ibm.rita.data.Database;
import com.ibm.rita.framework.InternalControllerEngine;
import com.ibm.rita.framework.models.objects.Response;
import com.ibm.rita.models.standard.Install;
import com.sonoa.management.PolicyStatistics;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Content;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TrackingHelper {

    static final String copyright(){return "\n\nLicensed Materials - Property of Example Vendor\nPackage: com.ibm.mashuphub\n(C) Copyright Example Vendor 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";}
           
    private static final Log log = LogFactory.getLog(TrackingHelper.class);
    /**
     * Read once when the class loads, so a later change of the log level does not turn the debug
     * calls in this class on or off.
     */
    private static boolean isDebug = log.isDebugEnabled();

    /**
     * SYSTEMDATA row holding how long tracked data are kept, in milliseconds; empty when auto
     * clear is off.
     */
    private static final String AUTO_CLEAR = "tracking.autoclear";
    /**
     * One day in milliseconds (86,400,000). Because it is a long, setAutoClear multiplies in long
     * arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Null whenever auto clear is not running. It is read and replaced only under the class lock,
     * through the synchronized start and stop methods and the synchronized block in setAutoClear.
     */
    private static Timer autoClearTimer = null;

    /**
     * The tracking type of the TRACKINGCONFIG table, read on first use and then set by the admin
     * page through setTrackingType.
     */
    private static String trackingType = null;

    /**
     * Register a new external tracking receiver for an object
     * @param objectid id of the configured MashupHub object
     * @throws HubException 
     */
    public static void register(String objectid) throws HubException {
    	
    	// We should do a control here for not numeric values before exposing it to RITA
    	try {
    		// Parsed only to reject ids that are not numbers; the value is thrown away. A bad id
    		// returns quietly instead of throwing, unlike getTrackedData, which logs an error and
    		// returns an empty string.
    		Long.parseLong(objectid);
    	} catch (NumberFormatException e) {
    		log.warn("Tried to track non-numeric objectid: "+objectid);
    		return; // Nothing to see here...
    	}
    	
    	Map<String, String> config = new TrackingConfigTable().getConfig();
    	if (isDebug) log.debug("Register the "+objectid+" object; config - "+config.toString());
    	
    	// Only the external tracking type does any work. For any other type, register returns
    	// without contacting the service or writing a row.
    	if (TrackingConfigTable.EXTERNAL.equals(config.get(TrackingConfigTable.TYPE))) {
    		try {
    			Map<String, String> entry = new ObjectTable().getObjectById(objectid);
    			StringBuffer content = new StringBuffer();
    			content.append("<ServiceRegistration><service><ServiceName>");
    			// The current millisecond prefix makes each registration name distinct, even for
    			// objects with the same title. Cutting keeps 254 characters, not 255. Escaping
    			// runs after the cut, so the escaped text can grow past 254.
    			String title = System.currentTimeMillis() + "_" + entry.get("title");
    			if (title.length() > 255) {
    				title = title.substring(0,254);
    			}
    			content.append(Util.escapeHtmlString(title));
    			content.append("</ServiceName><Description>");
    			String desc = entry.get("description");
    			if (desc.length() > 255) {
    				desc = desc.substring(0,254);
    			}
    			content.append(Util.escapeHtmlString(desc));
    			content.append("</Description><CDR>");
    			// The declared elements match the path segments trackData sends: objectid,
    			// pluginid, ip, username, timestamp, executiontime, unixtimestamp, action and
    			// details. A new tracked field needs an entry in both places.
    			content.append("<CDRElement><Name>objectid</Name><Type>int</Type></CDRElement>");
    			content.append("<CDRElement><Name>pluginid</Name><Type>int</Type></CDRElement>");
    			content.append("<CDRElement><Name>ip</Name><Type>string</Type></CDRElement>");
    			content.append("<CDRElement><Name>username</Name><Type>string</Type></CDRElement>");
    			content.append("<CDRElement><Name>timestamp</Name><Type>string</Type></CDRElement>");
    			content.append("<CDRElement><Name>executiontime</Name><Type>int</Type></CDRElement>");
    			content.append("<CDRElement><Name>unixtimestamp</Name><Type>date</Type></CDRElement>");
    			content.append("<CDRElement><Name>action</Name><Type>string</Type></CDRElement>");
    			content.append("<CDRElement><Name>details</Name><Type>text</Type></CDRElement>");
    			content.append("</CDR></service></ServiceRegistration>");

    			// The registration XML is posted as the offeringxml parameter to the register path
    			// built from the vendor name and key.
    			Document response = makeRegistrationRequest(config, content.toString());
    			NodeList nl = response.getElementsByTagName("service");
    			if (isDebug) log.debug("Number of the service elements " + nl.getLength());
    			if (nl.getLength() < 1) {
    				throw new HubException("No Services Found in MsRita response.");
    			}
    			// Only the first service element is read. The VendorServicePublicKey text becomes
    			// the service id used in every later path. If either child element is missing,
    			// item(0) gives null and the text call throws, which the catch below turns into a
    			// HubException.
    			Element service = (Element)nl.item(0);
    			Element id = (Element)service.getElementsByTagName("VendorServicePublicKey").item(0);
    			Element end = (Element)service.getElementsByTagName("RecordAPIEndpoint").item(0);
    			String serviceid = id.getTextContent();
    			String endpoint = end.getTextContent();
    			// The stored row supplies the serviceid and pluginid that trackData and
    			// getTrackedData later read through getRecordByObjectId.
    			if (!new TrackingExternalTable().addRegistration(objectid,
    					                  PluginHelper.getPluginIdByObjectId(objectid), 
    					                  serviceid,
    					                  "", endpoint, "HubAdmin")) {
    				throw new HubException("The corresponding record wasn't insert into the trackedexternal table.");
    			}
    		} catch (Exception e) {
    			log.error("Failed to register the "+objectid+" entry for tracking. ", e);
    			throw new HubException("Failed to register the "+objectid+" entry for tracking. " + e.getMessage(), e);
    		}
    	}    	
    }
    
    /** User registration is not supported; does nothing. **/ 
    public static void registerUser(String username) {
    }
    
    /**
     * Delete tracked data for an object.  
     * @param id id of the configured MashupHub object
     * @throws HubException 
     */
    public static void deleteEntry(String id) throws  HubException {
    	if (isDebug) log.debug("Deleting tracked data for "+id);
    	
    	// With no service id there is nothing to delete remotely. The method returns and leaves
    	// any local row alone.
    	String sid = new TrackingExternalTable().getServiceIdByObjectId(id);
    	if (sid == null || "".equals(sid)) {
    		if (isDebug) log.debug("Error deleting "+id+", no service id found.");
    		return;
    	}
    	
    	try {
    		Map<String, String> config = new TrackingConfigTable().getConfig();
    		StringBuffer url = new StringBuffer();
    		url.append("/offering/delete/name/");
    		url.append(URLEncoder.encode(config.get(TrackingConfigTable.VNAME),"UTF-8"));
    		url.append("/vpk/");
    		url.append(config.get(TrackingConfigTable.VPK));
    		url.append("/sid/"); 
    		url.append(sid);

    		if (isDebug) log.debug("Delete the "+id+" object; url "+url.toString());

    		Document response = makeRequest(url.toString());

    		Element value = (Element)response.getElementsByTagName("value").item(0);
    		if (value == null) {
    			if (isDebug) log.debug("Error deleting "+id+" from the tracking system. No value element.");
    			return;
    		}
    		String val = value.getTextContent();
    		// Only a value of 510 counts as a successful delete. Any other value, a missing value
    		// element or an exception returns early and keeps the local registration row.
    		if (!"510".equals(val)) {
    			if (isDebug) log.debug("Error deleting "+id+" from the tracking system. Expected 510 return value, got "+val);
    			return;
    		}
    	} catch (Exception e) {
    		if (isDebug) log.debug("Error deleting "+id+" from the tracking system.  Exception.");
    		return;
    	}
    	// The local row is removed only after the remote delete has been confirmed.
    	new TrackingExternalTable().deleteObject(id);
    }
    
    
    /**
     * Builds the register path from the URL-encoded vendor name and the raw vendor key. On any
     * exception it returns what was built so far, for example just "/offering/register/name/".
     */
    private static String prepareRegistrationURL(
    		Map<String, String> config) {
    	
    	StringBuffer url = new StringBuffer();
    	try {
    		url.append("/offering/register/name/");
    		url.append(URLEncoder.encode(config.get(TrackingConfigTable.VNAME),"UTF-8"));
    		url.append("/vpk/");
    		url.append(config.get(TrackingConfigTable.VPK));
    	} catch (Exception e) {
    		if (isDebug) log.debug("Error created tracking registration url");
    	}    	
    	return url.toString();
    }

    /**
     * Reads the tracking config on every call and passes it to the overload below.
     */
    public static String getTrackedData(String objectid, String format) throws HubException {
    	return getTrackedData(new TrackingConfigTable().getConfig(),objectid,format);
    }
    /**
     * Get tracked data for an object, format "xml", "json" or "csv"
     * @param objectid id of the configured MashupHub object
     * @param format data format for formated data response
     * @throws HubException 
     */
    public static String getTrackedData(Map<String, String> config, String objectid, String format) throws HubException {
    	
    	if (isDebug) log.debug("Get data for the "+objectid+" object; format - "+format+"; config - "+config.toString());
    	
    	try {
    		// A non-numeric id returns an empty string. A non-external tracking type falls through
    		// to the null at the end instead.
    		Long.parseLong(objectid);
    	} catch (NumberFormatException e) {
            log.error("Tried to track non-numeric objectid: "+objectid);
    		return "";
    	}
    	
    	if (TrackingConfigTable.EXTERNAL.equals(config.get(TrackingConfigTable.TYPE))) {
    		try {
    			Map<String, String> objectRegistrion =
    				new TrackingExternalTable().getRecordByObjectId(objectid);    			
    			// An object with no registration row is registered first, then its row is read
    			// again so the service id is available. register throws when it cannot add the
    			// row.
    			if (objectRegistrion == null || objectRegistrion.isEmpty()) {
    				register(objectid);
    				objectRegistrion =
        				new TrackingExternalTable().getRecordByObjectId(objectid);
    			}
    			
    			StringBuffer toURL = new StringBuffer();
    			toURL.append("/analyze/export/sid/");
    			toURL.append(objectRegistrion.get("serviceid"));
    			toURL.append("/name/");
    			toURL.append(URLEncoder.encode(
    					config.get(TrackingConfigTable.VNAME),"UTF-8"));
    			toURL.append("/vpk/");
    			toURL.append(config.get(TrackingConfigTable.VPK));
    			// "json" and "csv", matched without regard to case, add a format segment, and
    			// their raw body is returned as is. Any other format, including "xml" and null,
    			// asks for the default reply, which is then turned into an Atom feed.
    			if ("json".equalsIgnoreCase(format)) {
    				toURL.append("/format/json");
    			} else if ("csv".equalsIgnoreCase(format)) {
    				toURL.append("/format/csv");
    			}

    			if (isDebug) log.debug("URL = "+toURL.toString());

    			Response res = ICE.invoke(toURL.toString(), null);

    			if ("json".equalsIgnoreCase(format) || "csv".equalsIgnoreCase(format)){
    				return res.getBody();
    			}

    			DocumentBuilderFactory factory =
    				DocumentBuilderFactory.newInstance();
    			// do not resolve external entities from the response
    			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    			DocumentBuilder builder = factory.newDocumentBuilder();
    			// getBytes uses the platform default charset, so the parsed text depends on the
    			// body matching that encoding.
    			Document response = builder.parse(
    					new InputSource(
    							new ByteArrayInputStream(
    									res.getBody().getBytes())));
    			
    			Map<String, String> entry =
        			new ObjectTable().getObjectById(objectid);    			
    			
    	        // The feed id and title come from the object's row. Each data row of the reply
    	        // becomes one entry.
    	        Abdera abdera = new Abdera();
    	        Feed feed = abdera.getFactory().newFeed();    			

    	        feed.setId(entry.get("objectid"));
    	        feed.setTitle(entry.get("title"));
    	        feed.setSubtitle("Mashup Hub Prototype");
    	        feed.addLink("http://www.vendor.example/feed.atom", "self").setMimeType("application/atom+xml");
    	        feed.setLogo("images/cheer.gif");
    	        feed.setUpdated(Calendar.getInstance().getTime());
    	        
    	        // The rows are the children of every content element that are named "rita:row" or
    	        // "row". Any other child is ignored.
    	        NodeList nl = response.getElementsByTagName("content");
    	        if (isDebug) log.debug("number of the content elements = " + nl.getLength());
    	        if (nl.getLength() < 1) {
    	        	log.warn("There is no content elements in MsRita response.");

    	            return feed.toString();
    	        }
    	        
    	        Node content; 
    	        Node childOfContent;
    	        Node childOfChildOfContent;
    	        // Counts entries across all content elements, starting at 1. The ids run
    	        // urn:uuid:1, urn:uuid:2 and so on, and the summaries and wrapper names follow the
    	        // same number.
    	        int entryNum=1;
    	        StringBuffer entryContent = null;
    	        for (int i=0; i<nl.getLength(); i++) {
    	        	content = nl.item(i);
    	        	NodeList childrenOfContent = content.getChildNodes();
    	        	for (int j=0; j<childrenOfContent.getLength(); j++){
    	        		childOfContent = childrenOfContent.item(j);
    	        		if ("rita:row".equals(childOfContent.getNodeName()) ||
    	        			"row".equals(childOfContent.getNodeName())
    	        			){
    	        			NodeList childrenOfChildOfContent = childOfContent.getChildNodes();
    	        			Entry e = abdera.getFactory().newEntry();
    	        			e.setTitle("Tracking export");
    	        			e.setId("urn:uuid:"+entryNum);
    	        			e.setSummary("Atom Feed entry "+entryNum);
    	        			entryContent = new StringBuffer();
    	        			// The wrapper element carries the row number in its name, so the
    	        			// second row is wrapped in mhub:row_2.
    	        			entryContent.append("<mhub:row_"+entryNum+" xmlns:mhub=\"http://www.vendor.example/xmlns/atom/content/datarow/1.0\">");    	        			
    	        			for (int k=0; k<childrenOfChildOfContent.getLength(); k++) {
    	        				childOfChildOfContent = childrenOfChildOfContent.item(k);
    	        				// if it's not "text" node
    	        				if (3 != childOfChildOfContent.getNodeType()) {
    	        					// Each field is rebuilt as a name element holding its escaped
    	        					// text content. Attributes and nested structure are dropped.
    	        					entryContent.append("<");
    	        					entryContent.append(childOfChildOfContent.getNodeName());
    	        					entryContent.append(">");
    	        					entryContent.append(Util.escapeHtmlString(childOfChildOfContent.getTextContent()));
    	        					entryContent.append("</");  
    	        					entryContent.append(childOfChildOfContent.getNodeName());
    	        					entryContent.append(">");
    	        				}
    	        			}
    	        			entryContent.append("</mhub:row_"+entryNum+">");    	        			
    	        			e.setContent(entryContent.toString(), Content.Type.XML);
    	        			feed.addEntry(e);  
    	        			entryNum ++;
    	        		}
    	        	}
    	        				
    	        }
    	        
    			return feed.toString();
    		} catch (Exception e) {
    			log.error("Failed to track data for the "+objectid+" entry.", e);
    			throw new HubException("Failed to track data for the "+objectid+" entry.", e);
    		}
    	}
    	// Returned when the tracking type is not external.
    	return null;
    }
    
    /**
     * Track a basic hit
     * @param objectid id of the configured MashupHub object
     * @param ip ip address of the user
     * @param username name of the user, "anonymous" if null
     * @param timestamp date/time that the record was recorded, as a string
     * @param details JSON text describing the change, or null
     * @param action generate, create, update or delete
     * @throws HubException 
     */
    public static void trackData(String objectid, String ip, String username,
    		                     String timestamp, String executiontime,long unixtimestamp,
    		                     String details, String action) throws HubException {

    	if (username == null) {
    		username = "anonymous";
    	}
    	if (isDebug) log.debug("Register the "+objectid+" object; user - "+username+" ; time - "+timestamp+" ; ip - "+ip);
    	// The type is cached after the first read. Later config edits reach this method only
    	// through setTrackingType.
    	if (trackingType == null) {
    		trackingType = new TrackingConfigTable().getConfig().get(TrackingConfigTable.TYPE);
    	}
    	
    	if (TrackingConfigTable.EXTERNAL.equals(trackingType)) {
    		try {
    			Map<String, String> objectRegistrion =
    				new TrackingExternalTable().getRecordByObjectId(objectid);
    			if (objectRegistrion == null || objectRegistrion.isEmpty()) {
    				register(objectid);
    				objectRegistrion =
        				new TrackingExternalTable().getRecordByObjectId(objectid);
    			}
    			
    			// Every value is URL-encoded as its own path segment, so ip, timestamp,
    			// executiontime and action must not be null; URLEncoder throws on null, and that
    			// is wrapped below. The service id is appended unencoded. The details segment
    			// appears only when details is non-null.
    			StringBuffer toURL = new StringBuffer();
    			toURL.append("/record/log/sid/");
    			toURL.append(objectRegistrion.get("serviceid"));
    			toURL.append("/ip/");
    			toURL.append(URLEncoder.encode(ip,"UTF-8"));
    			toURL.append("/username/");
    			toURL.append(URLEncoder.encode(username,"UTF-8"));
    			toURL.append("/timestamp/");
    			toURL.append(URLEncoder.encode(timestamp,"UTF-8"));
    			toURL.append("/executiontime/");
    			toURL.append(URLEncoder.encode(executiontime,"UTF-8"));
    			toURL.append("/objectid/");
    			toURL.append(URLEncoder.encode(objectid,"UTF-8"));
    			toURL.append("/pluginid/");
    			toURL.append(URLEncoder.encode(objectRegistrion.get("pluginid"),"UTF-8"));
    			toURL.append("/unixtimestamp/");
    			// The long is turned into its decimal string before encoding.
    			toURL.append(URLEncoder.encode(""+unixtimestamp,"UTF-8"));
    			toURL.append("/action/");
    			toURL.append(URLEncoder.encode(action,"UTF-8"));
    			if (details != null) {
    				toURL.append("/details/");
    				toURL.append(URLEncoder.encode(details,"UTF-8"));
    			}
    			
    			Response res = ICE.invoke(toURL.toString(), null);
    			// Success means the text "400" appears anywhere in the reply body. A body without
    			// it throws, naming the full path.
    			if  (!res.getBody().contains("400")) {
    				throw new HubException("Failed to track data.  URL was: " + toURL.toString());
    			}
    		} catch (Exception e) {
    			log.error("Failed to track data for the "+objectid+" entry.", e);
    			throw new HubException("Failed to track data for the "+objectid+" entry. "
    					+ e.getMessage(), e);
    		}
    	}
    }    
    
    /* Utility method to add all objects and update their id in the TrackedExternal table */
    public static void registerAllObjects(){
    	// The left join returns every object, with a null service id when it has no registration
    	// row. Objects with a null or empty id are registered one by one.
    	List<Map<String, String>> rs = DBHelper.executeQuery(
    			new PlainSQL("SELECT objects.objectid, trackedexternal.serviceid FROM "+new ObjectTable().getFullTableName()+
    					     " LEFT JOIN "+new TrackingExternalTable().getFullTableName()+
    					     " ON objects.objectid=trackedexternal.objectid"));
    	Map<String, String> r;
    	for (int i=0; i<rs.size(); i++) {
    		r = rs.get(i);
    		if (r.get("serviceid") == null || "".equals(r.get("serviceid"))) {
    			String oid = r.get("objectid");
    			try {
    				register(oid);
    			} catch (HubException e) {
    				// A failed registration is logged and the loop goes on, so one bad object does
    				// not stop the rest.
    				log.error("Failed to register the "+oid+" entry for tracking. ",e);
    			}
    		}
    	}
    	
    }
    
    /* Get the number of hits for an object */
    public static int getHits(String objectid) throws HubException {
    	
    	// Returns 0 for an unregistered object and for every failure below, so callers cannot tell
    	// no hits apart from an error.
    	String sid = new TrackingExternalTable().getServiceIdByObjectId(objectid);
    	if (sid == null || "".equals(sid)) {
    		return 0;
    	}
    	
    	try {
    		Map<String, String> config = new TrackingConfigTable().getConfig();
    		StringBuffer url = new StringBuffer();
    		url.append("/analyze/counthits/name/");
    		url.append(URLEncoder.encode(config.get(TrackingConfigTable.VNAME),"UTF-8"));
    		url.append("/vpk/");
    		url.append(config.get(TrackingConfigTable.VPK));
    		url.append("/sid/"); 
    		url.append(sid);

    		Document response = makeRequest(url.toString());

    		Element value = (Element)response.getElementsByTagName("value").item(0);
    		if (value == null) {
    			if (isDebug) log.debug("Error getting hits for "+objectid+" from the tracking system. No value element.");
    			return 0;
    		}
    		String val = value.getTextContent();
    		// Only a value of 520 marks a valid hit count.
    		if (!"520".equals(val)) {
    			if (isDebug) log.debug("Error getting hits for "+objectid+" from the tracking system. Expected 520 return value, got "+val);
    			return 0;
    		}
    		
    		Element hits = (Element)response.getElementsByTagName("hits").item(0);
    		if (hits == null) {
    			if (isDebug) log.debug("Error getting hits for "+objectid+" from the tracking system. No hits element.");
    			return 0;
    		}
    		String hit = hits.getTextContent();
    		if (hit == null || "".equals(hit)) {
    			if (isDebug) log.debug("Error getting hits for "+objectid+" from the tracking system. Hits element empty.");
    			return 0;
    		}
    		// Text that is not a number makes parseInt throw, and the catch below turns that into
    		// 0 too.
    		return Integer.parseInt(hit);
    	} catch (Exception e) {
    		if (isDebug) log.debug("Error getting hits "+objectid+" from the tracking system.  Exception.");
    		return 0;
    	}
    }
    
    public static double getAverageExecTime(String objectid) throws HubException {
    	
    	// Follows the same pattern as getHits. It returns 0 when there is no service id, when the
    	// status is not 570, or when the average element is missing, empty or unparsable.
    	String sid = new TrackingExternalTable().getServiceIdByObjectId(objectid);
    	if (sid == null || "".equals(sid)) {
    		return 0;
    	}
    	
    	try {
    		Map<String, String> config = new TrackingConfigTable().getConfig();
    		StringBuffer url = new StringBuffer();
    		url.append("/analyze/ane/name/");
    		url.append(URLEncoder.encode(config.get(TrackingConfigTable.VNAME),"UTF-8"));
    		url.append("/vpk/");
    		url.append(config.get(TrackingConfigTable.VPK));
    		url.append("/sid/"); 
    		url.append(sid);
    		// Names executiontime, one of the registered elements, as the field to average.
    		url.append("/element/executiontime");
    		
    		Document response = makeRequest(url.toString());

    		Element value = (Element)response.getElementsByTagName("value").item(0);
    		if (value == null) {
    			if (isDebug) log.debug("Error getting average for "+objectid+" from the tracking system. No value element.");
    			return 0;
    		}
    		String val = value.getTextContent();
    		if (!"570".equals(val)) {
    			if (isDebug) log.debug("Error getting average for "+objectid+" from the tracking system. Expected 570 return value, got "+val);
    			return 0;
    		}
    		
    		Element hits = (Element)response.getElementsByTagName("average").item(0);
    		if (hits == null) {
    			if (isDebug) log.debug("Error getting average for "+objectid+" from the tracking system. No hits element.");
    			return 0;
    		}
    		String hit = hits.getTextContent();
    		if (hit == null || "".equals(hit)) {
    			if (isDebug) log.debug("Error getting average for "+objectid+" from the tracking system. Hits element empty.");
    			return 0;
    		}
    		// Text such as "12.5" gives 12.5.
    		return Double.parseDouble(hit);
    	} catch (Exception e) {
    		if (isDebug) log.debug("Error getting average "+objectid+" from the tracking system.  Exception.");
    		return 0;
    	}
    }
    
    /**
     * Prune tracked data from the given date, formatted as MM-dd-yyyy
     */
    public static boolean prune(String date) throws HubException {
    	// First, convert string to unix start date
    	Calendar cal = Calendar.getInstance();
    	// The parts are read as month, day and year. The month is lowered by 1 because Calendar
    	// months start at 0. The calendar is not cleared, so pruneFrom is that date at the current
    	// time of day. A missing part throws, and the catch reports it as a malformed date.
    	String[] parts = date.split("-");
    	try{
    	cal.set(Integer.parseInt(parts[2]), Integer.parseInt(parts[0])-1, Integer.parseInt(parts[1]));
    	} catch (Exception e){
    		log.error("Attempted to clear data with malformed date");
    		throw new HubException("Malformed date: " + date, e);
    	}
    	long pruneFrom = cal.getTimeInMillis();
    	
    	Map<String, String> config = new TrackingConfigTable().getConfig();
    	if (config == null) {
    		return false;
    	}
    	List<Map<String, String>> rs =
			new TrackingExternalTable().getAll();
    	Response res = null;
    	String url;
    	try {
    		url = "/offering/prune/name/"+URLEncoder.encode(config.get(TrackingConfigTable.VNAME),"UTF-8")+
    	             "/vpk/"+config.get(TrackingConfigTable.VPK)+
    	             "/datefield/unixtimestamp/start/"+pruneFrom;
    	} catch (UnsupportedEncodingException e) {
    		throw new HubException("Failed to build the prune url.", e);
    	}
    	
    	for (int i=0;i<rs.size(); i++) {
    		Map<String, String> obj = rs.get(i);
    		String sid = obj.get("serviceid");
    		if (isDebug) log.debug("Prune url: "+url+"/sid/"+sid);
    		res = ICE.invoke(url+"/sid/"+sid, null);
    		// Success needs "570" somewhere in the body. The first failure returns false at once,
    		// and services earlier in the list stay pruned.
    		if (!res.getBody().contains("570")) {
    			return false; // something failed
    		}
    		
    	}
    	return true;
    }
    
    /**
     * True for a real date written MM-dd-yyyy, the form prune takes.
     */
    public static boolean validateDateString(String date) {
    	// The pattern requires a two-digit month and day and a four-digit year. The strict parse
    	// then rejects impossible values, such as month 13 or day 31 in a 30-day month, which the
    	// lenient Calendar in prune would roll over instead.
    	if (date == null || !date.matches("\\d{2}-\\d{2}-\\d{4}")) {
    		return false;
    	}
    	SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
    	format.setLenient(false);
    	try {
    		format.parse(date);
    		return true;
    	} catch (ParseException e) {
    		return false;
    	}
    }

    /**
     * Replaces the cached type that trackData reads, so a change on the admin page takes effect
     * without reading the config again.
     */
    public static void setTrackingType(String type) {
    	trackingType = type;
    }

    /**
     * Keep tracked data for the given number of days, -1 to keep them all. A running auto clear
     * applies the new value at once.
     */
    public static void setAutoClear(int days) throws HubException {
    	// For example, 30 days stores 2,592,000,000 ms, more than an int can hold. A negative
    	// count stores an empty string, which getAutoClearValue reports as null (auto clear off).
    	// Zero stores "0", which prunes up to the present on each run.
    	new SystemdataTable().set(AUTO_CLEAR, days < 0 ? "" : String.valueOf(days * DAY));
    	synchronized (TrackingHelper.class) {
    		// The timer is restarted only if it is already running, and a restart runs a prune at
    		// once with the new value.
    		if (autoClearTimer != null) {
    			startAutoClear();
    		}
    	}
    }

    /**
     * How long tracked data are kept, in milliseconds, or null when auto clear is off.
     */
    public static String getAutoClearValue() {
    	// A read failure is logged at debug level and treated the same as auto clear being off.
    	String value = null;
    	try {
    		value = new SystemdataTable().get(AUTO_CLEAR);
    	} catch (Exception e) {
    		if (isDebug) log.debug("Auto clear value not readable", e);
    	}
    	return (value == null || "".equals(value)) ? null : value;
    }

    /**
     * Prunes the data older than the auto clear value now and then once a day.
     */
    public static synchronized void startAutoClear() {
    	// Stops any earlier timer first so that only one task is ever scheduled. The daemon flag
    	// keeps the timer thread from holding the JVM open. The task runs immediately, then once
    	// per DAY.
    	stopAutoClear();
    	autoClearTimer = new Timer("tracking-autoclear", true);
    	autoClearTimer.schedule(new TimerTask() {
    		public void run() {
    			try {
    				// The value is read again on each run, so a new retention applies from the
    				// next run even without a restart. The cutoff is now minus the retention,
    				// written as MM-dd-yyyy; a value of seven days prunes from seven days ago.
    				String keep = getAutoClearValue();
    				if (keep != null) {
    					prune(new SimpleDateFormat("MM-dd-yyyy").format(
    							new Date(System.currentTimeMillis() - Long.parseLong(keep))));
    				}
    			} catch (Exception e) {
    				// Catching here keeps the task alive, since an exception escaping a TimerTask
    				// cancels its Timer and every later run.
    				log.warn("Automatic clearing of tracked data failed", e);
    			}
    		}
    	}, 0, DAY);
    }

    public static synchronized void stopAutoClear() {
    	if (autoClearTimer != null) {
    		autoClearTimer.cancel();
    		autoClearTimer = null;
    	}
    }

    /**
     * The global policies of the feed control module with their state and the requests each acted
     * on, as rows of the admin page (code -5, rows, total). HubException 633 when feed control is
     * off, 632 when the module cannot be asked.
     */
    @SuppressWarnings("unchecked")
    public static Object getGlobalPolicyStatistics(Messages i18n) throws HubException {
    	// Fails with 633 before contacting the feed control module when feed control is disabled.
    	if (!ConfigFileHelper.isFeedControlEnabled()) {
    		throw new HubException(633);
    	}
    	try {
    		List<PolicyStatistics> stats = FeedControlImpl.getInstance().getGlobalPolicyStatistics();
    		JSONArray rows = new JSONArray();
    		for (PolicyStatistics stat : stats) {
    			JSONObject row = new JSONObject();
    			row.put("name", stat.getPolicyName());
    			row.put("enabled", Boolean.valueOf(stat.isEnabled()));
    			row.put("requests", Long.valueOf(stat.getRequestCount()));
    			rows.add(row);
    		}
    		JSONObject result = new JSONObject();
    		// Total equals the number of statistics returned, which is also the number of rows.
    		result.put("code", Integer.valueOf(-5));
    		result.put("rows", rows);
    		result.put("total", Integer.valueOf(stats.size()));
    		return result;
    	} catch (FeedControlException e) {
    		log.error("Failed to read the global feed policy statistics", e);
    		throw new HubException(632, e);
    	}
    }

    /**
     * 1.0 to 1.1: creates the metering store tables that are missing and its admin vendor.
     */
    public static void update10To11() {
    	Database.init();
    }

    /**
     * 2.0 tracks the action and its details: services registered before get both elements.
     */
    public static void updateTo20() {
    	Database.init();
    	// A null result from the query ends the upgrade with no change.
    	List<Map<String, String>> services = Database.query("SELECT sid FROM mmms_services", new Object[0]);
    	if (services == null) {
    		return;
    	}
    	String type = Database.getDBType();
    	for (Map<String, String> service : services) {
    		String sid = service.get("sid");
    		List<Map<String, String>> el = Database.query(
    				"SELECT id FROM mmms_cdrelements WHERE sid = ? AND name = ?", sid, "action");
    		// Services that already have an action element are skipped, which lets the upgrade run
    		// again without changes. A null query result is skipped too.
    		if (el == null || !el.isEmpty()) {
    			continue;
    		}
    		String table = Database.buildServiceTableName(sid);
    		// The second column is added only if the first ALTER succeeds. A result below zero
    		// counts as failure, and then no element rows are written for that service.
    		if (Database.update("ALTER TABLE " + table + " ADD " + Database.buildServiceColumnNames("action") + " " +
    				Install.columnType("string", type)) < 0
    			|| Database.update("ALTER TABLE " + table + " ADD " + Database.buildServiceColumnNames("details") + " " +
    				Install.columnType("text", type)) < 0) {
    			log.error("Failed to add the 2.0 tracking elements to service " + sid);
    			continue;
    		}
    		// Element rows are written only after both columns exist. The check above reads them
    		// to skip this service on later runs.
    		Database.update("INSERT INTO mmms_cdrelements (sid, name, type) VALUES (?, ?, ?)", sid, "action", "string");
    		Database.update("INSERT INTO mmms_cdrelements (sid, name, type) VALUES (?, ?, ?)", sid, "details", "text");
    	}
    }

    /**
     * Copies the metering store of the 1.1 database into the new one, then brings it to 2.0.
     */
    public static boolean updateTo20ByCopy(DataSrc oldds, DataSrc newds) {
    	try {
    		// Closes the current connection and initialises again before the tables are copied
    		// from oldds to newds. Any exception from the copy or the upgrade returns false.
    		Database.closeConnection();
    		Database.init();
    		new Migration(oldds, newds).migrateTables();
    		updateTo20();
    		return true;
    	} catch (Exception e) {
    		log.error("Failed to copy the tracking data", e);
    		return false;
    	}
    }

    private static Document makeRegistrationRequest(Map<String, String> config, String content)
    	throws Exception {
    	String url = prepareRegistrationURL(config);
		// The offering XML is posted as the single offeringxml parameter.
		Hashtable<String, String> postParams = new Hashtable<String, String>();
		if (isDebug) log.debug("URL to submit registration data " + url);
		postParams.put("offeringxml", content);
		Response res = ICE.invoke(url, postParams);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities from the response
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new InputSource(
				new ByteArrayInputStream(res.getBody().getBytes())));		
    }
    
    private static Document makeRequest(String url)
        throws Exception {
		// A null parameter table sends no post parameters, unlike the registration request.
		Response res = ICE.invoke(url, null);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities from the response
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new InputSource(
				new ByteArrayInputStream(res.getBody().getBytes())));		
    }
    
    /**
     * One engine built when the class loads, from the application path, and shared by every
     * request method in this class.
     */
    private static InternalControllerEngine ICE =
	   new InternalControllerEngine(ConfigFileHelper.getApplicationPath());
}
