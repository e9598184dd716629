package com.ibm.mashuphub.core.ui;

/**
 * The answer that opens an editor, written as JSON: code, plug-in, entry id, the editor's script
 * and the editor itself (text, then the rendered components).
 */
public class RenderEditorViewBean extends ContainerViewBean {

	private String code;
	private String objectId;
	private String script = ""; //$NON-NLS-1$
	private String editor = ""; //$NON-NLS-1$

	public String getViewPath() {
		return "/server/ui/plugin/viewbeans/rendereditor.jsp"; //$NON-NLS-1$
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getEditor() {
		return editor;
	}

	public void setEditor(String editor) {
		this.editor = editor;
	}
}
