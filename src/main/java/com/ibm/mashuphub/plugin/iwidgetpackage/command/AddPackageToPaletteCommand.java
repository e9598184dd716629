/*
 * Builds the multipart form body for a request that carries only text fields and no package file.
 * componentName and category are written only when they are non-null and non-empty, and
 * componentType whenever it is non-null. CheckDeployStatusCommand pushes this command when the
 * package was already deployed and useComponentName is "true".
 */
package com.ibm.mashuphub.plugin.iwidgetpackage.command;

import com.ibm.mashuphub.plugin.iwidgetpackage.IWidgetDeployer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AddPackageToPaletteCommand extends DeploySvrBaseCommand {

	@Override
	protected void fillStream(ByteArrayOutputStream body, IWidgetDeployer deployer, InputStream input) throws IOException {

		// Each part opens with two dashes plus the deployer's boundary, while the Content-Type
		// header set in invoke uses the bare boundary string.
		String boundary = "--" + deployer.getBoundaryString();

		if (deployer.getIwidget().getComponentName() != null && !"".equals(deployer.getIwidget().getComponentName())) {
			body.write(boundary.getBytes());
			body.write("\r\n".getBytes());
			body.write("Content-Disposition: form-data; name=\"componentName\"".getBytes());
			body.write("\r\n".getBytes());
			body.write("\r\n".getBytes());
			body.write(deployer.getIwidget().getComponentName().getBytes());
			body.write("\r\n".getBytes());
		}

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

		// The closing delimiter is the boundary followed by two dashes. When no field qualifies,
		// the body is this delimiter alone.
		body.write((boundary + "--").getBytes());
	}
	
}
