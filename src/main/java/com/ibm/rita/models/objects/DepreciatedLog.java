package com.ibm.rita.models.objects;

import java.util.Map;

/**
 * One call of the record log API (/record/log/sid/...): the service and its CDR element values,
 * waiting in Database._depreciatedlog until the ActivityLog thread stores it.
 */
public class DepreciatedLog {

	private String sid;
	private Map<String, Object> values;

	public DepreciatedLog(String sid, Map<String, Object> values) {
		this.sid = sid;
		this.values = values;
	}

	public String getSid() {
		return sid;
	}

	/**
	 * Column name to value, in the order the columns are written.
	 */
	public Map<String, Object> getValues() {
		return values;
	}
}
