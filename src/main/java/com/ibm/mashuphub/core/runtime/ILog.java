package com.ibm.mashuphub.core.runtime;

/**
 * The log a plug-in writes to.
 */
public interface ILog {

	public static final int INFO = 1;
	public static final int WARNING = 2;
	public static final int ERROR = 4;

	/**
	 * Writes one message.
	 * @param pluginId the id of the plug-in.
	 * @param source a message id or source.
	 * @param level {@link #INFO}, {@link #WARNING} or {@link #ERROR}.
	 * @param message the message.
	 * @param t an exception, or <code>null</code>.
	 */
	public void log(String pluginId, String source, int level, String message, Throwable t);
}
