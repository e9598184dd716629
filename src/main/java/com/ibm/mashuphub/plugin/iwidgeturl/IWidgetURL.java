package com.ibm.mashuphub.plugin.iwidgeturl;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.plugin.iwidgets.IWidget;
import com.ibm.mashuphub.plugin.iwidgets.IWidgetValidationException;

/**
 * An iWidget given by the URL of its definition (attribute definitionUrl), validated as the
 * iWidget plug-in validates one.
 */
public class IWidgetURL extends IWidget {

	public IWidgetURL(RequestData rdata, Entry entry) {
		super(rdata, entry);
	}

	@Override
	public boolean validate() throws IWidgetURLValidationException {
		try {
			return super.validate();
		} catch (IWidgetValidationException e) {
			throw new IWidgetURLValidationException(e.getId(), e);
		}
	}
}
