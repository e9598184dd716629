package com.ibm.mashuphub.plugin.sql;

import org.jdom.Verifier;

/**
 * Class containing utility methods for handling special characters in SQL Entries.
 */
public final class SQLConvert {

  private static final String ENCODED_COLON_CHAR = "_x003A_";

  private static final String ENCODED_UNDERSCORE_CHAR = "_x005F_";

  private static final String COLON_CHAR = ":";
  private static final String UNDERSCORE = "_";
  private static final char UNDERSCORE_CHAR = '_';
  private static final char HEX_CHAR = 'x';

  /**
   * This method returns the Copyright for the class.
   * 
   * @return java.lang.String The copyright.
   */
  static final String copyright() {
    return "\n"
        + "\nLicensed Materials - Property of Example Corp"
        + "\nPackage: com.ibm.mashuphub"
        + "\n(C) Copyright Example Corp. 2007,2011. All Rights Reserved."
        + "\nUS Government Users Restricted Rights - Use, duplication or"
        + "\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
  }

  /**
   * This method translates the passed in parameter into legal xml characters.
   * 
   * @param name - String that may contain "illegal" xml characters
   * @return String - the name with illegal characters encoded as _xHHHH_ sequences
   */
  public static String encodeName(String name) {
    if (name == null || name.length() == 0) {
      return name;
    }

    char[] original = name.toCharArray();
    StringBuilder sb = new StringBuilder();
    int len = original.length;
    char c;

    for (int i = 0; i < len; i++) {
      c = original[i];
      boolean bValid;
      if ( i == 0 ) {
          bValid = Verifier.isXMLNameStartCharacter(c);
      }
      else {
          bValid = Verifier.isXMLNameCharacter(c);
      }
      if (bValid) {
        // An underscore that opens a run shaped like _xHHHH_ or _xHHHHHH_ is itself escaped, so
        // literal text is not read back as an escape. Only the 'x' and the closing underscore are
        // checked. For example, "_x0041_" becomes "_x005F_x0041_".
        if ( (c == UNDERSCORE_CHAR) && (( ((i+8) < len) && (original[i+1] == HEX_CHAR) && (original[i+8] == UNDERSCORE_CHAR) ) ||
        		(((i+6) < len) && (original[i+1] == HEX_CHAR) && (original[i+6] == UNDERSCORE_CHAR)))    ){
              sb.append( ENCODED_UNDERSCORE_CHAR );
          }
          else {
              sb.append( c );
          }
      } else if (len > i+1 && Character.isSurrogatePair(original[i], original[i+1])) {
    	  int h = original[i];
    	  int l = original[i+1];
          // Code point from the pair: D83D DE00 gives 0x1F600, written with six hex digits as
          // "_x01F600_".
          int cp = ((h - 0xD800) * 0x400) + (l - 0xDC00) + 0x10000;
          sb.append(String.format("_x%06X_", cp));
          // Skips the low surrogate already consumed.
          i++;
      } else {
    	  int cp = (int)c;
    	  // Any other invalid char becomes a four-digit escape. A space becomes "_x0020_", and a
    	  // leading digit '1' becomes "_x0031_".
    	  sb.append(String.format("_x%04X_", cp));
      }

    } // end of for loop

    // Replace any colon characters with the _x003A_ string.

    String encodedName = sb.toString();
    // Colons pass the loop as valid name characters. They are replaced only afterwards, so the
    // underscores of the inserted "_x003A_" are not themselves escaped.
    if (encodedName.indexOf( COLON_CHAR ) != -1) {
        encodedName = encodedName.replace( COLON_CHAR, ENCODED_COLON_CHAR );
    }
    return encodedName;
  } // encodeName

  /**
   * This method translates the passed in parameter into legal xml characters.
   * 
   * @param String - name - String that may contain "illegal" xml characters
   * @param char   - replacementChar - Char to use in place of illegal characters
   * @return String - name translated with the replacementChar
   */
  public static String encodeName(String name, char replacementChar) {
    if (name == null || name.length() == 0) {
      return name;
    }

    char[] original = name.toCharArray();
    StringBuilder sb = new StringBuilder();
    int len = original.length;
    char c;

    for (int i = 0; i < len; i++) {
      c = original[i];
      boolean bValid;
      if ( i == 0 ) {
          bValid = Verifier.isXMLNameStartCharacter(c);
      }
      else {
          bValid = Verifier.isXMLNameCharacter(c);
      }
      if (bValid) {
          sb.append( c );
      
      } else if (len > i+1 && Character.isSurrogatePair(original[i], original[i+1])) {
    	  // The whole surrogate pair becomes a single replacement character.
    	  sb.append( replacementChar );
          i++;
      } else {
    	  sb.append( replacementChar );
    	  // A leading digit is kept after the replacement, so "1abc" with '_' gives "_1abc".
    	  if (i == 0 && Verifier.isXMLDigit(c)) {
          	  sb.append(c);
    	  }
      }

    } // end of for loop

    // Replace any colon characters with the replacementChar.

    String encodedName = sb.toString();
    // Underscores are not escaped in this variant, so different names can collide: "a b" and "a:b"
    // both become "a_b" with '_'.
    if (encodedName.indexOf( COLON_CHAR ) != -1) {
        String rchar = replacementChar + "";
        encodedName = encodedName.replace( COLON_CHAR, rchar );
    }
    return encodedName;
  } // encodeName

}
