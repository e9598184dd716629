package com.ibm.mashuphub.plugin.iwidgetpackage;

import java.util.Stack;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.plugin.iwidgetpackage.command.CheckDeployStatusCommand;
import com.ibm.mashuphub.plugin.iwidgetpackage.command.DeploySvrBaseCommand;
import com.ibm.mashuphub.plugin.iwidgetpackage.command.ReplacePackageAndAddToPaletteCommand;
import com.ibm.mashuphub.plugin.iwidgetpackage.command.ReplacePackageCommand;

/**
 * Deploys an entry's iWidget package to the deploy service named by the request
 * (deploy_service_url, username, password, authType Form|Basic, componentType, category,
 * onlyDeploy, forceDeploy, useComponentName: "true" or ""). A forced deploy replaces the package;
 * otherwise the package's state on the server is asked first, and that command picks the next.
 */
public class IWidgetDeployer {

	public static final String DEPLOY_SERVICE_URL = "deploy_service_url"; //$NON-NLS-1$

	private final RequestData rdata;
	private final Entry entry;
	private final IWidgetPackage iwidget;

	public IWidgetDeployer(RequestData rdata, Entry entry) {
		this.rdata = rdata;
		this.entry = entry;
		this.iwidget = new IWidgetPackage(rdata, entry);
	}

	/** Runs the commands, each of which may push the next; @return the answer of the last one */
	public FeedContent deploy() {
		Stack<DeploySvrBaseCommand> queue = new Stack<DeploySvrBaseCommand>();
		if ("true".equals(getForceDeploy())) { //$NON-NLS-1$
			queue.push("true".equals(getOnlyDeploy()) ? new ReplacePackageCommand() : new ReplacePackageAndAddToPaletteCommand()); //$NON-NLS-1$
		} else {
			queue.push(new CheckDeployStatusCommand());
		}
		FeedContent answer = null;
		while (!queue.isEmpty()) {
			answer = queue.pop().invoke(this, queue);
		}
		return answer;
	}

	public RequestData getRdata() {
		return rdata;
	}

	public Entry getEntry() {
		return entry;
	}

	public IWidgetPackage getIwidget() {
		return iwidget;
	}

	public String getDeployServiceUrl() {
		return rdata.getParameter(DEPLOY_SERVICE_URL);
	}

	public String getUsername() {
		return rdata.getParameter("username"); //$NON-NLS-1$
	}

	public String getPassword() {
		return rdata.getParameter("password"); //$NON-NLS-1$
	}

	public String getAuthType() {
		return rdata.getParameter("authType"); //$NON-NLS-1$
	}

	public String getComponentType() {
		return rdata.getParameter("componentType"); //$NON-NLS-1$
	}

	public String getCategory() {
		return rdata.getParameter("category"); //$NON-NLS-1$
	}

	public String getOnlyDeploy() {
		return rdata.getParameter("onlyDeploy"); //$NON-NLS-1$
	}

	public String getForceDeploy() {
		return rdata.getParameter("forceDeploy"); //$NON-NLS-1$
	}

	public String getUseComponentName() {
		return rdata.getParameter("useComponentName"); //$NON-NLS-1$
	}

	public String getAcceptLanguage() {
		return rdata.getRequestHeader("Accept-Language"); //$NON-NLS-1$
	}

	/** The multipart boundary of the deploy requests, as the iWidget plug-in's deployer uses. */
	public String getBoundaryString() {
		return "------------------------7d01ecf406a6--"; //$NON-NLS-1$
	}
}
