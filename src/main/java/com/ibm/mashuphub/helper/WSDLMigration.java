package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ConnectionsTable;
import com.ibm.mashuphub.plugin.wsdl.OperationParameter;
import com.ibm.mashuphub.plugin.wsdl.SoapOperation;
import com.ibm.mashuphub.plugin.wsdl.WsdlPluginConstants;
import com.ibm.mashuphub.plugin.wsdl.XSDSchemaParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Brings a Web Service feed made by hub 1.0 to the form the 1.1 plug-in runs. A 1.0 feed keeps its
 * selected operation and its parameters (as entry parameters) but no request template, and names
 * its HTTP login connection by id. The migration writes the request template (the operation element
 * in the service's namespace, one child element a parameter, holding the parameter's placeholder),
 * the parameter list with the values of the entry parameters, and names the connection as 1.1
 * looks it up (service:plugin:object:connid). A feed that already has a template is left as it is.
 */
public class WSDLMigration {

	private static final Log log = LogFactory.getLog(WSDLMigration.class);

	private static final String SELECTED_OPERATION = "selected_operation"; //$NON-NLS-1$

	private static final String SELECTED_OPERATION_PARAMETERS = "selected_operation_parameters"; //$NON-NLS-1$

	private static final String SOAP_QUERY = "soap_query"; //$NON-NLS-1$

	private static final String TARGET_NAMESPACE = "targetNamespace"; //$NON-NLS-1$

	public void migrateWSFeed(String objectId) throws Exception {
		Entry entry = PluginHelper.getEntryByID(objectId);
		if (entry == null)
			throw new HubException("No catalog entry " + objectId); //$NON-NLS-1$
		if (entry.getResource(SOAP_QUERY) != null)
			return;
		Resource opResource = entry.getResource(SELECTED_OPERATION);
		if (opResource == null) {
			log.info("Feed " + objectId + " has no operation selected: nothing to migrate"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(opResource.loadResource()));
		SoapOperation operation = (SoapOperation) in.readObject();
		in.close();

		String ns = entry.getAttribute(TARGET_NAMESPACE);
		StringBuilder body = new StringBuilder("<ns1:").append(operation.getName()).append(" xmlns:ns1=\"") //$NON-NLS-1$ //$NON-NLS-2$
				.append(ns == null ? "" : ns.replace("&", "&amp;").replace("\"", "&quot;")).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		ArrayList<OperationParameter> parameters = new ArrayList<OperationParameter>();
		for (Parameter p : entry.getOrderedParameters()) {
			String type = p.getType() == null ? "string" : p.getType().substring(p.getType().indexOf(':') + 1); //$NON-NLS-1$
			parameters.add(new OperationParameter(p.getName(), type, p.getDefaultValue()));
			body.append('<').append(p.getName()).append('>').append(XSDSchemaParser.VARIABLE_PREFIX).append(p.getName())
					.append("</").append(p.getName()).append('>'); //$NON-NLS-1$
		}
		body.append("</ns1:").append(operation.getName()).append('>'); //$NON-NLS-1$
		store(entry, SOAP_QUERY, body.toString());
		store(entry, SELECTED_OPERATION_PARAMETERS, parameters);

		String connId = entry.getAttribute(WsdlPluginConstants.ATTR_CONN_ID);
		if (WsdlPluginConstants.AUTH_ON.equals(entry.getAttribute(WsdlPluginConstants.ATTR_AUTH_SERVICE)) && connId != null) {
			Map<String, String> values = new HashMap<String, String>();
			values.put(ConnectionsTable.CNAME_COLUMN, WsdlPluginConstants.SERVICE_SUFFIX + ":" + entry.getPluginId() + ":" //$NON-NLS-1$ //$NON-NLS-2$
					+ objectId + ":" + WsdlPluginConstants.ATTR_CONN_ID); //$NON-NLS-1$
			new ConnectionsTable().update(values, new IntParamSQL(ConnectionsTable.ID_COLUMN + " = ?", connId)); //$NON-NLS-1$
		}
	}

	/** Stores the object, Java-serialized, as the entry's resource of the name. */
	private void store(Entry entry, String name, Object obj) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bos);
		os.writeObject(obj);
		os.close();
		Resource res = new Resource();
		res.setMimetype("application/java"); //$NON-NLS-1$
		res.setObjectid(entry.getObjectId());
		res.setFilename(name);
		res.uploadResource(bos.toByteArray());
		entry.addResource(name, res);
	}
}
