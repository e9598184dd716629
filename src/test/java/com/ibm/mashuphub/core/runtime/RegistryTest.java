/*
 * Builds a plug-in folder of the new kind under a temp webapp, loads it into a descriptor,
 * registers it with Platform, and checks the extension registry, the label lookup and class
 * loading. Names starting with % are keys into plugin.properties, and plugin_fr.properties
 * overrides them for French; a key found in neither file comes back without its %. TestEditor
 * hands back the context class loader, so the test can see which loader is in force while the
 * editor runs.
 */
package com.ibm.mashuphub.core.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.mashuphub.core.extension.IEditor;
import com.ibm.mashuphub.core.extension.IEditorContext;
import com.ibm.mashuphub.core.internal.extension.EditorInfo;
import com.ibm.mashuphub.core.runtime.impl.PluginDescriptorImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A plug-in folder of the new kind in a temp webapp, registered as PluginHelper.loadPlugins
 * does it, gives an editor extension whose labels come from plugin[_locale].properties.
 */
class RegistryTest {

	/** The editor class the test manifest names; it answers with the thread's context loader. */
	public static class TestEditor implements IEditor {
		/**
		 * Only renderEditor matters to the test, so the other two methods answer empty values.
		 */
		public Object handleAjax(IEditorContext context) { return null; }
		public Object renderScript(IEditorContext context) { return ""; }
		public Object renderEditor(IEditorContext context) { return Thread.currentThread().getContextClassLoader(); }
	}

	@Test
	void registryReadsPluginFolderAndLabels(@TempDir Path webapp) throws Exception {
		Path folder = webapp.resolve("server/plugins/com.example.plugin.csvtest");
		// The classes folder is created empty so the plug-in's class loader has its folder to
		// point at.
		Files.createDirectories(folder.resolve("classes"));
		Files.writeString(folder.resolve("plugin.xml"), "<plugin id=\"csvtest\" name=\"%plugin.name\" version=\"2.0\">"
				+ "<extension point=\"com.ibm.mashuphub.core.extension.IEditor\" id=\"csvtest.editor\" name=\"CSV\">"
				+ "<editor id=\"csvtest.editor\" name=\"%editor.name\" description=\"%editor.missing\" type=\"csv\" category=\"departmental\""
				+ " class=\"" + TestEditor.class.getName() + "\"/></extension></plugin>");
		Files.writeString(folder.resolve("plugin.properties"), "plugin.name=CSV plug-in\neditor.name=CSV file\n");
		Files.writeString(folder.resolve("plugin_fr.properties"), "editor.name=Fichier CSV\n");

		PluginDescriptorImpl descriptor = PluginDescriptorImpl.load(new File(folder.toString()));
		// The id is set before registering, and the extension's declaring descriptor then reports
		// 7.
		descriptor.setId("7");
		Platform.addPluginDescriptor(descriptor);

		IExtension[] extensions = Platform.getExtensionRegistry()
				.getExtensionPoint("com.ibm.mashuphub.core.extension.IEditor").getExtensions();
		// Other plug-ins may already have added editor extensions, so the last one in the array is
		// taken as the one just registered.
		IExtension ext = extensions[extensions.length - 1];
		assertEquals("7", ext.getDeclaringPluginDescriptor().getId());
		assertEquals("CSV plug-in", descriptor.getNameLabel(Locale.ENGLISH));

		IConfigurationElement config = ext.getConfigurationElements()[0];
		// The name and description are passed as they stand in the manifest, still %-keys, and
		// getNameLabel and getDescriptionLabel resolve them per locale.
		EditorInfo info = new EditorInfo(config.getAttribute("id"), config.getAttribute("name"), config.getAttribute("description"),
				config.getAttribute("type"), config.getAttribute("category"), null, "7", true, config);
		assertEquals("Fichier CSV", info.getNameLabel(Locale.FRENCH));
		// plugin_fr.properties holds only editor.name, so English falls back to plugin.properties.
		assertEquals("CSV file", info.getNameLabel(Locale.ENGLISH));
		// editor.missing is in neither file, so the key itself comes back without its %.
		assertEquals("editor.missing", info.getDescriptionLabel(Locale.ENGLISH));
		// the editor runs with the plug-in's class loader (its classes folder) as context loader
		assertSame(descriptor.getPluginClassLoader(), info.getExtensionInstance().renderEditor(null));
	}
}
