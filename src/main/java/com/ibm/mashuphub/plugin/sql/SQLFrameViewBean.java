package com.ibm.mashuphub.plugin.sql;

import com.ibm.mashuphub.ui.FrameViewBean;

/**
 * View bean for the SQL setup frame
 */
public class SQLFrameViewBean extends FrameViewBean {
  
  
  /**
   * This method returns the copyright string
   * @return String 
   */
  static final String copyright() {
    return "\n" +
           "\nLicensed Materials - Property of Example Corp" +
           "\nPackage: com.ibm.mashuphub" +
           "\n(C) Copyright Example Corp. 2007,2011. All Rights Reserved." + 
           "\nUS Government Users Restricted Rights - Use, duplication or" +
           "\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
  }

  /**
   * Starts as "sql"; setSuffix stores whatever it is given, null included.
   */
  private  String suffix = "sql";

  /**
   * SQLFrameViewBean constructor method
   * Sets the i18n properties bundle used by the frame.
   */
  public SQLFrameViewBean() {
    super();
    
    // Uses the shared frame bundle, not SQLConstants.I18N_BUNDLE.
    this.setI18NProperties("com.ibm.mashuphub.ui.nls.frame");    
  }
  
  /**
   * Overridden to return the path to the SQL frame JSP file
   * @return String Path to JSP file to display in framset
   */
  @Override
  public String getJSPPath(){
    // Same path as SQLConstants.SQL_FRAME_JSP, kept here as a literal; change both together.
    return "/server/plugins/com.ibm.mashuphub.plugin.sql/sqlframe.jsp";
  }

  public String getSuffix() {
    return suffix;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }
}
