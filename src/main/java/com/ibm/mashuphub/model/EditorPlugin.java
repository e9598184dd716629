package com.ibm.mashuphub.model;

import com.ibm.mashuphub.model.dataobject.Entry;

/**
 * The editor of an old-generation plug-in.
 */
public interface EditorPlugin extends Plugin {

	/**
	 * Returns the editor form: a {@link ViewBean} or text.
	 */
	Object renderEditor(RequestData rdata, Entry entry);

	/**
	 * Handles an AJAX call; the request parameter <code>method</code> names it.
	 */
	Object handleAjax(RequestData rdata, Entry entry);

	/**
	 * Returns the script the editor needs: a {@link ViewBean} or text.
	 */
	Object renderScript(RequestData rdata, Entry entry);

	/**
	 * Makes the plug-in's own data, such as samples, once it is installed.
	 */
	void install();

	/**
	 * Removes the plug-in's own data.
	 */
	void uninstall();
}
