package com.ibm.mashuphub.plugin.excel;

/**
 * A block of cells of a sheet written as the spreadsheet does, for example "A1:C9": its first
 * and last row and column as 0-based, inclusive indices (A1:C9 is rows 0 to 8, columns 0 to 2).
 */
public class Range {

	private int rowStart;
	private int rowEnd;
	private int columnStart;
	private int columnEnd;

	/**
	 * @param range two cells, such as "A1:C9" (column letters, then the 1-based row number)
	 * @throws IllegalArgumentException when the text is not of that form
	 */
	public Range(String range) {
		String[] cells = range.trim().toUpperCase().split(":"); //$NON-NLS-1$
		if (cells.length != 2) {
			throw new IllegalArgumentException("Not a range of cells: " + range); //$NON-NLS-1$
		}
		int[] start = cell(cells[0].trim(), range);
		int[] end = cell(cells[1].trim(), range);
		rowStart = start[0];
		columnStart = start[1];
		rowEnd = end[0];
		columnEnd = end[1];
	}

	/** @return the 0-based row and column of a cell such as "C9" */
	private static int[] cell(String cell, String range) {
		if (!cell.matches("[A-Z]+[1-9][0-9]*")) { //$NON-NLS-1$
			throw new IllegalArgumentException("Not a range of cells: " + range); //$NON-NLS-1$
		}
		int i = 0;
		int column = 0;
		while (Character.isLetter(cell.charAt(i))) {
			column = column * 26 + (cell.charAt(i++) - 'A' + 1);
		}
		return new int[] { Integer.parseInt(cell.substring(i)) - 1, column - 1 };
	}

	public int getRowStart() {
		return rowStart;
	}

	public int getRowEnd() {
		return rowEnd;
	}

	public int getColumnStart() {
		return columnStart;
	}

	public int getColumnEnd() {
		return columnEnd;
	}
}
