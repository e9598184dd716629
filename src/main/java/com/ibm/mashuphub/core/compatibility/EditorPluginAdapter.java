/*
 * Bridges the new editor extension point to an old EditorPlugin. setInitializationData finds the
 * loaded plug-in by the id of the declaring descriptor, and each IEditor call passes the context's
 * request data and old-generation entry to the EditorPlugin method of the same name. The static
 * helpers are shared with GeneratorPluginAdapter.
 */
package com.ibm.mashuphub.core.compatibility;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.extension.EditorException;
import com.ibm.mashuphub.core.extension.IEditor;
import com.ibm.mashuphub.core.extension.IEditorContext;
import com.ibm.mashuphub.core.extension.IExecutionContext;
import com.ibm.mashuphub.core.internal.extension.BaseExecutionContext;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.impl.EntryImpl;
import com.ibm.mashuphub.core.runtime.IConfigurationElement;
import com.ibm.mashuphub.core.runtime.IExecutableExtension;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.EditorPlugin;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;

/**
 * The {@link IEditor} of a <code>package.xml</code> plug-in: calls its {@link EditorPlugin} with
 * the context's request data and entry.
 */
public class EditorPluginAdapter implements IEditor, IExecutableExtension {

	/**
	 * Set by setInitializationData; the three IEditor methods need that call to have happened
	 * first.
	 */
	private EditorPlugin editor;

	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		String pluginId = config.getDeclaringExtension().getDeclaringPluginDescriptor().getId();
		editor = PluginHelper.getEditorPluginByID(pluginId);
		// Fails initialization with CoreException when no editor was loaded under that plug-in id,
		// instead of leaving editor null.
		if (editor == null) {
			throw new CoreException("No editor loaded for plugin " + pluginId); //$NON-NLS-1$
		}
	}

	public Object handleAjax(IEditorContext context) throws EditorException {
		return editor.handleAjax(getRequestData(context), getEntry(context));
	}

	public Object renderScript(IEditorContext context) throws EditorException {
		return editor.renderScript(getRequestData(context), getEntry(context));
	}

	public Object renderEditor(IEditorContext context) throws EditorException {
		return editor.renderEditor(getRequestData(context), getEntry(context));
	}

	/**
	 * Returns the request data of a context the hub made.
	 */
	static RequestData getRequestData(IExecutionContext context) {
		// The cast throws ClassCastException for any context that is not a BaseExecutionContext.
		return ((BaseExecutionContext) context).getRequestData();
	}

	/**
	 * Returns the old-generation entry of a context's entry, or <code>null</code>.
	 */
	static Entry getEntry(IExecutionContext context) {
		return toEntry(context.currentEntry());
	}

	static Entry toEntry(IEntry entry) {
		// Entries of any other IEntry class give null, and so does a null entry, since instanceof
		// is false for null.
		return entry instanceof EntryImpl ? ((EntryImpl) entry).getEntry() : null;
	}
}
