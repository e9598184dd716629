package com.ibm.mashuphub.core.extension;

/**
 * The editor of a plug-in: the form in the browser that makes or changes an entry.
 */
public interface IEditor {

	/**
	 * Handles an AJAX call of the editor; the request parameter <code>method</code> names it.
	 * @param context the editor context.
	 * @return a view bean, an <code>AjaxContent</code> or text.
	 * @throws EditorException on failure.
	 */
	public Object handleAjax(IEditorContext context) throws EditorException;

	/**
	 * Returns the script the editor needs in the page.
	 * @param context the editor context.
	 * @return a view bean or text.
	 * @throws EditorException on failure.
	 */
	public Object renderScript(IEditorContext context) throws EditorException;

	/**
	 * Returns the editor form.
	 * @param context the editor context.
	 * @return a view bean or text.
	 * @throws EditorException on failure.
	 */
	public Object renderEditor(IEditorContext context) throws EditorException;
}
