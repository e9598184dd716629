/*
 * An editor call's execution context; the constructors hand the request data to the base execution
 * context, which holds all the behavior.
 */
package com.ibm.mashuphub.core.internal.extension;

import com.ibm.mashuphub.core.extension.IEditorContext;
import com.ibm.mashuphub.model.RequestData;

/**
 * The context of an editor call.
 */
public class EditorContext extends BaseExecutionContext implements IEditorContext {

	public EditorContext() {
	}

	public EditorContext(RequestData rdata) {
		super(rdata);
	}
}
