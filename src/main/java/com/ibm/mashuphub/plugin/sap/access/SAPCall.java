/*
 * Wraps one remote function call. The constructor looks up the function template in SAPConnect's
 * repository and builds a JCO.Function from it. Callers set import values, call execute, and then
 * read the imports, exports and tables back as JDOM elements. Conversion recurses through the
 * data: a structure becomes an element with one child per field, a table becomes one child element
 * per row, and any other field becomes a text element.
 */
package com.ibm.mashuphub.plugin.sap.access;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

import org.jdom.Element;

/**
 * Handle to SAP RFCs
 *
 */
public class SAPCall
{
	/**
	 * The same function object carries the import values set before execute and the results read
	 * after it.
	 */
	private JCO.Function function;
	private IFunctionTemplate functionTemplate;
	private SAPConnect sapConnect;

	/**
	 * @param sapConnect
	 * @param functionName
	 */
	public SAPCall (SAPConnect sapConnect, String functionName)
	{
		this.sapConnect = sapConnect;

		// getFunctionTemplate wraps repository exceptions in a RuntimeException, so a failed
		// lookup throws an unchecked exception here.
		functionTemplate = sapConnect.getFunctionTemplate(functionName);
		function = new JCO.Function(functionTemplate);
	}

	/**
	 * Execute call
	 */
	public void execute ()
	{
		// The client is the single connection held by SAPConnect, released right after the call.
		JCO.Client client = sapConnect.getClient();
		client.execute(function);
		sapConnect.releaseClient(client);
	}

	/**
	 * @param data
	 */
	public void getTableXML(Element data)
	{
		JCO.ParameterList tableParameterList = function
				.getTableParameterList();
		// A null list means the function has no table parameters, so data is left unchanged.
		if (tableParameterList == null)
			return;
		traverseList(data, tableParameterList);
	}

	/**
	 * @param data
	 */
	public void getExportXML(Element data)
	{
		JCO.ParameterList exportParameterList = function
				.getExportParameterList();
		if (exportParameterList == null)
			return;
		traverseList(data, exportParameterList);
	}

	/**
	 * @param data
	 */
	public void getImportXML(Element data)
	{
		JCO.ParameterList importParameterList = function
				.getImportParameterList();
		if (importParameterList == null)
			return;
		traverseList(data, importParameterList);
	}

	/**
	 * Each field becomes a child element named after it; for example, structure field ADDR with
	 * CITY "X" gives <ADDR><CITY>X</CITY></ADDR>.
	 */
	private void traverseList(Element data,
			JCO.ParameterList paramList)
	{
		JCO.FieldIterator e = paramList.fields();
		while (e.hasMoreElements())
		{
			JCO.Field field = e.nextField();
			String name = field.getName();
			int type = field.getType();
			if (type == JCO.TYPE_STRUCTURE)
			{
				Element child = new Element(name);
				data.addContent(child);
				getStructureData(child, field.getStructure());
			} else if (type == JCO.TYPE_TABLE)
			{
				Element child = new Element(name);
				data.addContent(child);
				getTableData(child, field.getTable());
			} else
			{
				Element child = new Element(name);
				data.addContent(child);
				child.setText(field.getString());
			}
		}

	}

	private void getStructureData(Element data, JCO.Structure s)
	{
		JCO.FieldIterator e = s.fields();
		traverseField(data, e);
	}

	private void getTableData(Element data, JCO.Table table)
	{

		// setRow moves the table cursor, so fields() then reads row i; with two rows this appends
		// two elements named after the table.
		for (int i = 0; i < table.getNumRows(); i++)
		{
			table.setRow(i);
			Element row = new Element(table.getName());
			data.addContent(row);
			JCO.FieldIterator e = table.fields();
			traverseField(row, e);
		}
	}

	/**
	 * Same per-field conversion as traverseList, but driven by a field iterator so structures and
	 * table rows can share it.
	 */
	private void traverseField(Element data, JCO.FieldIterator iterator)
	{
		JCO.FieldIterator e = iterator;
		while (e.hasMoreElements())
		{
			JCO.Field field = e.nextField();

			int type = field.getType();
			String name = field.getName();
			if (type == JCO.TYPE_STRUCTURE)
			{
				Element child = new Element(name);
				data.addContent(child);
				getStructureData(child, field.getStructure());
			} else if (type == JCO.TYPE_TABLE)
			{
				Element child = new Element(name);
				data.addContent(child);
				getTableData(child, field.getTable());
			} else
			{
				Element child = new Element(name);
				data.addContent(child);
				child.setText(field.getString());
			}
		}
	}

	/**
	 * Static form of getStructureData that recurses through getStructure and getTable instead.
	 */
	private static void getStructure(Element data, JCO.Structure s)
	{
		JCO.FieldIterator e = s.fields();
		while (e.hasMoreElements())
		{
			JCO.Field field = e.nextField();

			int type = field.getType();
			String name = field.getName();
			if (type == JCO.TYPE_STRUCTURE)
			{
				Element child = new Element(name);
				data.addContent(child);
				getStructure(child, field.getStructure());
			} else if (type == JCO.TYPE_TABLE)
			{
				Element child = new Element(name);
				data.addContent(child);
				getTable(child, field.getTable());
			} else
			{
				Element child = new Element(name);
				data.addContent(child);
				child.setText(field.getString());
			}
		}
	}

	/**
	 * Static form of getTableData; each row's fields are converted inline with the same three
	 * cases.
	 */
	private static void getTable(Element data, JCO.Table table)
	{
		for (int i = 0; i < table.getNumRows(); i++)
		{
			table.setRow(i);
			Element row = new Element(table.getName());
			data.addContent(row);
			JCO.FieldIterator e = table.fields();
			while (e.hasMoreElements())
			{
				JCO.Field field = e.nextField();

				int type = field.getType();
				String name = field.getName();
				if (type == JCO.TYPE_STRUCTURE)
				{
					Element child = new Element(name);
					row.addContent(child);
					getStructure(child, field.getStructure());
				} else if (type == JCO.TYPE_TABLE)
				{
					Element child = new Element(name);
					row.addContent(child);
					getTable(child, field.getTable());
				} else
				{
					Element child = new Element(name);
					row.addContent(child);
					child.setText(field.getString());
				}
			}
		}
	}

	/**
	 * Sets an import value; dotted names address fields inside nested structures.
	 *
	 * @param name parameter name
	 * @param value parameter value
	 */
	public void setImportsValue (String name, String value)
	{

		// The list is typed Object and cast to JCO.Record, so getStructure and setValue serve both
		// it and nested structures. "HEAD.TYPE" descends into HEAD and sets TYPE there. A name
		// beginning with "." has indexOf 0, so it is not split.
		Object importParameterList = function
				.getImportParameterList();
		while (name.indexOf(".") > 0)
		{
			int i = name.indexOf(".");
			String structName = name.substring(0, i);
			name = name.substring(i + 1);
			importParameterList = ((JCO.Record)importParameterList)
					.getStructure(structName);
		}
		((JCO.Record)importParameterList).setValue(value, name);
	}

}
