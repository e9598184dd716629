package com.ibm.mashuphub.plugin.excel;

import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.util.Util;
import com.ibm.mashuphub.util.feed.BaseFeedWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.record.RecordFormatException;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;

/**
 * Turns one sheet of an HSSF (.xls) workbook into an Atom feed. The workbook, header row index and
 * header data are kept in fields for the length of one call, so one instance must not serve two
 * calls at the same time.
 */
public class AtomGenerator {
	private static final Log log = LogFactory.getLog(AtomGenerator.class);
	private static final boolean isDebug = log.isDebugEnabled();
	private static final boolean isTrace = log.isTraceEnabled();

	private HSSFWorkbook workbook = null;
	private int rowWithColumnNames = -1; // -1 means there is no
	// specified row with
	// column names. Otherwise
	// this specifies the row #
	private String[] headerData = null; // if rowWithColumnNames is not -1,
	// then this array will hold the header
	// data

	public AtomGenerator() {
	}

	/**
	 * sheet and titleRow are 1-based, while the range bounds are used directly as 0-based
	 * inclusive row and column indices.
	 */
	public FeedContent generateAtomFromExcelFile(byte[] data,
			Range range, int titleRow, int sheet, Entry entry, int maxEntries)
	throws GeneratorException {
		if (isTrace)
			log.trace("AtomGenerator(Excel): Entering generateAtomFromExcelFile()");

		String title = entry.getTitle();
		String user = entry.getCreatorId();
		int sheetnum = (sheet != -1) ? sheet : 0;
		// Converts the sheet number to a 0-based index: 3 becomes 2, while -1, 0 and 1 all become
		// 0.
		sheetnum = (sheetnum - 1 > -1) ? (sheetnum - 1) : sheetnum;

		HSSFWorkbook wb = null;
		HSSFSheet hsheet = null;
		String sheetName = null;
		Region region = null;

		/*
		 * Open the workbook and get the default sheet
		 */
		ByteArrayInputStream bais = new ByteArrayInputStream(data);

		try {
			wb = new HSSFWorkbook(bais, false);
		} catch (IOException e) {
			// An IOException whose message contains "Invalid header signature" gets code 114, like
			// a RecordFormatException; every other open failure gets 112.
			if (e.getMessage() != null && e.getMessage().contains("Invalid header signature")){
				if (isTrace)
					log.trace("AtomGenerator(Excel): Exiting generateAtomFromExcelFile()");
				throw new GeneratorException(114, e);
			}
			if (isTrace)
				log.trace("AtomGenerator(Excel): Exiting generateAtomFromExcelFile()");
			throw new GeneratorException(112, e);
		} catch (RecordFormatException e) {
			if (isTrace)
				log.trace("AtomGenerator(Excel): Exiting generateAtomFromExcelFile()");
			throw new GeneratorException(114, e);
		} catch (Exception e) {
			if (isTrace)
				log.trace("AtomGenerator(Excel): Exiting generateAtomFromExcelFile()");
			throw new GeneratorException(112, e);
		}

		bais.reset(); // clear data
		bais = null;

		// saveFormulaCell builds its evaluator from this field, so it must be set before
		// createAtomDocument runs; the finally block below clears it.
		workbook = wb;
		// titleRow 1 becomes row index 0; a titleRow of 0 or less gives -1 or lower, which means
		// no header row.
		rowWithColumnNames = titleRow - 1;
		headerData = null;

		int numberOfSheets = wb.getNumberOfSheets();

		/* Get the sheet passed as a parameter to this method */
		try {
			hsheet = wb.getSheetAt(sheetnum);
		} catch (Exception e) {
			if (isTrace)
				log.trace("AtomGenerator(Excel): Exiting generateAtomFromExcelFile()");
			throw new GeneratorException(110);
		}

		StringWriter sheetWriter = new StringWriter();

		/* Get the name of the sheet to use in the feed */
		try {
			// The sheet name is XML-escaped because it is written into the feed markup.
			Util.escapeXMLString(wb.getSheetName(sheetnum), sheetWriter);
		} catch (Exception e) {
			if (isTrace)
				log.trace("AtomGenerator(Excel): Exiting generateAtomFromExcelFile()");
			throw new GeneratorException(113, e);
		}
		sheetName = sheetWriter.toString();

		/* Make sure there is some data */
		if (numberOfSheets > 0) {
			int fromCol = 0;
			int toCol = -1;

			/*
			 * If the user specified a range to use, create the Region to
			 * represent that range
			 */
			if (range != null) {
				if (isDebug)
					log.debug("Pulling a range from spreadsheet");
				int fromRow = range.getRowStart();
				int toRow = range.getRowEnd();
				fromCol = range.getColumnStart();
				toCol = range.getColumnEnd();
				region = new Region(fromRow, (short) fromCol, toRow,
						(short) toCol);
			}

			/*
			 * If the user specified a header row in the Spreadsheet rather than
			 * having POI auto generate column headings, extract the data from
			 * the row
			 */
			if (rowWithColumnNames > -1) {
				HSSFRow row = hsheet.getRow(rowWithColumnNames);
				if (row == null) {
					log.error("Invalid header row: row #" + titleRow
							+ " on sheet #" + sheet + " has no data and will"
							+ " be ignored.");
					// With no header row, headerData stays null and no row is skipped as a header.
					rowWithColumnNames = -1;
				} else {
					/*
					 * For every cell in the header row extract its value,
					 * accounting for any specified range to use
					 */
					int lastCol = (toCol == -1) ? row.getLastCellNum() - 1
							: toCol;
					// headerData is indexed by absolute column, so for range columns 2..4 it has
					// length 5 and entries 0 and 1 stay null.
					headerData = new String[lastCol + 1]; // +1 for 0-based vs.
					// 1-based
					for (int k = fromCol; k <= lastCol; k++)
						headerData[k] = extractCellValue(hsheet, row, k);
				}
			}
		}

		// Only the local reference is dropped; the workbook field still holds the workbook until
		// createAtomDocument returns.
		wb = null; // clean up - get rid of workbook from memory
		// Must run before createAtomDocument, which builds the column names from headerData.
		cleanHeaderRow(); // remove line breaks from header text

		FeedContent fc = null;
		try {
			/* Create the Atom feed while using all of the data obtained above */
			fc = createAtomDocument(user, title, entry.getDescription(),
					entry.getUrl(), maxEntries, entry.getLifeTime(), hsheet,
					sheetName, region);
		} catch (GeneratorException e) {
			if (isTrace)
				log.trace("AtomGenerator(Excel): Exiting generateAtomFromExcelFile()");
			throw e;
		} finally {
			// Cleared on both success and failure so the workbook is not held past this call.
			workbook = null;
		}

		if (isTrace)
			log.trace("AtomGenerator(Excel): Exiting generateAtomFromExcelFile()");
		return fc;
	}

	/**
	 * Removes CR and LF from each header name and leaves null entries as they are.
	 */
	public void cleanHeaderRow() {
		if (headerData != null) {
			int len = headerData.length;
			for (int i = 0; i < len; i++) {
				String s = headerData[i];
				if (s != null) {
					s = s.replace("\r", "");
					s = s.replace("\n", "");
					headerData[i] = s;
				}
			}
		}
	}

	private FeedContent createAtomDocument(String user, String title,
			String description, String url, int maxEntries, int lifetime,
			HSSFSheet sheet, String sheetName, Region region)
	throws GeneratorException {
		if (isTrace)
			log.trace("AtomGenerator(Excel): Entering createAtomDocument()");

		if (isDebug)
			log.debug("AtomDoc details: \n Username: " + user + "\n Title: "
					+ title + "\n Description: " + description + "\n Url: "
					+ url + "\n Max Entries: " + maxEntries + "\n Lifetime: "
					+ lifetime + "\n Sheetname: " + sheetName);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BaseFeedWriter baseWriter = new BaseFeedWriter(out, true);

		/*
		 * Write out the default Atom elements of the feed
		 */
		try {
			baseWriter.writeDefaultAtomElements(url, title, url, description);
		} catch (Exception e) {
			if (isTrace)
				log.trace("AtomGenerator(Excel): Exiting createAtomDocument()");
			throw new GeneratorException(101, e);
		}

		int entriesCount = 0;

		/*
		 * Initialize starting and ending row and column, and account if there
		 * was a selected user range
		 */
		int jstart = sheet.getFirstRowNum();
		int jend = sheet.getLastRowNum();
		int colStart = 0;
		// -1 means no fixed width: pullRowFromSheet then uses each row's own last cell number.
		int colEnd = -1;
		if (region != null) {
			jstart = region.getRowFrom();
			jend = region.getRowTo();
			colStart = region.getColumnFrom();
			// colEnd is an exclusive bound, so range columns 2..4 give colStart 2 and colEnd 5,
			// and k runs from 2 to 4.
			colEnd = region.getColumnTo() + 1; // +1 for 0-based vs 1-based
		}

		/*
		 * Initialize the columns
		 */
		String[] colNames = BaseFeedWriter.initColumnNames(headerData,
				colStart, colEnd);
		baseWriter.setColumnHeaders(colNames);

		/*
		 * Initial setup for reading data
		 */
		String[] rowData = null;
		String[] rowHolder = null;

		// With a fixed width the holder is allocated once, up front.
		if (colEnd > 0)
			rowHolder = new String[colEnd];

		HSSFRow currRow = null;

		// Single-element array used as an out parameter: pullRowFromSheet stores the column end it
		// used, and writeFeedRow receives it.
		int[] lastCol = new int[1];

		/*
		 * Loop through all the rows in the sheet, or until the user specified
		 * number of rows for max entries has been reached
		 */
		for (int j = jstart; j <= jend && entriesCount < maxEntries; ++j) {
			// the above condition is due to j being the row index number,
			// which is zero based indexing

			/*
			 * Skip the header row
			 */
			if (j == rowWithColumnNames)
				continue;

			/* Pull the row of data */
			currRow = sheet.getRow(j);

			if (currRow != null) {
				try {
					rowData = pullRowFromSheet(j, sheet, currRow, colStart,
							colEnd, rowHolder, lastCol);
				} catch (NegativeArraySizeException e) {
					if (isTrace)
						log.trace("AtomGenerator(Excel): Exiting createAtomDocument()");
					throw new GeneratorException(105, e);
				}
			} else {
				// rows without data are skipped
				continue;
			}

			if (rowData != null) {
				// The same array is reused for the next row, so writeFeedRow must finish with
				// rowData before the loop moves on.
				rowHolder = rowData;
			}

			/*
			 * Create the XML markup representing one row from the Excel file
			 */
			try {
				// entriesCount rises only when writeFeedRow reports the row as written, so
				// maxEntries limits written entries, not scanned rows.
				if (baseWriter.writeFeedRow(sheetName, user, j, rowData,
						colStart, lastCol[0]))
					entriesCount++;
			} catch (IOException e) {
				log.warn("Error occured while creating row elements from parsed data.  "
						+ "Problem at '" + "Item " + (j + 1) + "'");
				if (isTrace)
					log.trace("AtomGenerator(Excel): Exiting createAtomDocument()");
				throw new GeneratorException(102, e);
			}
		}

		try {
			baseWriter.finalizeFeed();
		} catch (IOException e) {
			if (isTrace)
				log.trace("AtomGenerator(Excel): Exiting createAtomDocument()");
			throw new GeneratorException(101, e);
		} finally {
			baseWriter = null;
		}

		/*
		 * Clean up and set up the Atom document for returning
		 */
		if (out != null) {
			try {
				// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
				// whole feed.
				out.close();
			} catch(IOException e) {}
			final FeedContent fc = new FeedContent(out.toByteArray(), lifetime);
			out.reset();
			out = null;
			return fc;
		} else {
			if (isTrace)
				log.trace("AtomGenerator(Excel): Exiting createAtomDocument()");
			throw new GeneratorException(103);
		}
	}

	private String[] pullRowFromSheet(int rowNum, HSSFSheet sheet,
			HSSFRow row, int colStart, int colEnd, String[] rowHolder,
			int[] lastCol)
	throws GeneratorException {
		if (isTrace)
			log.trace("AtomGenerator(Excel): Entering pullRowFromSheet()");

		if (isDebug)
			log.debug("pullRowFromSheet() Details:\n Row Number: " + rowNum
					+ "\n Start Column: " + colStart + "\n End Column: "
					+ colEnd);

		/* If no range was passed use the last cell number of the row */
		if (colEnd < 0)
			colEnd = row.getLastCellNum();

		/* Reuse the row holder if possible */
		if ((rowHolder == null) || (colEnd > rowHolder.length)) {
			// The holder grows but never shrinks, so it can be longer than colEnd; lastCol tells
			// the caller where this row's data ends.
			rowHolder = new String[colEnd];
		}

		/* Clear out the data in the row holder */
		Arrays.fill(rowHolder, "");

		/* For every cell in the row, extract its value */
		for (int k = colStart; k < colEnd; ++k) {
			// Cells before colStart stay "", while missing cells inside the range become null.
			rowHolder[k] = extractCellValue(sheet, row, k);
		}

		lastCol[0] = colEnd;

		if (isTrace)
			log.trace("AtomGenerator(Excel): Exiting pullRowFromSheet()");
		return rowHolder;
	}

	private String extractCellValue(HSSFSheet sheet, HSSFRow row, int whichCol)
	throws GeneratorException {
		if (isTrace)
			log.trace("AtomGenerator(Excel): Entering extractCellValue()");
		if (isDebug)
			log.debug("extractCellValue() for column " + whichCol);
		// The column index is cast to short as getCell requires.
		HSSFCell cell = row.getCell((short) whichCol);

		if (cell == null) {
			if (isTrace)
				log.trace("AtomGenerator(Excel): Exiting extractCellValue()");
			return null;
		}

		/* Use the proper method based on the cell type */
		if (cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA) {
			if (isTrace)
				log.trace("AtomGenerator(Excel): Exiting extractCellValue()");
			return saveFormulaCell(sheet, row, cell);
		} else {
			if (isTrace)
				log.trace("AtomGenerator(Excel): Exiting extractCellValue()");
			return saveCell(cell);
		}
	}

	private String saveFormulaCell(HSSFSheet sheet, HSSFRow row, HSSFCell cell)
	throws GeneratorException {
		if (isTrace)
			log.trace("AtomGenerator(Excel): Entering saveFormulaCell()");

		/* Evaluate the formula that is on the cell */
		HSSFFormulaEvaluator evaluator = new HSSFFormulaEvaluator(sheet,
				workbook);
		// A new evaluator is built for every formula cell, bound to this sheet and the workbook
		// field.
		evaluator.setCurrentRow(row);

		HSSFFormulaEvaluator.CellValue eval = null;
		try {
			eval = evaluator.evaluate(cell);
		} catch (Exception e) {
			if (isTrace)
				log.trace("AtomGenerator(Excel): Exiting saveFormulaCell()");
			throw new GeneratorException(111, e);
		}

		String value = "";
		/* Save the output of the formula, dependant upon the type */
		switch (eval.getCellType()) {
		case HSSFCell.CELL_TYPE_BOOLEAN:
			// Formula booleans come out lowercase ("true"), while plain boolean cells are
			// uppercased in saveCell.
			value = "" + eval.getBooleanValue();
			break;
		case HSSFCell.CELL_TYPE_NUMERIC:
			/*
			 * If the computation yielded a date handle it specially, otherwise
			 * treat as a number and use the format to set the number of
			 * decimals
			 */
			if (HSSFDateUtil.isCellDateFormatted(cell)) {
				HSSFCellStyle cellStyle = cell.getCellStyle();
				short dataFormat = -1;
				String dataFormatString = null;
				if (cellStyle != null) {
					dataFormat = cellStyle.getDataFormat();
					dataFormatString = cellStyle.getDataFormatString();
				}
				// Date formats 18 through 21 are rendered as a time of day; every other date
				// format is rendered as M/D/YYYY.
				if (dataFormatString != null && dataFormat >= 18
						&& dataFormat <= 21) {
					value = getTimeValue(cell);
				} else {
					value = getDateValue(cell);
				}
			} else {
				HSSFCellStyle cellStyle = cell.getCellStyle();
				value = handleNumericFormat(cellStyle.getDataFormatString(),
						cell.getNumericCellValue());
			}

			// in case value has a .0 on the end, remove it
			if (value.indexOf(".0") != -1
					&& value.indexOf(".0") == value.length() - 2) {
				// Strips ".0" only when it ends the value: "3.0" becomes "3", but "3.05" is kept.
				value = value.substring(0, value.indexOf(".0"));
			}
			break;
		case HSSFCell.CELL_TYPE_STRING:
			value = "" + eval.getRichTextStringValue();
			break;
		case HSSFCell.CELL_TYPE_BLANK:
			// fall through to default
		case HSSFCell.CELL_TYPE_ERROR:
			// fall through to default
		default:
			value = "";
			break;
		}

		if (isTrace)
			log.trace("AtomGenerator(Excel): Exiting saveFormulaCell()");
		return value;
	}

	/**
	 * Determines the cell type and the type of value in the cell sets accordingly
	 *
	 * @param cell -
	 *            the cell to extract data from
	 * @return <code>String</code> - a string representing the extracted data from the
	 *            given cell.
	 */

	private String saveCell(HSSFCell cell) {
		if (isTrace)
			log.trace("AtomGenerator(Excel): Entering saveCell()");
		String value = "";
		/*
		 * Different methods are used for different types of data. If the cell
		 * has numeric data check if it is a Date or a time and format it as such
		 */
		switch (cell.getCellType()) {
		case HSSFCell.CELL_TYPE_STRING:
			value = cell.getRichStringCellValue().getString();
			break;
		case HSSFCell.CELL_TYPE_NUMERIC:
			if (HSSFDateUtil.isCellDateFormatted(cell)) {
				HSSFCellStyle cellStyle = cell.getCellStyle();
				short dataFormat = -1;
				String dataFormatString = null;
				if (cellStyle != null) {
					dataFormat = cellStyle.getDataFormat();
					dataFormatString = cellStyle.getDataFormatString();
				}
				if (dataFormatString != null && dataFormat >= 18
						&& dataFormat <= 21) {
					value = getTimeValue(cell);
				} else {
					value = getDateValue(cell);
				}
			} else {
				HSSFCellStyle cellStyle = cell.getCellStyle();
				value = handleNumericFormat(cellStyle.getDataFormatString(),
						cell.getNumericCellValue());
			}

			// in case value has a .0 on the end, remove it
			if (value.indexOf(".0") != -1
					&& value.indexOf(".0") == value.length() - 2) {
				value = value.substring(0, value.indexOf(".0"));
			}
			break;
		case HSSFCell.CELL_TYPE_BOOLEAN:
			// Plain boolean cells come out as "TRUE" or "FALSE".
			value = String.valueOf(cell.getBooleanCellValue()).toUpperCase();
			break;
		case HSSFCell.CELL_TYPE_BLANK:
			// fall through to default
		case HSSFCell.CELL_TYPE_ERROR:
			// fall through to default
		default:
			value = "";
			break;
		}

		if (isTrace)
			log.trace("AtomGenerator(Excel): Exiting saveCell()");
		return value;
	}

	/**
	 * Helper method for getting a Date value out of a cell data.
	 *
	 * @param cell -
	 *            the cell to retrieve the data from
	 * @return <code>String</code> - a String representation of the date in the
	 *            form M/D/YYYY.
	 */
	private String getDateValue(HSSFCell cell) {
		StringBuffer sb = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		double date = cell.getNumericCellValue();
		cal.setTime(HSSFDateUtil.getJavaDate(date));
		// Calendar.MONTH counts from 0, so January becomes 1.
		int m = cal.get(Calendar.MONTH) + 1; // +1 to match Excel value
		int d = cal.get(Calendar.DAY_OF_MONTH);
		int y = cal.get(Calendar.YEAR);

		sb.append(m);
		sb.append("/");
		sb.append(d);
		sb.append("/");
		sb.append(String.valueOf(y));

		return sb.toString();
	}

	/**
	 *
	 * Method that unpacks a Time cell (hours, minutes, and seconds) and returns
	 * a String representing the value in a format (HH:MM:SS)
	 *
	 * @param cell
	 * @return the time of the cell formatted in HH:MM:SS
	 */
	private String getTimeValue(HSSFCell cell) {
		StringBuffer sb = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		double date = cell.getNumericCellValue();
		cal.setTime(HSSFDateUtil.getJavaDate(date));
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);

		// Each field is zero-padded to two digits: 9:05:03 becomes "09:05:03".
		if (h < 10)
			sb.append("0");
		sb.append(h);
		sb.append(":");
		if (m < 10)
			sb.append("0");
		sb.append(m);
		sb.append(":");
		if (s < 10)
			sb.append("0");
		sb.append(s);

		return sb.toString();
	}

	/**
	 * Format a given value with a given format pattern.
	 *
	 * @param format
	 * @param value
	 * @return a String representation of the value formatted according to the
	 *         given format pattern.
	 */
	private String handleNumericFormat(String format, double value) {

		if (isDebug)
			log.debug("Format value: " + value + " with: " + format);

		String parsedValue = "";

		try {
			// Grouping and decimal symbols follow the default locale.
			DecimalFormat formatter = (DecimalFormat) DecimalFormat
			.getInstance();

			// Plus signs are removed because validateFormat rejects them, so "0.00E+00" is checked
			// as "0.00E00".
			if (format.contains("+")) {
				format = format.replace("+", "");
			}

			// Formats with any other characters, such as "General", currency or percent, fall back
			// to Double.toString: 3.0 gives "3.0", which the caller trims to "3".
			if (validateFormat(format)) {
				if (isDebug)
					log.debug(format
							+ " matched acceptable number format patterns");
				formatter.applyPattern(format);
				parsedValue = formatter.format(value);
			} else {
				if (isDebug)
					log.debug(format
							+ " DID NOT match acceptable number format patterns");
				parsedValue = "" + value;
			}

		} catch (Exception e) {
			if (isDebug)
				log
				.debug("Number Formatter failed with format pattern: "
						+ format);
			// Also reached when format is null or applyPattern rejects a pattern that passed
			// validation.
			parsedValue = "" + value;
		}

		return parsedValue;
	}

	/**
	 * Run an aggressive validation to determine if format patterns are valid
	 *
	 * @param s -
	 *            format pattern to validate
	 * @return true if format pattern matches the valid pattern, false otherwise
	 */
	private boolean validateFormat(String s) {
		// The whole pattern must consist of digits, E, '.', '#', ',' or '-', and the empty string
		// does not match.
		String valid = "[0-9E.#,-]+";
		return s.matches(valid);
	}
}
