package com.ibm.mashuphub.plugin.iwidgetpackage;

import com.ibm.mashuphub.plugin.iwidgets.IWidgetsEditor;

/**
 * The editor of an iWidget package entry: the iWidget editor's upload, without its sample.
 */
public class IWidgetPackageEditor extends IWidgetsEditor {

	@Override
	public void install() {
	}
}
