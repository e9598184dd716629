/*
 * Asks the deploy service about the package by posting componentName, onlyDeploy and
 * componentType, with no package file, then picks the follow-up command from the reply. postAction
 * runs after invoke has posted the body and stripped the textarea wrapper from the response. It
 * records whether the package was already present and pushes at most one next command onto the
 * caller's stack. The choice depends on the deployer's onlyDeploy, forceDeploy and
 * useComponentName strings.
 */
package com.ibm.mashuphub.plugin.iwidgetpackage.command;

import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.plugin.iwidgetpackage.IWidgetDeployer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

public class CheckDeployStatusCommand extends DeploySvrBaseCommand {

	@Override
	protected void fillStream(ByteArrayOutputStream body, IWidgetDeployer deployer, InputStream input) throws IOException {

		String boundary = "--" + deployer.getBoundaryString();

		// fill in componentName if available
		if (deployer.getIwidget().getComponentName() != null && !"".equals(deployer.getIwidget().getComponentName())) {
			body.write(boundary.getBytes());
			body.write("\r\n".getBytes());
			body.write("Content-Disposition: form-data; name=\"componentName\"".getBytes());
			body.write("\r\n".getBytes());
			body.write("\r\n".getBytes());
			body.write(deployer.getIwidget().getComponentName().getBytes());
			body.write("\r\n".getBytes());
		}

		// only deploy
		body.write(boundary.getBytes());
		body.write("\r\n".getBytes());
		body.write("Content-Disposition: form-data; name=\"onlyDeploy\"".getBytes());
		body.write("\r\n".getBytes());
		body.write("\r\n".getBytes());
		body.write("true".getBytes());
		body.write("\r\n".getBytes());

		if (deployer.getComponentType() != null) {
			body.write(boundary.getBytes());
			body.write("\r\n".getBytes());
			body.write("Content-Disposition: form-data; name=\"componentType\"".getBytes());
			body.write("\r\n".getBytes());
			body.write("\r\n".getBytes());
			body.write(deployer.getComponentType().getBytes());
			body.write("\r\n".getBytes());
		}

		body.write((boundary + "--").getBytes());
	}
	
	@Override
	protected void postAction(IWidgetDeployer deployer, String responseText, Stack<DeploySvrBaseCommand> queue, JSONObject response) {
		// When the text contains BMWWC0023I, the package is reported as not deployed before the
		// action, and status 200 overwrites the HTTP status stored by invoke. With onlyDeploy
		// "true" and forceDeploy "", DeployPackageCommand is pushed. With onlyDeploy "" and
		// forceDeploy "", DeployPackageAndAddToPaletteCommand is pushed when useComponentName is
		// "" or "true". Any other combination, including null values, pushes nothing.
		if (responseText.contains("BMWWC0023I")) {
			response.put("packageDeployedBeforeAction", "false");
			response.put("status", 200);
						
			if (deployer.getOnlyDeploy() != null && deployer.getOnlyDeploy().equals("true")
					&& deployer.getForceDeploy() != null && deployer.getForceDeploy().equals("")) {
				queue.push(new DeployPackageCommand());
			} else if (deployer.getOnlyDeploy() != null && deployer.getOnlyDeploy().equals("") 
					&& deployer.getForceDeploy() != null && deployer.getForceDeploy().equals("")
					&& deployer.getUseComponentName() != null && deployer.getUseComponentName().equals("")) {
				queue.push(new DeployPackageAndAddToPaletteCommand());
			} else if (deployer.getOnlyDeploy() != null && deployer.getOnlyDeploy().equals("")
					&& deployer.getForceDeploy() != null && deployer.getForceDeploy().equals("")
					&& deployer.getUseComponentName() != null && deployer.getUseComponentName().equals("true")) {
				queue.push(new DeployPackageAndAddToPaletteCommand());
			}
		} else if (responseText.contains("BMWFW0017I")) {
			response.put("packageDeployedBeforeAction", "true");
			response.put("status", 200);
			
			if (deployer.getOnlyDeploy() != null && deployer.getOnlyDeploy().equals("")
					&& deployer.getForceDeploy() != null && deployer.getForceDeploy().equals("")
					&& deployer.getUseComponentName() != null && deployer.getUseComponentName().equals("true")) {
				queue.push(new AddPackageToPaletteCommand());
			}
		}
	}
	
}
