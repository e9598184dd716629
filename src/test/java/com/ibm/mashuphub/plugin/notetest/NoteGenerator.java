package com.ibm.mashuphub.plugin.notetest;

import java.nio.charset.StandardCharsets;

import com.ibm.mashuphub.core.extension.BaseGenerator;
import com.ibm.mashuphub.core.extension.IGeneratorContext;
import com.ibm.mashuphub.core.model.BasicFeedContent;
import com.ibm.mashuphub.core.model.IFeedContent;

/**
 * The generator of the tests' plug-in: an Atom feed titled with the entry's title and the time it
 * was made (so that a cached feed can be told from a new one).
 */
public class NoteGenerator extends BaseGenerator {

	public IFeedContent generateFeed(IGeneratorContext context) {
		String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>" + context.currentEntry().getTitle()
				+ "</title><id>" + System.nanoTime() + "</id></feed>";
		return new BasicFeedContent(feed.getBytes(StandardCharsets.UTF_8), "application/atom+xml");
	}
}
