package com.ibm.mashuphub.plugin.csv;

import com.ibm.mashuphub.core.extension.BaseGenerator;
import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.core.extension.IGenerator;
import com.ibm.mashuphub.core.extension.IGeneratorContext;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.IFeedContent;
import com.ibm.mashuphub.core.model.IResource;

import java.io.UnsupportedEncodingException;

/**
 * The CSV feed: the entry's stored file read with its <code>headerRow</code> and
 * <code>delimiter</code> attributes ("-1" when not given), one entry a row, at most
 * <code>max</code> of them.
 */
public class CsvGenerator extends BaseGenerator {

	@Override
	public IFeedContent generateFeed(IGeneratorContext context) throws GeneratorException {
		IEntry entry = context.currentEntry();
		IResource res = null;
		for (String key : entry.getResources().keySet()) {
			if (!CsvConstants.FILENAME_GENERATED.equals(key)) {
				res = entry.getResource(key);
				break;
			}
		}
		if (res == null) {
			throw new GeneratorException(1305);
		}
		int headerRow = -1;
		int max = Integer.MAX_VALUE;
		try {
			headerRow = Integer.parseInt(entry.getAttribute(CsvConstants.PARAM_HEADER_ROW));
		} catch (NumberFormatException e) {
			// no header row
		}
		try {
			max = Integer.parseInt(context.getRequestContext().getParameter(IGenerator.PARAM_MAX_ENTRIES));
		} catch (NumberFormatException e) {
			// all rows
		}
		String delimiter = entry.getAttribute("delimiter"); //$NON-NLS-1$
		if ("-1".equals(delimiter)) { //$NON-NLS-1$
			delimiter = null;
		}
		try {
			return new AtomGenerator().generateAtomFromCSVFile(new String(res.getBytes(), "UTF-8"), headerRow, delimiter, entry, max); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new GeneratorException(1302, e);
		}
	}
}
