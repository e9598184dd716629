package com.ibm.mashuphub.plugin.csv;

import au.com.bytecode.opencsv.CSVReader;

import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.core.model.BasicFeedContent;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.util.feed.BaseFeedWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AtomGenerator {
	static final String copyright() {
		return "\n\n" + "Licensed Materials - Property of Example Corp\n"
				+ "Package: com.ibm.mashuphub\n"
				+ "(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\n"
				+ "US Government Users Restricted Rights - Use, duplication or\n"
				+ "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static final Log log = LogFactory.getLog(AtomGenerator.class);
	private static final boolean isTrace = log.isTraceEnabled();

	public BasicFeedContent generateAtomFromCSVFile(String data, int titleRow,
			String delimiter, IEntry entry, int maxEntries)
			throws GeneratorException {
		if (isTrace) {
			log.trace("AtomGenerator(CSV): Entering generateAtomFromCSVFile()");
		}

		char delim;
		// Get entry info
		String user = entry.getCreatorId();
		String title = entry.getTitle();
		String url = entry.getUrl();
		String description = entry.getDescription();

		if (delimiter == null || delimiter.length() == 0)
			delimiter = ",";
		
		if (url == null)
			url = "";
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BaseFeedWriter basewriter = new BaseFeedWriter(out, true);
		
		try {
			basewriter.writeDefaultAtomElements(url, title, url, description);
		} catch (Exception e1) {
			if (isTrace)
				log.trace("AtomGenerator(CSV): Exiting generateAtomFromCSVFile()");
			throw new GeneratorException(
					1301,
					"Error setting atom feed default elements.", e1);
		}

		if (delimiter.equals("\t"))
			delim = '\t';
		else
			delim = delimiter.charAt(0);

		CSVReader reader = new CSVReader(new StringReader(data), delim, '\"');
		int numOfEntries = 0;
		try {
			String[] inputRow = reader.readNext();
			String[] columns = null;

			// the header row is counted in numOfEntries too
			while (inputRow != null && numOfEntries - (titleRow > 0 ? 1 : 0) < maxEntries) {
				if (numOfEntries == 0) {
					boolean bIsHeaderRow = false;

					if (titleRow > 0)
					{
						if (titleRow > 0)
						{
							columns = trimHeaders(inputRow);
							columns = BaseFeedWriter.initColumnNames(columns, -1, -1);
						}
						bIsHeaderRow = true;
					}
		
					basewriter.setColumnHeaders(columns);
		
					if (bIsHeaderRow) {
						inputRow = reader.readNext();
						numOfEntries++;
		
						continue;
					}
				}

				try {
					String summary = "Item " + (numOfEntries + 1);
		
					if (basewriter.writeFeedRow(summary, user, numOfEntries,
							inputRow, 0, inputRow.length))
						numOfEntries++;
				}
				catch (Exception e) {
					if (isTrace) {
						log.trace("AtomGenerator(CSV): Exiting generateAtomFromCSVFile()");
					}
		
					throw new GeneratorException(
							1302,
							"Error occured while creating row elements from parsed data.  "
							+ "Problem at '"
							+ "Item " + (numOfEntries + 1) + "'",
							e);
				}
		
				inputRow = reader.readNext();
			}//end while loop
		}
		catch (java.io.IOException e) {
			throw new GeneratorException(
					1302,
					"OpenCSV threw an IOException", e);
		}
		finally {
			reader = null;
		}

		try {
			basewriter.finalizeFeed();
		}
		catch (Exception e) {
			if (isTrace) {
				log.trace("AtomGenerator(CSV): Exiting generateAtomFromCSVFile()");
			}

			throw new GeneratorException(
					1301,
					"Failed to write feed end tag.",
					e);
		}
		finally {
			basewriter = null;
		}

		if (out != null) {
			try {
				out.close();
			}
			catch (IOException e) {
				// Nothing to do - eating exception
			}

			BasicFeedContent fc = new BasicFeedContent(out.toByteArray());

			out.reset();
			out = null;

			if (isTrace) {
				log.trace("AtomGenerator(CSV): Exiting generateAtomFromCSVFile()");
			}

			return fc;
		}
		
		if (isTrace) {
			log.trace("AtomGenerator(CSV): Exiting generateAtomFromCSVFile()");
		}

		throw new GeneratorException(
				1303,
				"Feed output stream is null.");
	}

	/**
	 * Trims leading & trailing white space from all header names.
	 * 
	 * @param headerRow
	 *            set of header names
	 * @return the same array with trimmed header names
	 */
	public static String[] trimHeaders(String[] headerRow)
	{
		int i = 0;
		for (String col : headerRow)
		{
			headerRow[i] = col.trim();
			i++;
		}

		return headerRow;
	}

	/**
	 * Splits passed in string.
	 * 
	 * @param toSplit
	 *            string to split
	 * @param delimiter
	 *            character on which to split
	 * @param bIsHeaderRow
	 *            indicate if this is the header
	 * @return array of strings.
	 */
	public static String[] splitLine(String toSplit, char delimiter,
			boolean bIsHeaderRow)
	{
		ArrayList<String> chunks = new ArrayList<String>();
		int length = toSplit.length();
		StringBuilder chunk = new StringBuilder();

		for (int i = 0; i < length; i++)
		{
			char c = toSplit.charAt(i);

			if (c == delimiter)
			{
				chunks.add(chunk.toString().trim());
				chunk = new StringBuilder();
			}
			else
			{
				// in the header, a leading character that is neither a letter
				// nor a digit is dropped
				boolean bExclude = (bIsHeaderRow && i == 0 && Character
						.getNumericValue(c) == -1);
				if (!bExclude)
					chunk.append(c);
			}
		}

		if (chunk.length() > 0)
			chunks.add(chunk.toString().trim());

		return chunks.toArray(new String[] {});
	}

	/**
	 * Walks the passed in string without collecting any values, so the
	 * result is always an empty array.
	 * 
	 * @param toSplit
	 *            string to split
	 * @param delimiter
	 *            character on which to split
	 * @param bIsHeaderRow
	 *            indicate if this is the header
	 * @return an empty array of strings.
	 */
	public static String[] split(String toSplit, char delimiter,
			boolean bIsHeaderRow)
	{
		List<String> chunks = new ArrayList<String>();

		int length = toSplit.length();
		StringBuilder chunk = new StringBuilder();

		for (int i = 0; i < length; i++)
		{
			toSplit.charAt(i);
		}

		if (chunk.length() > 0)
			chunks.add(chunk.toString().trim());

		return chunks.toArray(new String[] {});
	}
}
