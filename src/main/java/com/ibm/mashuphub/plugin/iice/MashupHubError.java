/*
 * Holds an error's id, message text, explanation and action, and renders them as one HTML string
 * for an error dialog. The text getters return an empty string for null, which lets hasExplanation
 * and hasAction test length alone.
 */
package com.ibm.mashuphub.plugin.iice;

public class MashupHubError {

	private String action;
	private String messageText;
	private String messageId;
	private String explanation;
	
	public MashupHubError(String messageId, String message)
	{
		this.setMessageId(messageId);
		this.setMessageText(message);
	}
	
	public MashupHubError(String messageId, String message, String explanation,
			String action) {
		this.setMessageId(messageId);
		this.setMessageText(message);
		this.setExplanation(explanation);
		this.setAction(action);
	}

	public String getAction() {
		return action ==null?"":action; //$NON-NLS-1$
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getMessageText() {
		return messageText== null?"":messageText; //$NON-NLS-1$
	}

	public void setMessageText(String message) {
		messageText = message;
	}

	public String getExplanation() {
		return (explanation == null)?"":explanation; //$NON-NLS-1$
	}
	
	public boolean hasExplanation() {
		return getExplanation().length() > 0;
	}
	
	public boolean hasAction() {
		return getAction().length() > 0;
	}

	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getMessageId() {
		return messageId;
	}
	
	/**
	 * Starts with "id: message", then adds the explanation and the action each after two br tags
	 * when non-empty; id E1, message Bad and only action Retry give E1: Bad<br/><br/>Retry.
	 */
	public String buildErrorDialogHTML() {
		StringBuffer sb = new StringBuffer(getMessageId());
		sb.append(": "); //$NON-NLS-1$
		sb.append(getMessageText());
		if (hasExplanation()) {
			sb.append("<br/><br/>"); //$NON-NLS-1$
			sb.append(getExplanation());
		}
		if (hasAction()) {
			sb.append("<br/><br/>"); //$NON-NLS-1$
			sb.append(getAction());
		}
		return sb.toString();
	}

}
