package com.ibm.mashuphub.security.acf;

import com.ibm.mashuphub.security.acf.feed.FeedActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.lookup.ActiveContentProcessorFactoryHome;

import java.io.IOException;

/**
 * Hands out the active content processor of a content type: feeds and other XML are filtered
 * element by element, HTML as a whole; content that is neither holds no markup and passes as it
 * is.
 */
public class ActiveContentProcessorFactory {

	private static final String HTML = "text/html"; //$NON-NLS-1$

	/**
	 * @return the processor of feeds (XML).
	 */
	public static IActiveContentProcessor getActiveContentProcessor() {
		return new FeedActiveContentProcessor();
	}

	/**
	 * @param mimeType the MIME type of the content.
	 */
	public static IActiveContentProcessor getActiveContentProcessor(String mimeType) {
		String type = mimeType.toLowerCase();
		if (type.contains("xml")) { //$NON-NLS-1$
			return getActiveContentProcessor();
		}
		if (type.contains("html")) { //$NON-NLS-1$
			return new IActiveContentProcessor() {
				public byte[] process(byte[] content) throws IOException {
					try {
						ActiveContentProcessor processor = ActiveContentProcessorFactoryHome.getActiveContentProcessorFactory()
								.getActiveContentProcessor(HTML);
						return processor.process(new String(content, "UTF-8"), "UTF-8").getBytes("UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					} catch (IOException e) {
						throw e;
					} catch (Exception e) {
						throw new IOException(e.getMessage(), e);
					}
				}
			};
		}
		return new IActiveContentProcessor() {
			public byte[] process(byte[] content) {
				return content;
			}
		};
	}
}
