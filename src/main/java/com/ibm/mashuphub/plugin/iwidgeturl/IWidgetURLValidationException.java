package com.ibm.mashuphub.plugin.iwidgeturl;

import com.ibm.mashuphub.plugin.iwidgets.IWidgetValidationException;

/**
 * An iWidget definition URL that fails validation; the id names the message.
 */
public class IWidgetURLValidationException extends IWidgetValidationException {
	private static final long serialVersionUID = 1L;

	public IWidgetURLValidationException(String id, Throwable t) {
		super(id, t);
	}
}
