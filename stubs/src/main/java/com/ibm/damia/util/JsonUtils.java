/*
 * Stand-in for the mashup engine's (Damia) JSON helper: tells JSON content from XML and turns it
 * into XML that a mashup can read (parsing handed on to json-simple). An object member becomes an
 * element of the member's name (a <member name="..."> element when the name is no XML name), each
 * item of an array an element of the array's name, and a top-level value the content of <json>
 * (the items of a top-level array are <item> elements in it).
 */
package com.ibm.damia.util;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.JSONParser;

import com.ibm.damia.DamiaException;

public class JsonUtils {

	/** @return true when the mime type names JSON, or the content starts as a JSON object or array */
	public static boolean isJsonFeed(String mimeType, byte[] content) {
		if (mimeType != null && mimeType.toLowerCase().contains("json"))
			return true;
		if (content == null)
			return false;
		String text = new String(content, StandardCharsets.UTF_8).trim();
		return text.startsWith("{") || text.startsWith("[");
	}

	public static byte[] JsonToXml(byte[] json) throws DamiaException {
		Object value;
		try {
			value = new JSONParser().parse(new String(json, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new DamiaException("JSON", "Content is not valid JSON: " + e.getMessage(), e);
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if (value instanceof List) {
			sb.append("<json>");
			write(sb, "item", value);
			sb.append("</json>");
		} else {
			write(sb, "json", value);
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void write(StringBuilder sb, String name, Object value) {
		if (value instanceof List) {
			for (Object item : (List<?>) value)
				write(sb, name, item);
			return;
		}
		boolean plain = name.matches("[A-Za-z_][A-Za-z0-9._-]*") && !name.toLowerCase().startsWith("xml");
		sb.append(plain ? "<" + name : "<member name=\"" + escape(name) + "\"").append('>');
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				write(sb, String.valueOf(e.getKey()), e.getValue());
		} else if (value != null) {
			sb.append(escape(String.valueOf(value)));
		}
		sb.append(plain ? "</" + name + ">" : "</member>");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
