package com.ibm.mashuphub.plugin.iwidgetpackage;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.plugin.iwidgets.IWidget;

/**
 * The uploaded iWidget package of an entry, as the deploy commands send it: under a file name
 * of plain characters, deployed as the component of that name.
 */
public class IWidgetPackage extends IWidget {

	public IWidgetPackage(RequestData rdata, Entry entry) {
		super(rdata, entry);
	}

	/** @return the package's file name with every character other than letters, digits, '.', '_' and '-' made '_' */
	public String getNormalizedFileName() {
		return getFileName() == null ? null : getFileName().replaceAll("[^A-Za-z0-9._-]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @return the name the package is deployed under: its normalized file name without the extension */
	public String getComponentName() {
		String name = getNormalizedFileName();
		return name == null || name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
	}
}
