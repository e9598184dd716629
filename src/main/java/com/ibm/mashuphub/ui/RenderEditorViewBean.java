package com.ibm.mashuphub.ui;

/**
 * The answer that opens an editor, written as JSON: code, plug-in, entry id, the editor's script
 * and the editor itself (text, then the rendered components).
 */
public class RenderEditorViewBean extends ContainerViewBean {

	private String code;
	private String object_id;
	private String script = ""; //$NON-NLS-1$
	private String editor = ""; //$NON-NLS-1$

	public String getJSPPath() {
		return "/server/ui/plugin/controls/rendereditor.jsp"; //$NON-NLS-1$
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getObject_id() {
		return object_id;
	}

	public void setObject_id(String objectId) {
		this.object_id = objectId;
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
