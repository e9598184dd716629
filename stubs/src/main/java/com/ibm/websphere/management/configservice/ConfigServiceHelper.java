// Stand-in for the WebSphere configuration service (host API): names of configuration objects.
package com.ibm.websphere.management.configservice;

import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ConfigServiceHelper {
	/**
	 * @return the name that matches the configuration objects of this type (and name, when given)
	 */
	public static ObjectName createObjectName(String configDataId, String type, String name) {
		Hashtable<String, String> keys = new Hashtable<String, String>();
		keys.put("_Websphere_Config_Data_Type", type);
		if (name != null)
			keys.put("_Websphere_Config_Data_Display_Name", ObjectName.quote(name));
		if (configDataId != null)
			keys.put("_Websphere_Config_Data_Id", ObjectName.quote(configDataId));
		try {
			return new ObjectName("WebSphere", keys);
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
}
