/*
 * Bridges the new generator extension point to an old GeneratorPlugin found by the declaring
 * plug-in's id in setInitializationData. Feed generation, cache keys and the editor are delegated
 * with request data and entries converted through EditorPluginAdapter's helpers, and the returned
 * FeedContent is wrapped in a FeedContentAdapter.
 */
package com.ibm.mashuphub.core.compatibility;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.core.extension.IGenerator;
import com.ibm.mashuphub.core.extension.IGeneratorContext;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.IFeedContent;
import com.ibm.mashuphub.core.runtime.IConfigurationElement;
import com.ibm.mashuphub.core.runtime.IExecutableExtension;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.GeneratorPlugin;
import com.ibm.mashuphub.model.dataobject.FeedContent;

import java.util.Map;

/**
 * The {@link IGenerator} of a <code>package.xml</code> plug-in: calls its
 * {@link GeneratorPlugin} with the context's request data and entry.
 */
public class GeneratorPluginAdapter implements IGenerator, IExecutableExtension {

	/**
	 * Set by setInitializationData; every method except getCacheKeyPrefix needs it.
	 */
	private GeneratorPlugin generator;

	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		String pluginId = config.getDeclaringExtension().getDeclaringPluginDescriptor().getId();
		generator = PluginHelper.getGeneratorPluginByID(pluginId);
		if (generator == null) {
			throw new CoreException("No generator loaded for plugin " + pluginId); //$NON-NLS-1$
		}
	}

	/**
	 * Generates the feed; a failure the plug-in reports beside its content is added to the
	 * context's errors.
	 */
	public IFeedContent generateFeed(IGeneratorContext context) throws GeneratorException {
		// A one-element array serves as an out-parameter: the plug-in may put a failure in it
		// while still returning content.
		Throwable[] failed = new Throwable[1];
		FeedContent fc = generator.generateFeed(EditorPluginAdapter.getRequestData(context),
				EditorPluginAdapter.getEntry(context), failed);
		if (failed[0] != null) {
			// The reported failure goes to the context instead of being thrown, and the content is
			// still returned.
			context.addError(failed[0]);
		}
		// A null content stays null rather than being wrapped.
		return fc != null ? new FeedContentAdapter(fc) : null;
	}

	public String getCacheKeyPrefix(IEntry entry) throws GeneratorException {
		// The prefix is the object id plus an underscore, for example id 42 gives 42_, made here
		// without asking the plug-in.
		return entry.getObjectId() + "_"; //$NON-NLS-1$
	}

	public String getCacheKey(IEntry entry, Map<String, String> parameters) throws GeneratorException {
		// A non-EntryImpl entry reaches the plug-in as null after toEntry.
		return generator.getCacheKey(EditorPluginAdapter.toEntry(entry), parameters);
	}

	public Object renderEditor(IGeneratorContext context) throws GeneratorException {
		return generator.renderEditor(EditorPluginAdapter.getRequestData(context), EditorPluginAdapter.getEntry(context));
	}
}
