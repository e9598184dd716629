package com.ibm.mashuphub.core.extension;

import java.util.List;

/**
 *
 *         This is the feed generator context for generator plugins at runtime.
 *      A feed generator generates an ATOM feed based on a given entry.
 */
public interface IGeneratorContext extends IExecutionContext {

	public List<String> getMashupRequestors();
	public String getType();
}
