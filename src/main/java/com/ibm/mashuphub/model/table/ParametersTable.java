package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of an object (feed): name, type, default value, help text, prompt flag, order,
 * optional flag and display name.
 */
public class ParametersTable extends HubTable {
	protected static final String TABLE_NAME = "params"; //$NON-NLS-1$
	public static final String ID_COLUMN = "id"; //$NON-NLS-1$
	public static final String PARAMETERNAME_COLUMN = "parametername"; //$NON-NLS-1$
	public static final String PARAMETERTYPE_COLUMN = "parametertype"; //$NON-NLS-1$
	public static final String DEFAULTVALUE_COLUMN = "defaultvalue"; //$NON-NLS-1$
	public static final String CREATORID_COLUMN = "creatorid"; //$NON-NLS-1$
	public static final String TIMESTAMP_COLUMN = "timestamp"; //$NON-NLS-1$
	public static final String VERSION_COLUMN = "version"; //$NON-NLS-1$
	public static final String HELPTEXT_COLUMN = "helptext"; //$NON-NLS-1$
	public static final String PROMPT_COLUMN = "prompt"; //$NON-NLS-1$
	public static final String PARAMETERORDER_COLUMN = "parameterorder"; //$NON-NLS-1$
	public static final String OPTIONAL_COLUMN = "optional"; //$NON-NLS-1$
	public static final String DISPLAYNAME_COLUMN = "displayname"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/** @return the parameters of the object, in parameter order */
	public List<Map<String, String>> getAllParameters(String objectid) {
		CompositeSQL where = forObject(objectid);
		where.add(" ORDER BY " + PARAMETERORDER_COLUMN + ", " + ID_COLUMN); //$NON-NLS-1$ //$NON-NLS-2$
		return fetchAll(where);
	}

	/**
	 * Adds a parameter to the object, or changes the one of the same name.
	 */
	public void setParameter(String objectid, String name, String type, String defaultValue, String creator,
			String helptext, String prompt, int order, String optional, String displayname) throws HubException {
		Map<String, String> param = new HashMap<String, String>();
		param.put(OBJECTID_COLUMN, objectid);
		param.put(PARAMETERNAME_COLUMN, name);
		param.put(PARAMETERTYPE_COLUMN, type);
		param.put(DEFAULTVALUE_COLUMN, defaultValue);
		param.put(CREATORID_COLUMN, creator);
		param.put(HELPTEXT_COLUMN, helptext);
		param.put(PROMPT_COLUMN, prompt);
		param.put(PARAMETERORDER_COLUMN, String.valueOf(order));
		param.put(OPTIONAL_COLUMN, optional);
		param.put(DISPLAYNAME_COLUMN, displayname);
		setParameter(param);
	}

	/**
	 * Writes a parameter row given as a map (objectid and parametername name it): the row of this
	 * name is changed, or added when there is none.
	 */
	public void setParameter(Map<String, String> param) throws HubException {
		Map<String, String> values = new HashMap<String, String>(param);
		values.remove(ID_COLUMN);
		values.put(TIMESTAMP_COLUMN, getTimestamp());
		String objectid = values.get(OBJECTID_COLUMN);
		checkObjectId(objectid);
		CompositeSQL where = byName(objectid, values.get(PARAMETERNAME_COLUMN));
		if (fetchRow(where) == null)
			insert(values);
		else
			update(values, where);
	}

	private CompositeSQL byName(String objectid, String name) {
		CompositeSQL where = forObject(objectid);
		where.add(new StringParamSQL(" AND " + PARAMETERNAME_COLUMN + " = ?", name)); //$NON-NLS-1$ //$NON-NLS-2$
		return where;
	}

	public void deleteParameter(String objectid, String name) throws HubException {
		delete(byName(objectid, name));
	}

	/** Copies the parameters of an object to its clone. */
	public void cloneObject(String objectid, String cloneid, String creator) throws HubException {
		for (Map<String, String> row : getAllParameters(objectid)) {
			Map<String, String> values = new HashMap<String, String>(row);
			values.remove(ID_COLUMN);
			values.put(OBJECTID_COLUMN, cloneid);
			values.put(CREATORID_COLUMN, creator);
			values.put(TIMESTAMP_COLUMN, getTimestamp());
			insert(values);
		}
	}
}
