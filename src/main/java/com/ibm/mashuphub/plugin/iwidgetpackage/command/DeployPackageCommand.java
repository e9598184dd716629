/*
 * Builds a multipart body that sends onlyDeploy as "true", componentType when it is non-null, and
 * the package as a zip file part named widget. CheckDeployStatusCommand pushes this command when
 * the package was not deployed and the deployer set onlyDeploy to "true" with forceDeploy "".
 */
package com.ibm.mashuphub.plugin.iwidgetpackage.command;

import com.ibm.mashuphub.plugin.iwidgetpackage.IWidgetDeployer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DeployPackageCommand extends DeploySvrBaseCommand {

	@Override
	protected void fillStream(ByteArrayOutputStream body, IWidgetDeployer deployer, InputStream input) throws IOException {
	
		String boundary = "--" + deployer.getBoundaryString();
	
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

		body.write(boundary.getBytes());
		body.write("\r\n".getBytes());
		body.write(("Content-Disposition: form-data; name=\"widget\"; filename=\"" + deployer.getIwidget().getNormalizedFileName() + "\"")
				.getBytes());
		body.write("\r\n".getBytes());
		body.write("Content-Type: application/zip".getBytes());
		body.write("\r\n".getBytes());
		body.write("\r\n".getBytes());
	
		// Reads the package stream to its end in 4096-byte chunks, writing only the bytes each
		// read returned.
		byte[] buf = new byte[4096];
		int len = 0;
		while ((len = input.read(buf)) != -1) {
			body.write(buf, 0, len);
		}
		body.write("\r\n".getBytes());
	
		// The CRLF before this line separates the closing delimiter from the zip bytes.
		body.write((boundary + "--").getBytes());
	}
	
}
