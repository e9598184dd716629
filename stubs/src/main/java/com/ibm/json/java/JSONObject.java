/*
 * Stand-in for the JSON object class of the IBM JSON4J library (com.ibm.json.java), which no
 * public registry serves. Parsing and writing are handed to json-simple.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A JSON object: a map from names to values (String, Long, Double, Boolean, null, JSONObject or
 * JSONArray). toString() gives the compact JSON text.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class JSONObject extends HashMap {

	private static final long serialVersionUID = 1L;

	/** Builds parsed objects and arrays as the classes of this package. */
	static final ContainerFactory CONTAINERS = new ContainerFactory() {
		public Map createObjectContainer() {
			return new JSONObject();
		}
		public List creatArrayContainer() {
			return new JSONArray();
		}
	};

	public JSONObject() {
		super();
	}

	/**
	 * Parses JSON text. Nested objects and arrays come back as JSONObject and JSONArray, numbers
	 * as Long or Double.
	 */
	public static JSONObject parse(String str) throws IOException {
		Object o = parseAny(str);
		if (!(o instanceof JSONObject)) {
			throw new IOException("Not a JSON object: " + str);
		}
		return (JSONObject) o;
	}

	static Object parseAny(String str) throws IOException {
		if (str == null) {
			throw new IOException("No JSON text");
		}
		try {
			return new JSONParser().parse(str, CONTAINERS);
		} catch (ParseException e) {
			throw new IOException("Bad JSON text at " + e.getPosition() + ": " + e, e);
		}
	}

	/** The compact JSON text of this object. */
	public String serialize() {
		return JSONValue.toJSONString(this);
	}

	public String toString() {
		return serialize();
	}
}
