package com.ibm.mashuphub.helper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.Copyright;
import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.model.table.ParametersTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.util.Util;

/**
 * Shared helpers of the controllers and plug-ins: the JSON replies {"code":..,"result":..},
 * the source URL of a feed entry, and small string builders.
 */
public class HubHelper {

	static final String copyright() {
		return Copyright.copyright;
	}

	private static final String RESULT = "result"; //$NON-NLS-1$
	/** Plug-in data attribute that holds the source URL of a feed. */
	private static final String URL_ATTRIBUTE = "url"; //$NON-NLS-1$

	private HubHelper() {}

	/** {"code":code} */
	public static String createJSONResult(int code) {
		JSONObject obj = new JSONObject();
		obj.put(HubConstants.JSON_CODE, Integer.valueOf(code));
		return obj.toString();
	}

	/** {"code":code,"result":message} */
	public static String createJSONResult(int code, String message) {
		return createJSONResult(code, (Object) message);
	}

	/** {"code":code,"result":message,"action":action} */
	public static String createJSONResult(int code, String message, String action) {
		JSONObject obj = new JSONObject();
		obj.put(HubConstants.JSON_CODE, Integer.valueOf(code));
		obj.put(RESULT, message);
		obj.put("action", action); //$NON-NLS-1$
		return obj.toString();
	}

	/**
	 * {"code":code,"result":result}; a Map gives a JSON object, a List or array a JSON array, and
	 * other values their JSON form.
	 */
	public static String createJSONResult(int code, Object result) {
		JSONObject obj = new JSONObject();
		obj.put(HubConstants.JSON_CODE, Integer.valueOf(code));
		obj.put(RESULT, toJSON(result));
		return obj.toString();
	}

	/** {"code":code,"result":[{..},..]} from rows of column → value. */
	public static String createJSONResultForListOfMaps(int code, List<Map<String, String>> rows) {
		return createJSONResult(code, (Object) rows);
	}

	/**
	 * {"code":code,"result":{name:count,..}} in the map's order; quotes and other special
	 * characters of the names are escaped.
	 */
	public static String createEscapeQuotJSONResultFromOrderedMap(int code, SortedMap<String, Integer> map) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"").append(HubConstants.JSON_CODE).append("\":").append(code); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(",\"").append(RESULT).append("\":{"); //$NON-NLS-1$ //$NON-NLS-2$
		boolean first = true;
		if (map != null) {
			for (Map.Entry<String, Integer> e : map.entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				sb.append(Util.quoteForJSON(e.getKey())).append(':').append(e.getValue());
			}
		}
		sb.append("}}"); //$NON-NLS-1$
		return sb.toString();
	}

	/** Writes {"code":code,"result":message} as the reply of a request that failed. */
	public static void renderError(HttpServletRequest request, HttpServletResponse response, int code,
			String message) throws IOException {
		response.getWriter().write(Util.prefixJSON(createJSONResult(code, message)));
	}

	/** The tags joined by commas, as the tags field takes them. */
	public static String implodeTags(String[] tags) {
		StringBuilder sb = new StringBuilder();
		if (tags != null) {
			for (String tag : tags) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(tag);
			}
		}
		return sb.toString();
	}

	/** url with the prompted parameters of the entry and their defaults as its query. */
	public static String addParamsToURL(String url, String objectid) {
		return ObjectHelper.appendParamsToURL(url, new ParametersTable().getAllParameters(objectid));
	}

	/** The source URL of a feed entry (plug-in data "url"), or null. */
	public static String getFeedSourceUrl(String objectid) {
		Map<String, String> item = ObjectHelper.getItem(objectid);
		if (item == null) {
			return null;
		}
		return new PlugindataTable().getAttribute(objectid, item.get("pluginid"), URL_ATTRIBUTE); //$NON-NLS-1$
	}

	/** Stores the source URL of a feed entry. */
	public static void updateFeedSourceUrl(String objectid, String pluginid, String user, String url) {
		new PlugindataTable().setAttribute(objectid, pluginid, user, URL_ATTRIBUTE, url);
	}

	/** The SQL list "('v1','v2',..)" of the values, each already an SQL literal ('v1'). */
	public static String whereIn(String[] values) {
		StringBuilder sb = new StringBuilder("("); //$NON-NLS-1$
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(values[i]);
		}
		return sb.append(')').toString();
	}

	@SuppressWarnings("unchecked")
	private static Object toJSON(Object value) {
		if (value instanceof JSONObject || value instanceof JSONArray) {
			return value;
		}
		if (value instanceof Map) {
			JSONObject obj = new JSONObject();
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
				obj.put(String.valueOf(e.getKey()), toJSON(e.getValue()));
			}
			return obj;
		}
		if (value instanceof Iterable || value instanceof Object[]) {
			JSONArray arr = new JSONArray();
			Iterable<Object> items = (value instanceof Object[]) ? java.util.Arrays.asList((Object[]) value)
					: (Iterable<Object>) value;
			for (Object item : items) {
				arr.add(toJSON(item));
			}
			return arr;
		}
		return value;
	}
}
