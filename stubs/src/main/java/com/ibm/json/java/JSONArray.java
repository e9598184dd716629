/*
 * Stand-in for the JSON array class of the IBM JSON4J library (com.ibm.json.java), which no
 * public registry serves. Parsing and writing are handed to json-simple.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.ArrayList;

import org.json.simple.JSONValue;

/**
 * A JSON array of values (String, Long, Double, Boolean, null, JSONObject or JSONArray).
 * toString() gives the compact JSON text.
 */
@SuppressWarnings("rawtypes")
public class JSONArray extends ArrayList {

	private static final long serialVersionUID = 1L;

	public JSONArray() {
		super();
	}

	/** Parses JSON text that holds an array. */
	public static JSONArray parse(String str) throws IOException {
		Object o = JSONObject.parseAny(str);
		if (!(o instanceof JSONArray)) {
			throw new IOException("Not a JSON array: " + str);
		}
		return (JSONArray) o;
	}

	/** The compact JSON text of this array. */
	public String serialize() {
		return JSONValue.toJSONString(this);
	}

	public String toString() {
		return serialize();
	}
}
