/*
 * Builds a temp webapp holding one plug-in described by package.xml and one by plugin.xml.
 * PluginHelper loads both into a new Derby hub database, and the tests then reach them as the
 * controllers do: the editor list, entry storage, and rendering of the package.xml plug-in's
 * editor. The static temp folder, the database and oldId are set up once in loadPlugins and shared
 * by every test. The database is closed after the last test.
 */
package com.ibm.mashuphub.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mashuphub.HubServer;
import com.ibm.mashuphub.core.extension.IEditor;
import com.ibm.mashuphub.core.extension.IEditorContext;
import com.ibm.mashuphub.core.internal.extension.EditorContext;
import com.ibm.mashuphub.core.internal.extension.EditorInfo;
import com.ibm.mashuphub.core.internal.extension.ExtensionManager;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.table.PluginsTable;
import com.ibm.mashuphub.ui.FormViewBean;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plug-ins of both kinds in a temp webapp, loaded by PluginHelper into a Derby hub database in a
 * temp folder, then reached as the controllers reach them.
 */
class PluginHelperTest {

	/** The editor of the new-generation test plug-in. */
	public static class CsvEditor implements IEditor {
		/**
		 * The methods return empty values; the test only checks the editor's listing, so the class
		 * just has to be named by plugin.xml.
		 */
		public Object handleAjax(IEditorContext context) { return null; }
		public Object renderScript(IEditorContext context) { return ""; }
		public Object renderEditor(IEditorContext context) { return ""; }
	}

	@TempDir
	static Path dir;

	/**
	 * The id the database assigns to the package.xml plug-in, looked up by its folder name after
	 * loading.
	 */
	static String oldId;

	@BeforeAll
	static void loadPlugins() throws Exception {
		// Config, database and tables come first because the loaded plug-ins are recorded in the
		// plugins table, which createTables makes.
		HubServer.loadConfig(dir);
		HubServer.openDatabase(dir, "hubdb");
		Map<String, String> errors = new HashMap<String, String>();
		DataInitHelper.createTables(new HashMap<String, String>(), errors);
		assertTrue(errors.isEmpty(), errors.toString());

		// Plug-ins sit under server/plugins, and the folder name is the key that getPluginId and
		// getPluginByDir look them up by.
		Path old = Files.createDirectories(dir.resolve("server/plugins/com.ibm.mashuphub.plugin.testold"));
		Files.writeString(old.resolve("package.xml"), "<package><name>Old test</name><author>IBM</author><version>1.0</version>"
				+ "<category>departmental</category><editor>TestEditor</editor><objectType>feed</objectType></package>");
		Path csv = Files.createDirectories(dir.resolve("server/plugins/com.example.csvtest"));
		// The editor name is the %-prefixed key editor.name, resolved from the plugin.properties
		// file beside it, so the label checked below is "CSV file".
		Files.writeString(csv.resolve("plugin.xml"), "<plugin id=\"csvtest\" name=\"CSV\" version=\"2.0\">"
				+ "<extension point=\"com.ibm.mashuphub.core.extension.IEditor\" id=\"csv.editor\">"
				+ "<editor id=\"csv.editor\" name=\"%editor.name\" type=\"csv\" category=\"enterprise\" class=\""
				+ CsvEditor.class.getName() + "\"/></extension></plugin>");
		Files.writeString(csv.resolve("plugin.properties"), "editor.name=CSV file\n");

		PluginHelper.loadPluginsStandalone(dir.toString() + "/");
		oldId = PluginHelper.getPluginId("com.ibm.mashuphub.plugin.testold");
	}

	@AfterAll
	static void closeDatabase() {
		DBHelper.close();
	}

	@Test
	void extensionManagerListsEditorsOfBothKinds() {
		// The plugin.xml plug-in's id is read from the plugins table by its folder name.
		String csvId = new PluginsTable().getPluginByDir("com.example.csvtest").get("pluginid");
		Map<String, String> labels = new HashMap<String, String>();
		// Each listed editor adds "name/category" under its plugin id, so each plug-in can be
		// checked on its own.
		for (EditorInfo info : ExtensionManager.getInstance().getSortedDisplayableEditors(Locale.ENGLISH)) {
			labels.put(info.getPluginId(), info.getNameLabel(Locale.ENGLISH) + "/" + info.getCategory());
		}
		assertEquals("CSV file/enterprise", labels.get(csvId));
		assertEquals("Old test/departmental", labels.get(oldId));
	}

	@Test
	void entryRoundTrip() throws Exception {
		RequestData rdata = new RequestData("alice");
		rdata.getParameters().put("pluginid", oldId);
		rdata.getParameters().put("title", "Weather");
		String id = PluginHelper.createEntry(rdata, "alice");

		IEntry entry = PluginHelper.getEntryById(id);
		// Reading the entry again by id shows that addAttribute stored the value rather than only
		// changing the object in memory.
		entry.addAttribute("url", "http://localhost/weather");
		entry = PluginHelper.getEntryById(id);
		assertEquals("Weather", entry.getTitle());
		assertEquals(oldId, entry.getPluginId());
		assertEquals("alice", entry.getCreatorId());
		assertEquals("http://localhost/weather", entry.getAttribute("url"));
	}

	@Test
	void oldEditorRendersThroughAdapter() throws Exception {
		RequestData rdata = new RequestData("alice");
		rdata.getParameters().put("pluginid", oldId);
		rdata.getParameters().put("title", "Stocks");
		String id = PluginHelper.createEntry(rdata, "alice");
		// entryid is added so the editor context refers to the entry just created.
		rdata.getParameters().put("entryid", id);

		IEditor editor = ExtensionManager.getInstance().getEditorByPluginId(oldId);
		// The editor of the package.xml plug-in returns a FormViewBean holding the entry and its
		// title as label.
		FormViewBean form = (FormViewBean) editor.renderEditor(new EditorContext(rdata));
		assertEquals(id, form.getEntry().getObjectId());
		assertEquals("Stocks", form.getLabel());
	}
}
