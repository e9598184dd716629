package com.ibm.mashuphub.plugin.csv;

/**
 * This class contains constants for things in the CSV plug-in. 
 *
 *
 */
public class CsvConstants {
	
	public static final String PARAM_DELIMITER = "delimter";
	public static final String PARAM_HEADER_ROW = "headerRow";
	public static final String PARAM_TAB = "tab";
	public static final String CSV_SUFFIX = "csv";
	public static final String DEFAULT_DELIMITER = ",";
	public static final String TAB_DELIMITER = "\t";
	
	public static final String IS_TAB_DELIMITER = "isTabDelmiter";
	public static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_csv.htm";
    public static final String I18N_BUNDLE = "com.ibm.mashuphub.plugin.csv.nls.csv";
    
    public static final String CSV_JSP = "/server/plugins/com.ibm.mashuphub.plugin.csv/csv.jsp";
	
    public static final String FILENAME_GENERATED = "feed";
	
    public static final int STATUS_PUB = 1;
    
    /**
     * This is the generator plugin parameter name, in set entry parameters
     * panel, which controls the maximum number of entries in the generated 
     * feed.
     *
     */
    public static final String ENTIRES_NUMBER_PLUGIN_PARAM = "max";
	private CsvConstants() {
	}

	
	public static final String GROUP_GUEST = "ANONYMOUS";
}
