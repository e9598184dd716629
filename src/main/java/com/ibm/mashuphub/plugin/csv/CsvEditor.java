package com.ibm.mashuphub.plugin.csv;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.extension.BaseEditor;
import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.core.extension.IEditorContext;
import com.ibm.mashuphub.core.extension.IRequestContext;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.IResource;
import com.ibm.mashuphub.core.ui.BasicEditorViewBean;
import com.ibm.mashuphub.core.ui.FrameViewBean;
import com.ibm.mashuphub.i18n.MessageUtils;
import com.ibm.mashuphub.i18n.Messages;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The CSV editor: the page csv.jsp takes a .csv (or tab-separated .txt) file, its header row and
 * delimiter; handleUpload checks that a feed can be made of it and keeps the file and both
 * settings on the entry for {@link CsvGenerator}.
 */
public class CsvEditor extends BaseEditor {

	private static final Log log = LogFactory.getLog(CsvEditor.class);

	@Override
	public Object renderEditor(IEditorContext context) {
		IEntry entry = context.currentEntry();
		Messages i18n = Messages.createMsg(CsvConstants.I18N_BUNDLE, context.getLocale());

		BasicEditorViewBean csv = new BasicEditorViewBean(CsvConstants.CSV_JSP);
		csv.setEntry(entry);
		csv.setI18NProperties(CsvConstants.I18N_BUNDLE);
		String headerRow = entry.getAttribute(CsvConstants.PARAM_HEADER_ROW);
		csv.addAttribute(CsvConstants.PARAM_HEADER_ROW, headerRow == null || "-1".equals(headerRow) ? "" : headerRow); //$NON-NLS-1$ //$NON-NLS-2$
		csv.addAttribute(CsvConstants.IS_TAB_DELIMITER, Boolean.valueOf(CsvConstants.TAB_DELIMITER.equals(entry.getAttribute("delimiter")))); //$NON-NLS-1$

		FrameViewBean frame = new FrameViewBean();
		frame.setEntry(entry);
		frame.addComponent(csv);
		frame.setLabel(entry.getTitle());
		frame.setTitle(i18n.getString("frame.title")); //$NON-NLS-1$
		frame.setHelpPath(CsvConstants.HELPPATH);
		return frame;
	}

	/**
	 * Takes the uploaded file (parameters <code>headerRow</code>, <code>delimter</code> and
	 * <code>tab</code>): it must be a .csv or .txt file of which a feed can be made.
	 */
	public Object handleUpload(IEditorContext context) throws CoreException {
		IRequestContext request = context.getRequestContext();
		Messages i18n = Messages.createMsg(CsvConstants.I18N_BUNDLE, context.getLocale());
		IEntry entry = context.currentEntry();

		IResource res = null;
		for (String key : context.getResources().keySet()) {
			if (!CsvConstants.FILENAME_GENERATED.equals(key)) {
				res = context.getResources().get(key);
				break;
			}
		}
		int code = 0;
		int headerRow = -1;
		String text = request.getParameter(CsvConstants.PARAM_HEADER_ROW, "").trim(); //$NON-NLS-1$
		if (res == null) {
			code = 1305;
		} else if (!res.getFilename().toLowerCase().matches(".*\\.(csv|txt)")) { //$NON-NLS-1$
			code = 1304;
		} else if (text.length() > 0) {
			try {
				headerRow = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				code = 1306;
			}
		}
		String delimiter = "on".equals(request.getParameter(CsvConstants.PARAM_TAB)) ? CsvConstants.TAB_DELIMITER //$NON-NLS-1$
				: request.getParameter(CsvConstants.PARAM_DELIMITER, CsvConstants.DEFAULT_DELIMITER);
		if (delimiter.length() == 0) {
			delimiter = CsvConstants.DEFAULT_DELIMITER;
		}

		if (code == 0) {
			try {
				new AtomGenerator().generateAtomFromCSVFile(new String(res.getBytes(), "UTF-8"), headerRow, delimiter, entry, //$NON-NLS-1$
						Integer.MAX_VALUE);
			} catch (GeneratorException e) {
				log.warn("CSV file not usable", e); //$NON-NLS-1$
				code = e.getCode();
			} catch (UnsupportedEncodingException e) {
				code = 1302;
			}
		}
		if (code != 0) {
			String messageId = MessageUtils.createSysPluginMsgId(code, "E", false); //$NON-NLS-1$
			return respondClient("done", "message", 15, i18n.getDisplayableMsg(messageId), null, request.getParameter("transport"), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		entry.addAttribute(CsvConstants.PARAM_HEADER_ROW, String.valueOf(headerRow));
		entry.addAttribute("delimiter", delimiter); //$NON-NLS-1$
		entry.generateURL(true);
		// the entry keeps only this upload
		for (String key : new ArrayList<String>(entry.getResources().keySet())) {
			if (!key.equals(res.getFilename())) {
				entry.deleteResource(key);
			}
		}
		return respondClient("done", "message", -3, i18n.getString("msg.success"), null, request.getParameter("transport"), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
