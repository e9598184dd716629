/*
 * Turns an IICERuntimeException into the mashup error type. The base class receives the message ID
 * derived from the error code, plus the original message and cause. getMessage returns the error
 * text for that code localized to the given locale, or to the JVM default locale when the locale
 * is null.
 */
package com.ibm.mashuphub.plugin.iice;

import com.ibm.mashuphub.plugin.iice.model.IICERuntimeException;
import com.ibm.mashuphub.plugin.iice.utils.IICEMessages;
import com.ibm.mashuphub.plugin.mashup.MashupException;

import java.util.Locale;

public class IICEMashupException extends MashupException {
	
	private static final long serialVersionUID = 1L;
	
	private IICERuntimeException iiceEx;
	private Locale locale;
	
	public IICEMashupException(IICERuntimeException iice, Locale locale) {
		super(IICEMessages.getMessageId(iice.getErrorCode()), iice.getMessage(), iice.getCause());
		this.locale = (locale != null) ? locale : Locale.getDefault();
		this.iiceEx = iice;
	}
	
	@Override
	public String getMessage(){
		return IICEMessages.getErrorMessage(iiceEx.getErrorCode(), this.locale);
	}

	/** The error feed shows this text (MashupException's own comes from the mashup bundle). */
	@Override
	public String getLocalizedMessage() {
		return getMessage();
	}
}
