/*
 * Installs the WSDL plugin's four sample entries; the other lifecycle methods only log. For each
 * sample, install() creates the catalog object and stores the bundled WSDL as a resource. It then
 * copies the WSDL to a temporary work area so WSDLParser can read it from a path. Finally it
 * records the endpoint, namespace, upload choice and the chosen operation's parameter values on
 * the object. The per-sample data lives in parallel arrays indexed by the same loop counter, and a
 * failure in one sample is logged without stopping the rest.
 */
package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.controller.PluginController;
import com.ibm.mashuphub.core.runtime.DefaultPlugin;
import com.ibm.mashuphub.core.runtime.IInstallable;
import com.ibm.mashuphub.core.runtime.ILog;
import com.ibm.mashuphub.core.runtime.IPluginDescriptor;
import com.ibm.mashuphub.core.runtime.PlatformObjects;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ParametersTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.ResourcesTable;
import com.ibm.mashuphub.plugin.wsdl.utils.WSDLUtils;
import com.ibm.mashuphub.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class WSDLPlugin extends DefaultPlugin implements IInstallable {
	public WSDLPlugin(IPluginDescriptor descriptor) {
		super(descriptor);
	}

	@Override
	public void install() {
		/**
		 * For each sample: create the object, store the sample WSDL as a resource,
		 * parse it and set the plugin attributes and parameters of the chosen operation.
		 */
		ILog logger = getLog();
		String pluginId = getDescriptor().getId();
		PluginHelper.getUserNameForInstall();
		Messages msgObj = Messages.createMsg("com.ibm.mashuphub.plugin.wsdl.nls.wsdl", PlatformObjects.getLocale());
		logger.log(pluginId, "CDHFD1600I", ILog.INFO, "Installing WSDL plugin...", null);
		String filename = null;
		ResourcesTable restab = null;
		byte[] content = null;
		// Every array from here to opParamValue is indexed by the sample number j, so entry j of
		// each describes one sample; the loop runs filenames.length times, so all of them must
		// hold four entries in the same order.
		String titles[] = {
				msgObj.getString("wsdl.sample1.title"),
				msgObj.getString("wsdl.sample2.title"),
				msgObj.getString("wsdl.sample3.title"),
				msgObj.getString("wsdl.sample4.title")};
		// Each fixed id is passed as the last argument of createObject for the sample at the same
		// index.
		String uuids[] = {
				"4e2afa39-1027-358c-9dd3-88165222d553",
				"5b5ed8b9-5d98-310f-8c1f-69dc1f9316a1",
				"22775267-ff61-3cce-9749-6482ab203032",
				"e34236a3-cc1c-3215-9fe2-3bb6e68deba3"};
		String descs[] = {
				msgObj.getString("wsdl.sample1.desc"),
				msgObj.getString("wsdl.sample2.desc"),
				msgObj.getString("wsdl.sample3.desc"),
				msgObj.getString("wsdl.sample4.desc")};
		String tags[] = {msgObj.getString("wsdl.sample1.tag"), msgObj.getString("wsdl.sample2.tag"), msgObj.getString("wsdl.sample3.tag"), msgObj.getString("wsdl.sample4.tag")};
		String uid = PluginHelper.getUserNameForInstall();
		ObjectTable objTable = new ObjectTable();
		final PlugindataTable pdTable = new PlugindataTable();
		ParametersTable pTable = new ParametersTable();
		// filenames names the bundled file read from the plugin's sample directory, while
		// uploadFormFilenames is what the entry records as its source. For the stock quote sample
		// the bundled file is parsed, but a remote address is recorded with upload type url.
		final String filenames[] = {"country.wsdl", "country.wsdl", "stockquote.wsdl", "periodictable.wsdl"};
		final String uploadFormFilenames[] = {"country.wsdl","country.wsdl","http://www.webservicex.net/stockquote.asmx?wsdl", "periodictable.wsdl"};
		final String uploadFormTypes[] = {"upload", "upload", "url", "upload"};
		String opName[] = {"GetGMTbyCountry", "GetCountries", "GetQuote", "GetAtomicNumber"};
		// One value per parameter of the operation named at the same index, matched by position;
		// GetCountries takes none, so its array is empty.
		String opParamValue[][] = {{"Belarus"}, new String[0], {"ibm"}, {"Argon"}};
		for (int j = 0; j < filenames.length; j++) {
			String objectid = null;
			try {
				objectid = PluginHelper.createObject(uid, titles[j], descs[j], "1.0", tags[j], pluginId, true, uuids[j]);
				String url = PluginController.createGenerationURL(ConfigFileHelper.getBaseURL(), objectid, pluginId);
				filename = filenames[j];
				String file = "/server/plugins/" + getDescriptor().getDir() + "/sample/" + filename;
				content = Util.readBytesFromResource(file);
				restab = new ResourcesTable();
				restab.setResource(objectid, filename, "text/xml", content);
				WSDLUtils.createTempWorkAreaDir(pluginId, objectid);
				String workAreaPath = WSDLUtils.getTempWorkAreaDir(pluginId, objectid);
				String wsdlUrl = workAreaPath + filename;
		        // The parser reads from a file path, so the bundled bytes are first written into
		        // the object's temporary work area; the finally closes the stream even if the
		        // write fails.
		        FileOutputStream  fos = new FileOutputStream(wsdlUrl);
				try {
					fos.write(content);
					fos.flush();
				} finally {
					fos.close();
				}
				WSDLParser parser = new WSDLParser();
				parser.parse(wsdlUrl);
				List<SoapOperation> operations = null;
				operations = parser.getOperations();
				// The temporary copy and work area are dropped once parsing is done; the
				// operations, endpoint and namespace are read from the parser after that.
				File tmp = new File(wsdlUrl);
				tmp.delete();
				WSDLUtils.removeTempWorkAreaDir(pluginId, objectid);

				// Done parsing the WSDL, initialize your object's plugindata and parameter table
				String endpoint = parser.getServiceEndpoint();
				String targetNamespace = parser.getTargetNamespace();
				pdTable.setAttribute(objectid, pluginId, uid, "endpoint", endpoint);
				pdTable.setAttribute(objectid, pluginId, uid, "targetNamespace", targetNamespace);
				// Upload samples store the file name under filedata and URL samples store the
				// address under url; uploadOption then tells the upload form bean which of the two
				// applies.
				if ("upload".equals(uploadFormTypes[j])) {
					pdTable.setAttribute(objectid, pluginId, uid, "filedata", uploadFormFilenames[j]);
				} else {
					pdTable.setAttribute(objectid, pluginId, uid, "url", uploadFormFilenames[j]);
				}
				pdTable.setAttribute(objectid, pluginId, uid, "uploadOption", uploadFormTypes[j]);

				// Initialize parameter table with parameters of chosen operation
				SoapOperation operation = null;
				List<OperationParameter> parameters = null;
				String op = opName[j];
				String[] paramValue = opParamValue[j];
				int i;
				String inputXML = null;
				// Finds the operation whose display name equals opName[j], builds its sample
				// request XML and takes the parameter list from that XML; the first match wins.
				for (i = 0; i < operations.size(); i++) {
					if (op.equals(operations.get(i).getDisplayName())) {
						operation = operations.get(i);
						inputXML = parser.getXmlInstance(operation);
						parameters = XSDTypeUtils.getOperationParameters(inputXML);
						break;
					}
				}
				// Parameter i gets paramValue[i], so opParamValue[j] needs at least as many
				// entries as the operation has parameters; for GetQuote, for example, the first
				// parameter gets ibm. Each parameter is stored with its local type and the Y flag.
				for (i = 0; i < parameters.size(); i++) {
					OperationParameter param = parameters.get(i);
					param.setValue(paramValue[i]);
					pTable.setParameter(objectid, param.getName(), param.getLocalType(),
							param.getValue(), uid, param.getLocalType(), "Y", 0, null, param.getName());
				}
				// The selected operation, its parameters and the request XML are kept on the entry
				// under fixed keys, next to the table rows written above.
				WsdlEditorPlugin.setJavaResource(operation, "selected_operation", PluginHelper.getEntryById(objectid));
				WsdlEditorPlugin.setJavaResource(parameters, "selected_operation_parameters", PluginHelper.getEntryById(objectid));
				WsdlEditorPlugin.setJavaResource(inputXML, "soap_query", PluginHelper.getEntryById(objectid));
				// The generation URL built at the start of the iteration is stored, and the object
				// is marked saved, only after all its data is in place.
				objTable.updateUrl(objectid, url);
				objTable.setSaved(objectid, 1);
				Util.saveObjectDetailsForSamples(objectid);
			} catch (Throwable e) {
				// Catching Throwable keeps the loop going, so one broken sample does not stop the
				// remaining ones; the catch does not remove the object already created for that
				// sample.
				logger.log(pluginId, "CDHFD1300E", ILog.ERROR, "Install failure:  (" + titles[j] + "): ", e);
			}
		}
	}

	/**
	 * Uninstall, startup and shutdown only write an info log entry; they create and release
	 * nothing.
	 */
	@Override
	public void uninstall() {
		ILog logger = getLog();
		logger.log(getDescriptor().getId(), "CDHFD1600I", ILog.INFO, "Uninstalling WSDL plugin...", null);
	}

	@Override
	public void startup() {
		ILog logger = getLog();
		logger.log(getDescriptor().getId(), "CDHFD1600I", ILog.INFO, "Starting WSDL plugin...", null);
	}

	@Override
	public void shutdown() {
		ILog logger = getLog();
		logger.log(getDescriptor().getId(), "CDHFD1600I", ILog.INFO, "Shutting down WSDL plugin...", null);
	}
}
