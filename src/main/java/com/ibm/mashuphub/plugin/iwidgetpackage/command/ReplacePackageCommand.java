/*
 * Builds a multipart body that redeploys only the package. onlyDeploy and forceDeploy are both
 * fixed to "true", componentType is added when non-null, and the zip file part is named widget.
 * The body has no category or componentName fields. postAction is not overridden, so no follow-up
 * command is queued.
 */
package com.ibm.mashuphub.plugin.iwidgetpackage.command;

import com.ibm.mashuphub.plugin.iwidgetpackage.IWidgetDeployer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReplacePackageCommand extends DeploySvrBaseCommand {

	@Override
	protected void fillStream(ByteArrayOutputStream body, IWidgetDeployer deployer, InputStream input) throws IOException {

		String boundary = "--" + deployer.getBoundaryString();

		// only deploy, always true for forceDeploy
		body.write(boundary.getBytes());
		body.write("\r\n".getBytes());
		body.write("Content-Disposition: form-data; name=\"onlyDeploy\"".getBytes());
		body.write("\r\n".getBytes());
		body.write("\r\n".getBytes());
		body.write("true".getBytes());
		body.write("\r\n".getBytes());

		// force deploy
		body.write(boundary.getBytes());
		body.write("\r\n".getBytes());
		body.write("Content-Disposition: form-data; name=\"forceDeploy\"".getBytes());
		body.write("\r\n".getBytes());
		body.write("\r\n".getBytes());
		body.write("true".getBytes());
		body.write("\r\n".getBytes());

		// componentType
		if (deployer.getComponentType() != null) {
			body.write(boundary.getBytes());
			body.write("\r\n".getBytes());
			body.write("Content-Disposition: form-data; name=\"componentType\"".getBytes());
			body.write("\r\n".getBytes());
			body.write("\r\n".getBytes());
			body.write(deployer.getComponentType().getBytes());
			body.write("\r\n".getBytes());
		}

		body.write(boundary.getBytes());
		body.write("\r\n".getBytes());
		body.write(("Content-Disposition: form-data; name=\"widget\"; filename=\"" + deployer.getIwidget().getNormalizedFileName() + "\"")
				.getBytes());
		body.write("\r\n".getBytes());
		body.write("Content-Type: application/zip".getBytes());
		body.write("\r\n".getBytes());
		body.write("\r\n".getBytes());

		// Copies the package stream to the body in 4096-byte chunks, writing len bytes per read
		// until read returns -1.
		byte[] buf = new byte[4096];
		int len = 0;
		while ((len = input.read(buf)) != -1) {
			body.write(buf, 0, len);
		}
		body.write("\r\n".getBytes());
		// The closing delimiter has no trailing CRLF, so the body ends right after the two dashes.
		body.write((boundary + "--").getBytes());
	}
	
}
