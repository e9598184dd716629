/*
 * Serves a tracking report for a stored object as XML and reports errors as JSON results. doGet
 * reads the request into RequestData and handles only the generate action. It checks that the
 * object id is a non-empty number, loads the tracking configuration, checks that tracking is
 * enabled and that the caller may see the object's tracked data, then asks generateReportFeed for
 * the feed. Only external tracking yields a feed, and HubExceptions and other exceptions from
 * these steps are caught and written as JSON. POST requests are handled the same way as GET.
 */
package com.ibm.mashuphub.controller;

import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.helper.TrackingHelper;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.TrackingConfigTable;
import com.ibm.mashuphub.security.UserManager;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TrackingController extends HttpServlet implements Servlet
{
	public static final long serialVersionUID = 105L;
	public static final String NAME = "hub"; 

	static final String copyright()
	{
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
    private static final Log log =  LogFactory.getLog(TrackingController.class);
	public static String GENERATE = "generate";

	/**
	 * @return the tracking messages (CDHUB06xx, kept in the UIController bundle) in the request's locale.
	 */
	public static Messages getTrackingI18n(RequestData rdata)
	{
		return Messages.createMsg("com.ibm.mashuphub.controller.nls.UIController", rdata.getLocale());
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
		RequestData rdata = new RequestData();
		rdata.init(request);
		if (log.isDebugEnabled()) log.debug("Action: " + rdata.getAction());

		if (GENERATE.equals(rdata.getAction()))
		{
			// A missing or empty object id, like a non-numeric one below, gets result code 10 and
			// nothing else.
			if (rdata.getEntryID() == null || "".equals(rdata.getEntryID())) {
			    response.getWriter().write(HubHelper.createJSONResult(10));
				response.getWriter().flush();
			    return;
			}
			try {
				// Parsed only to validate; the id is still passed on as a string.
				Long.parseLong(rdata.getEntryID());
			} catch (NumberFormatException nfe) {
				log.error("Tried to get tracking info for non-numeric objectid: " + rdata.getEntryID());
			    response.getWriter().write(HubHelper.createJSONResult(10));
				response.getWriter().flush();
				return;
			}
			
			try {
				Map<String, String> trackinConfig = (new TrackingConfigTable()).getConfig();
			    // Type NONE means tracking is switched off; the reply is a code-0 JSON message,
			    // not a feed.
			    if (TrackingConfigTable.NONE.equals(trackinConfig.get(TrackingConfigTable.TYPE))) {
			    	response.getWriter().write(HubHelper.createJSONResult(0, "Tracking is not enabled"));
					response.getWriter().flush();
					return;
			    }

			    Map<String, String> entry = (new ObjectTable()).getObjectById(rdata.getEntryID());
				// By Java precedence this reads (editable and trackedpermission is "1") or admin,
				// so an admin passes even when the first two conditions fail.
				if (!(UserManager.ensureEditable(request, response, entry) && "1".equals(entry.get("trackedpermission")) || UserManager.isAdmin())) {
					response.getWriter().write(HubHelper.createJSONResult(0, "You do not have permission to view the tracked data for this feed."));
					response.getWriter().flush();
					return;
				}
			    
			    response.setContentType("application/xml");
				response.getWriter().write(generateReportFeed(trackinConfig, rdata.getEntryID(), rdata.getParameter("format")));
				response.getWriter().flush();
			} catch (HubException he) {
			    response.getWriter().write(HubHelper.createJSONResult(he.getCode(), he.getMessage()));
				response.getWriter().flush();
			} catch (Exception e) {
			    response.getWriter().write(HubHelper.createJSONResult(0, e.getMessage()));
				response.getWriter().flush();
			}
		} else {
			// Other actions are only logged; no body is written to the response.
			log.error("Unknown action name: " + rdata.getAction());
		}
    }
	
	private String generateReportFeed(Map<String, String> trackinConfig, String objectid, String format) throws HubException
	{
		// Only the external type produces a feed; local and any other type raise a HubException
		// with code 0, which doGet returns as JSON.
		if (TrackingConfigTable.EXTERNAL.equals(trackinConfig.get(TrackingConfigTable.TYPE))) {
			return TrackingHelper.getTrackedData(trackinConfig, objectid, format);
		} else if (TrackingConfigTable.LOCAL.equals(trackinConfig.get(TrackingConfigTable.TYPE))) {
			throw new HubException("Local tracking is not implemented.", 0); 
		} else {
			throw new HubException("Invalid tracking type.", 0); 
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
	    doGet(request, response);
	}
}
