package com.ibm.mashuphub.data;

import java.util.List;
import java.util.Map;

/**
 * One page of query rows and the number of rows of the whole result.
 */
public class PagedResultSet {
	private List<Map<String, String>> rows;
	private int total;

	public List<Map<String, String>> getRows() {
		return rows;
	}

	public void setRows(List<Map<String, String>> rows) {
		this.rows = rows;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
