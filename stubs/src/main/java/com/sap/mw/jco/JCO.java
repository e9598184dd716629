// Stand-in for SAP Java Connector 2 (JCo, com.sap.mw.jco): the client, repository, function and
// parameter-list calls that the SAP access tool (com.ibm.mashuphub.plugin.sap.access) makes. The SAP
// system is local: its repository holds the test functions STFC_CONNECTION and STFC_STRUCTURE, which
// run on the call's import parameters and the client's logon data.
package com.sap.mw.jco;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Entry point of the connector: clients, repositories and the data types of parameters.
 */
public class JCO {

	public static final int TYPE_CHAR = 0;
	public static final int TYPE_INT = 8;
	public static final int TYPE_STRUCTURE = 17;
	public static final int TYPE_TABLE = 99;

	/** @return a client with the logon data of the properties (jco.client.ashost, client, user, passwd, sysnr, lang) */
	public static Client createClient(Properties properties) {
		return new Client(properties);
	}

	/** @return the function repository of the system the client is connected to */
	public static IRepository createRepository(String name, Client client) {
		return new Repository(client);
	}

	/** Hands a client back; a client of its own (not pooled) stays connected. */
	public static void releaseClient(Client client) {
	}

	/** An error of the connector or the system. */
	public static class Exception extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public Exception(String message) {
			super(message);
		}
	}

	/** A connection to the system. */
	public static class Client {
		private final Properties properties;
		private boolean connected;

		Client(Properties properties) {
			this.properties = properties;
		}

		/** Logs on; the server, client and user must be given. */
		public void connect() {
			for (String key : new String[] { "jco.client.ashost", "jco.client.client", "jco.client.user" }) {
				String value = properties.getProperty(key);
				if (value == null || value.trim().length() == 0) {
					throw new Exception("Logon data incomplete: " + key);
				}
			}
			connected = true;
		}

		/** Runs the function on the system: its export and table parameters then hold the results. */
		public void execute(Function function) {
			if (!connected) {
				throw new Exception("The client is not connected");
			}
			function.template.run(this, function);
		}

		String logon(String key) {
			return properties.getProperty("jco.client." + key, "");
		}
	}

	static class Repository implements IRepository {
		private final Client client;

		Repository(Client client) {
			this.client = client;
		}

		public IFunctionTemplate getFunctionTemplate(String functionName) {
			if (!Template.NAMES.contains(functionName.toUpperCase())) {
				throw new Exception("Function " + functionName + " not found in the repository of " + client.logon("ashost"));
			}
			return new Template(functionName.toUpperCase());
		}
	}

	/** The system's functions: their parameters and what they do. */
	static class Template implements IFunctionTemplate {
		static final List<String> NAMES = List.of("STFC_CONNECTION", "STFC_STRUCTURE");

		final String name;

		Template(String name) {
			this.name = name;
		}

		/** The test structure RFCTEST: two character fields and an integer. */
		static Structure rfctest(String name) {
			Structure s = new Structure(name);
			s.add("RFCCHAR1", TYPE_CHAR, "").add("RFCCHAR4", TYPE_CHAR, "").add("RFCINT4", TYPE_INT, Integer.valueOf(0));
			return s;
		}

		void define(Function f) {
			if ("STFC_CONNECTION".equals(name)) {
				f.imports.add("REQUTEXT", TYPE_CHAR, "");
				f.exports.add("ECHOTEXT", TYPE_CHAR, "").add("RESPTEXT", TYPE_CHAR, "");
			} else {
				f.imports.add("IMPORTSTRUCT", TYPE_STRUCTURE, rfctest("IMPORTSTRUCT"));
				f.exports.add("ECHOSTRUCT", TYPE_STRUCTURE, rfctest("ECHOSTRUCT")).add("RESPTEXT", TYPE_CHAR, "");
				f.tables = new ParameterList("TABLES");
				f.tables.add("RFCTABLE", TYPE_TABLE, new Table("RFCTABLE", rfctest("RFCTABLE")));
			}
		}

		void run(Client client, Function f) {
			String system = "Local system " + client.logon("ashost") + " client " + client.logon("client") + " user "
					+ client.logon("user") + " language " + client.logon("lang") + " at "
					+ new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date());
			if ("STFC_CONNECTION".equals(name)) {
				f.exports.setValue(f.imports.getString("REQUTEXT"), "ECHOTEXT");
				f.exports.setValue(system, "RESPTEXT");
			} else {
				Structure in = f.imports.getStructure("IMPORTSTRUCT");
				Table table = (Table) f.tables.values.get("RFCTABLE");
				for (Structure copy : new Structure[] { f.exports.getStructure("ECHOSTRUCT"), table.appendRow() }) {
					for (String field : in.values.keySet()) {
						copy.values.put(field, in.values.get(field));
					}
				}
				f.exports.setValue(system + ": " + table.getNumRows() + " rows", "RESPTEXT");
			}
		}
	}

	/** One call of a function: its import, export and table parameters. */
	public static class Function {
		final Template template;
		final ParameterList imports = new ParameterList("IMPORTS");
		final ParameterList exports = new ParameterList("EXPORTS");
		ParameterList tables;

		public Function(IFunctionTemplate template) {
			this.template = (Template) template;
			this.template.define(this);
		}

		public ParameterList getImportParameterList() {
			return imports;
		}

		public ParameterList getExportParameterList() {
			return exports;
		}

		/** @return the table parameters, or null when the function has none */
		public ParameterList getTableParameterList() {
			return tables;
		}
	}

	/** Named fields, each a character or integer value, a structure or a table. */
	public static class Record {
		final String name;
		final Map<String, Integer> types = new LinkedHashMap<String, Integer>();
		Map<String, Object> values = new LinkedHashMap<String, Object>();

		Record(String name) {
			this.name = name;
		}

		Record add(String field, int type, Object value) {
			types.put(field, Integer.valueOf(type));
			values.put(field, value);
			return this;
		}

		private int type(String field) {
			Integer type = types.get(field);
			if (type == null) {
				throw new Exception("Field " + field + " not a member of " + name);
			}
			return type.intValue();
		}

		public Structure getStructure(String field) {
			if (type(field) != TYPE_STRUCTURE) {
				throw new Exception("Field " + field + " of " + name + " is not a structure");
			}
			return (Structure) values.get(field);
		}

		/** Sets a character or integer field from text. */
		public void setValue(String value, String field) {
			int type = type(field);
			if (type == TYPE_INT) {
				try {
					values.put(field, Integer.valueOf(value.trim()));
				} catch (NumberFormatException e) {
					throw new Exception("Cannot convert " + value + " to an integer for field " + field);
				}
			} else if (type == TYPE_CHAR) {
				values.put(field, value);
			} else {
				throw new Exception("Field " + field + " of " + name + " takes no single value");
			}
		}

		String getString(String field) {
			type(field);
			return String.valueOf(values.get(field));
		}

		public FieldIterator fields() {
			return new FieldIterator(this);
		}
	}

	public static class Structure extends Record {
		Structure(String name) {
			super(name);
		}
	}

	public static class ParameterList extends Record {
		ParameterList(String name) {
			super(name);
		}
	}

	/** Rows of the fields of a structure; the fields read are those of the current row. */
	public static class Table extends Record {
		private final Structure line;
		private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

		Table(String name, Structure line) {
			super(name);
			this.line = line;
			types.putAll(line.types);
		}

		public String getName() {
			return name;
		}

		public int getNumRows() {
			return rows.size();
		}

		public void setRow(int row) {
			values = rows.get(row);
		}

		/** Adds an empty row and makes it the current one. @return the row as a structure */
		Structure appendRow() {
			Structure row = new Structure(name);
			row.types.putAll(line.types);
			row.values.putAll(line.values);
			rows.add(row.values);
			values = row.values;
			return row;
		}
	}

	public static class FieldIterator {
		private final Record record;
		private final Iterator<String> names;

		FieldIterator(Record record) {
			this.record = record;
			this.names = new ArrayList<String>(record.values.keySet()).iterator();
		}

		public boolean hasMoreElements() {
			return names.hasNext();
		}

		public Field nextField() {
			return new Field(record, names.next());
		}
	}

	public static class Field {
		private final Record record;
		private final String name;

		Field(Record record, String name) {
			this.record = record;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public int getType() {
			return record.type(name);
		}

		public String getString() {
			return record.getString(name);
		}

		public Structure getStructure() {
			return record.getStructure(name);
		}

		public Table getTable() {
			return (Table) record.values.get(name);
		}
	}
}
