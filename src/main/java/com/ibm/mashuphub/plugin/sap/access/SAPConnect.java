package com.ibm.mashuphub.plugin.sap.access;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Class providing JCO access to SAP servers
 * 
 */
public class SAPConnect
{

	/**
	 * Standard JCo client property keys read by JCO.createClient.
	 */
	public static final String JCO_CLIENT_PROP = "jco.client.client";
	public static final String JCO_APPSERVER_PROP = "jco.client.ashost";
	public static final String JCO_PASSWORD_PROP = "jco.client.passwd";
	public static final String JCO_SYSNR_PROP = "jco.client.sysnr";
	public static final String JCO_USER_PROP = "jco.client.user";
	public static final String JCO_LANG_PROP = "jco.client.lang";

	/**
	 * Element names of the document getOutput builds:
	 * <OUTPUT><IMPORTS/><EXPORTS/><TABLES/></OUTPUT>.
	 */
	private static final String OUTPUT_ELEMENT = "OUTPUT";
	private static final String IMPORTS_ELEMENT = "IMPORTS";
	private static final String EXPORTS_ELEMENT = "EXPORTS";
	private static final String TABLES_ELEMENT = "TABLES";

	// Define a connection variable.
	private JCO.Client mConnection;
	private final IRepository repository;

	/**
	 * Connects to the SAP server described by the given JCO properties.
	 */
	public SAPConnect (Properties properties)
	{

		// The connection is opened at construction. The repository is bound to this client, so
		// every function template is looked up through it.
		mConnection = JCO.createClient(properties);
		mConnection.connect();
		// Attach the repository to the client.
		repository = JCO.createRepository("myRepository", mConnection);
	}

	private SAPCall createSAPCall (String functionName)
	{

		return new SAPCall(this, functionName);
	}

	/**
	 * @return Client
	 */
	public JCO.Client getClient ()
	{
		// Every SAPCall made by this instance runs on this single connection.
		return mConnection;
	}

	/**
	 * @param functionName
	 * @return IFunctionTemplate
	 */
	public IFunctionTemplate getFunctionTemplate (String functionName)
	{
		try
		{
			return getRepository().getFunctionTemplate(functionName);
		} catch (Exception e)
		{
			// A failed lookup is rethrown unchecked, so the SAPCall constructor declares no
			// exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return IRepository
	 */
	public IRepository getRepository ()
	{
		return repository;
	}

	/**
	 * @param client
	 *            the connection
	 */
	public void releaseClient (JCO.Client client)
	{
		JCO.releaseClient(client);
	}

	/**
	 * Execute RFC with list of import parameters.
	 * 
	 * @param funcName the RFC/function name
	 * @param importValues list of parameters
	 * @return xml output
	 */
	public String getXMLOutput (String funcName,
			List<SimpleNameValuePair> importValues)
	{

		// XMLOutputter's default format is used, so the string is not pretty-printed.
		Element outputElement = getOutput(funcName, importValues);

		XMLOutputter outputter = new XMLOutputter();
		return outputter.outputString(outputElement);
	}

	/**
	 * Import pairs are applied in list order, so a later pair with the same name overwrites an
	 * earlier one. Imports are read back after execute, together with exports and tables.
	 */
	private Element getOutput (String funcName,
			List<SimpleNameValuePair> importValues)
	{
		SAPCall sapCall = createSAPCall(funcName);
		Iterator<SimpleNameValuePair> i = importValues.iterator();
		while (i.hasNext())
		{
			SimpleNameValuePair nvp = i.next();
			sapCall.setImportsValue(nvp.name, nvp.value);
		}
		sapCall.execute();

		Element data = new Element(OUTPUT_ELEMENT);
		Element imports = new Element(IMPORTS_ELEMENT);
		data.addContent(imports);
		sapCall.getImportXML(imports);
		Element exports = new Element(EXPORTS_ELEMENT);
		data.addContent(exports);
		sapCall.getExportXML(exports);
		Element table = new Element(TABLES_ELEMENT);
		data.addContent(table);
		sapCall.getTableXML(table);

		return data;
	}

	/**
	 * Execute RFC with list of import parameters.
	 * 
	 * @param funcName the RFC name.
	 * @param importValues list of parameters.
	 * @return Element with XML data
	 */
	public Element getTables (String funcName,
			List<SimpleNameValuePair> importValues)
	{

		// Each of getTables, getExports and getImports builds and executes its own call. Asking
		// for tables and then exports runs the function twice.
		SAPCall sapCall = createSAPCall(funcName);
		Iterator<SimpleNameValuePair> i = importValues.iterator();
		while (i.hasNext())
		{
			SimpleNameValuePair nvp = i.next();
			sapCall.setImportsValue(nvp.name, nvp.value);
		}
		sapCall.execute();

		Element data = new Element(TABLES_ELEMENT);

		sapCall.getTableXML(data);

		return data;
	}

	/**
	 * @param funcName
	 * @param importValues
	 * @return Element
	 */
	public Element getExports (String funcName,
			List<SimpleNameValuePair> importValues)
	{

		SAPCall sapCall = createSAPCall(funcName);
		Iterator<SimpleNameValuePair> i = importValues.iterator();
		while (i.hasNext())
		{
			SimpleNameValuePair nvp = i.next();
			sapCall.setImportsValue(nvp.name, nvp.value);
		}
		sapCall.execute();

		Element data = new Element(EXPORTS_ELEMENT);

		sapCall.getExportXML(data);

		return data;
	}

	/**
	 * @param funcName
	 * @param importValues
	 * @return Element
	 */
	public Element getImports (String funcName,
			List<SimpleNameValuePair> importValues)
	{

		SAPCall sapCall = createSAPCall(funcName);
		Iterator<SimpleNameValuePair> i = importValues.iterator();
		while (i.hasNext())
		{
			SimpleNameValuePair nvp = i.next();
			sapCall.setImportsValue(nvp.name, nvp.value);
		}
		sapCall.execute();

		Element data = new Element(IMPORTS_ELEMENT);
		sapCall.getImportXML(data);

		return data;
	}

	/**
	 * Calls a function and prints its output:
	 * SAPConnect host user password client sysnr lang function [import_param_name=value ...]
	 * (a dotted name sets a field of an import structure).
	 * @param args
	 */
	public static void main (String[] args)
	{
		/** Create and initialize the ClientProperties for JCO connection */
		Properties connectionProperties = new Properties();

		connectionProperties.setProperty(
				SAPConnect.JCO_APPSERVER_PROP, args[0]);
		connectionProperties.setProperty(SAPConnect.JCO_USER_PROP,
				args[1]);
		connectionProperties.setProperty(
				SAPConnect.JCO_PASSWORD_PROP, args[2]);
		connectionProperties.setProperty(
				SAPConnect.JCO_CLIENT_PROP, args[3]);
		connectionProperties.setProperty(
				SAPConnect.JCO_SYSNR_PROP, args[4]);
		connectionProperties.setProperty(SAPConnect.JCO_LANG_PROP,
				args[5]);
		SAPConnect sapConnect = new SAPConnect(connectionProperties);

		List<SimpleNameValuePair> list = new ArrayList<SimpleNameValuePair>();
		XMLOutputter outputter = new XMLOutputter();

		for (int i = 7; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			list.add(new SimpleNameValuePair(args[i].substring(0, eq),
					args[i].substring(eq + 1)));
		}

		// main belongs to this class, so it can call the private getOutput directly.
		Element outputElement = sapConnect.getOutput(
				args[6], list);

		System.out.println("Output of BAPI call = "
				+ outputter.outputString(outputElement));

	}

}
