package com.ibm.mashuphub.core.runtime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The runtime object of a plug-in. A manifest names a subclass in the <code>class</code> attribute
 * of its <code>plugin</code> element; the subclass has a constructor taking the descriptor.
 */
public abstract class DefaultPlugin {

	private final IPluginDescriptor descriptor;

	private ILog log;

	public DefaultPlugin(IPluginDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public IPluginDescriptor getDescriptor() {
		return descriptor;
	}

	/**
	 * Returns the log of this plug-in, written through commons-logging under the plug-in's
	 * class name.
	 * @return the log.
	 */
	public synchronized ILog getLog() {
		if (log == null) {
			final Log clog = LogFactory.getLog(getClass());
			log = new ILog() {
				public void log(String pluginId, String source, int level, String message, Throwable t) {
					String text = "[" + pluginId + "] " + source + ": " + message; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (level >= ILog.ERROR) {
						clog.error(text, t);
					} else if (level >= ILog.WARNING) {
						clog.warn(text, t);
					} else {
						clog.info(text, t);
					}
				}
			};
		}
		return log;
	}

	/**
	 * Called when the registry has loaded the plug-in.
	 */
	public void startup() {
	}

	/**
	 * Called when the hub stops.
	 */
	public void shutdown() {
	}
}
