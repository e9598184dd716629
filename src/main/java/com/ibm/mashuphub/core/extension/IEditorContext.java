package com.ibm.mashuphub.core.extension;

/**
 * The context of an editor call.
 */
public interface IEditorContext extends IExecutionContext {
}
