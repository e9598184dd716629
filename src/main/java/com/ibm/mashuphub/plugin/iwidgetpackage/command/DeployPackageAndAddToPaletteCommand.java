/*
 * Builds a multipart body that uploads the package as a zip file part named widget. The file part
 * is preceded by category when it is non-null and non-empty, and by componentType when it is
 * non-null. The body has no onlyDeploy field. CheckDeployStatusCommand pushes this command when
 * the package was not yet deployed and both onlyDeploy and forceDeploy are "".
 */
package com.ibm.mashuphub.plugin.iwidgetpackage.command;

import com.ibm.mashuphub.plugin.iwidgetpackage.IWidgetDeployer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DeployPackageAndAddToPaletteCommand extends DeploySvrBaseCommand {

	@Override
	protected void fillStream(ByteArrayOutputStream body, IWidgetDeployer deployer, InputStream input) throws IOException {
	
		String boundary = "--" + deployer.getBoundaryString();
	
		if (deployer.getCategory() != null && !"".equals(deployer.getCategory())) {
			body.write(boundary.getBytes());
			body.write("\r\n".getBytes());
			body.write("Content-Disposition: form-data; name=\"category\"".getBytes());
			body.write("\r\n".getBytes());
			body.write("\r\n".getBytes());
			body.write(deployer.getCategory().getBytes());
			body.write("\r\n".getBytes());
		}
	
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
		// The filename comes from the package's normalized file name, and the part is declared as
		// application/zip.
		body.write(("Content-Disposition: form-data; name=\"widget\"; filename=\"" + deployer.getIwidget().getNormalizedFileName() + "\"")
				.getBytes());
		body.write("\r\n".getBytes());
		body.write("Content-Type: application/zip".getBytes());
		body.write("\r\n".getBytes());
		body.write("\r\n".getBytes());
	
		// Copies the package stream in 4096-byte chunks until read returns -1. Only the len bytes
		// actually read are written, so a short final read adds no stale buffer bytes. An empty
		// stream yields an empty file part.
		byte[] buf = new byte[4096];
		int len = 0;
		while ((len = input.read(buf)) != -1) {
			body.write(buf, 0, len);
		}
		// CRLF ends the file data before the closing delimiter.
		body.write("\r\n".getBytes());
	
		body.write((boundary + "--").getBytes());
	}
	
}
