package com.ibm.mashuphub.plugin.notetest;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.extension.BaseEditor;
import com.ibm.mashuphub.core.extension.IEditorContext;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.IParameter;

/**
 * The editor of the tests' plug-in: a text field; its ajax method "prompt" gives the entry the
 * parameter a reader is asked for (named by the request's "text") and answers that name.
 */
public class NoteEditor extends BaseEditor {

	public Object renderEditor(IEditorContext context) {
		return "<label>Note <input name=\"note\"></label>";
	}

	public Object prompt(IEditorContext context) throws CoreException {
		String name = context.getRequestContext().getParameter("text");
		IEntry entry = context.currentEntry();
		IParameter p = entry.createParameter();
		p.setName(name);
		p.setPrompt("Y");
		p.setDefaultValue("");
		entry.addParameter(p);
		return respondClient("prompt", "message", -3, name, null, null, null);
	}
}
