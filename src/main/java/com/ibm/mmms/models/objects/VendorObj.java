package com.ibm.mmms.models.objects;

import com.ibm.rita.data.Database;

import java.util.List;
import java.util.Map;

/**
 * A vendor of the metering store (table mmms_venders), found by its name.
 */
public class VendorObj {

	private String name;

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The vendor's public key, or null when no vendor has this name.
	 */
	public String getKey() {
		List<Map<String, String>> rows = Database.query("SELECT vpk FROM mmms_venders WHERE name = ?", name);
		return rows == null || rows.isEmpty() ? null : rows.get(0).get("vpk");
	}
}
