package com.ibm.mashuphub.plugin.excel;

import com.ibm.mashuphub.model.ViewBean;

/**
 * The fields of the Excel editor beside its upload form: the sheet, the header row and the range
 * of cells to read, as the entry keeps them ("-1" when not given).
 */
public class ExcelViewBean extends ViewBean {

	private String headerrow;
	private String range;
	private String sheetnum;

	public ExcelViewBean() {
		setI18NProperties("com.ibm.mashuphub.plugin.excel.nls.excel"); //$NON-NLS-1$
	}

	public String getJSPPath() {
		return "/server/plugins/com.ibm.mashuphub.plugin.excel/excel.jsp"; //$NON-NLS-1$
	}

	public String getHeaderrow() {
		return headerrow;
	}

	public void setHeaderrow(String headerrow) {
		this.headerrow = headerrow;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public String getSheetnum() {
		return sheetnum;
	}

	public void setSheetnum(String sheetnum) {
		this.sheetnum = sheetnum;
	}
}
