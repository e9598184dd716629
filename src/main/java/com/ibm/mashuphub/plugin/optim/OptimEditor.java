/*
 * Builds the connection-selection editor for an entry, extending the SQL editor but rendering its
 * own connection form. renderEditor fetches the connections the current user may choose and the
 * profile stored under the alias sqlplugin_connection, and records that profile's id on the entry.
 * It then nests a connection view bean in a form inside a frame, with localized labels and a help
 * page. install does nothing.
 */
package com.ibm.mashuphub.plugin.optim;

import com.ibm.mashuphub.helper.DBConnectionHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.sql.SQLEditor;
import com.ibm.mashuphub.ui.ConnectionFormViewBean;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OptimEditor extends SQLEditor {
	static final String copyright() {return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.mashuphub\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";}
	
	private static final Log log = LogFactory.getLog(OptimEditor.class);
	private static boolean isDebug = log.isDebugEnabled();
	private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_optim.htm";
	
	@Override
	public void install() {
	}
	
	@Override
	public ViewBean renderEditor(RequestData rdata, Entry entry) {
		String pluginId = this.getId();
		ResourceBundle i18n = ResourceBundle.getBundle("com.ibm.mashuphub.plugin.optim.nls.optim", rdata.getLocale());

		String currentUser = rdata.getUsername();
		DBConnectionHelper connHelper = entry.getDBConnectionHelper();

		List<Map<String, String>> conns = null;
		Map<String, String> currentConnection = null;
		// A lookup failure is only logged, so the editor still renders; conns stays null if the
		// first lookup fails, and no connId is recorded.
		try {
			conns = connHelper.getAvailableConnectionsForUser(currentUser);
			currentConnection = connHelper.getDBConnectionProfileByAlias("sqlplugin_connection");
			if (currentConnection != null){
				// Stores the alias profile's id as the entry attribute connId, owned by this
				// plugin's id.
				entry.addAttribute("connId", currentConnection.get("id"), pluginId);
			}
		} catch (HubException e) {
			log.error("Error getting connections from database.", e);
		}
		
        ConnectionFormViewBean viewBean = new ConnectionFormViewBean();
        viewBean.setConnections(conns);
        viewBean.setSuffix("sql");
        viewBean.setRequiredType("optim");
        viewBean.setEntry(entry);
        viewBean.setPluginId(pluginId);

		FormViewBean form = new FormViewBean();
		form.addComponent(viewBean);
		form.setSuffix("sql_connection");
		
		form.setLabel(i18n.getString("connection.label"));
		// On submit the client object calls invokeServer with action saveSource and this form's
		// client id, built as the plugin/entry client id plus "_" plus the suffix, giving
		// "..._sql_connection"; the suffix must therefore be set before this line.
		form.setOnsubmit(
				PluginHelper.getClientMe(pluginId, entry.getObjectId())
						+ ".invokeServer('saveSource',"
						+ PluginHelper.getClientId(pluginId, entry
								.getObjectId()) + "_" + form.getSuffix()
						+ ");");
		form.setEntry(entry);

		FrameViewBean frame = new FrameViewBean();
		frame.setBaseURL(rdata.getBaseUrl());

		frame.addComponent(form);
		frame.setLabel(entry.getTitle());
		frame.setTitle(i18n.getString("connection.title"));
		frame.setEntry(entry);
		frame.setHelpPath(HELPPATH);
		return frame;
	}
}
