/*
 * Builds a multipart body that redeploys the package. It writes category when non-null and
 * non-empty, forceDeploy fixed to "true", componentType when non-null, and then the package as a
 * zip file part named widget. It has no onlyDeploy field, unlike ReplacePackageCommand. It does
 * not override postAction, so nothing is pushed after it.
 */
package com.ibm.mashuphub.plugin.iwidgetpackage.command;

import com.ibm.mashuphub.plugin.iwidgetpackage.IWidgetDeployer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReplacePackageAndAddToPaletteCommand extends DeploySvrBaseCommand {

	@Override
	protected void fillStream(ByteArrayOutputStream body, IWidgetDeployer deployer, InputStream input) throws IOException {

		String boundary = "--" + deployer.getBoundaryString();

		// category
		if (deployer.getCategory() != null && !"".equals(deployer.getCategory())) {
			body.write(boundary.getBytes());
			body.write("\r\n".getBytes());
			body.write("Content-Disposition: form-data; name=\"category\"".getBytes());
			body.write("\r\n".getBytes());
			body.write("\r\n".getBytes());
			body.write(deployer.getCategory().getBytes());
			body.write("\r\n".getBytes());
		}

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

		// Streams the package in 4096-byte chunks until end of stream. If a read throws, invoke
		// records an error.
		byte[] buf = new byte[4096];
		int len = 0;
		while ((len = input.read(buf)) != -1) {
			body.write(buf, 0, len);
		}
		// A CRLF closes the file data, then the boundary with trailing dashes ends the body.
		body.write("\r\n".getBytes());
		body.write((boundary + "--").getBytes());
	}
	
}
