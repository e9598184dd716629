package com.ibm.mashuphub.plugin.mashup;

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
}
