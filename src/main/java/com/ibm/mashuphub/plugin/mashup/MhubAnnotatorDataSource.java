package com.ibm.mashuphub.plugin.mashup;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.model.table.PluginResourceAliasesTable;
import com.ibm.mashuphub.model.table.PluginResourcesTable;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The place where the mashup engine keeps the rules of its text-analytics annotators: the
 * resources of the mashup plug-in.
 */
public class MhubAnnotatorDataSource {

	/** the mashup plug-in, whose resources hold the rules */
	private final String pluginId;

	public MhubAnnotatorDataSource(String pluginId) {
		this.pluginId = pluginId;
	}

	/**
	 * Stores the rules of the aog file as a resource of the plug-in, and each annotator that the
	 * info file names (annotators.names, comma separated) as an alias of it.
	 */
	public void installAnnotators(File aogFile, File annotatorInfoFile) throws Exception {
		Properties info = new Properties();
		try (FileInputStream in = new FileInputStream(annotatorInfoFile)) {
			info.load(in);
		}
		String names = info.getProperty(HubConstants.ANNOTATORS_NAMES_PROP);
		if (names == null) {
			throw new MashupException("CDHED0700E");
		}
		String rulesId = new PluginResourcesTable().addResource(pluginId, aogFile.getName(), "application/octet-stream",
				Files.readAllBytes(aogFile.toPath()), info.getProperty(HubConstants.ANNOTATORS_DESC_PROP, ""));
		PluginResourceAliasesTable aliases = new PluginResourceAliasesTable();
		for (String name : names.split(",")) {
			aliases.addResourceAlias(pluginId, name.trim(), HubConstants.ANNOTATOR_RESOUCE_TYPENAME, rulesId);
		}
	}
}
