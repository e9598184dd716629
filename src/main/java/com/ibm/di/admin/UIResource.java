package com.ibm.di.admin;

import com.ibm.icu.util.StringTokenizer;

import java.awt.Toolkit;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;

public class UIResource
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM \n" +
		   "(c) Copyright IBM Corp. 2003, 2006     All Rights Reserved. \n" +
		   "US Government Users Restricted Rights - Use, duplication or \n" +
		   "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";
	/**
	 * Loaded once, on the first getString; null means not yet loaded.
	 */
	private static Hashtable stringCache = null;
	private static Hashtable iconCache = new Hashtable();
	/**
	 * Keys whose icon could not be loaded; they are never retried.
	 */
	private static Hashtable iconCacheMissing = new Hashtable();
	
	/** Retrieves an UI Integer resource from ui.properties.
	 *	@param	key	key of string to get from properties.
	 *	@param	defaultValue	Default value to return if missing or error
	 *	@return	Integer, default value if not defined or conversion error occurs
	 */
	public static int getInteger(String key, int defaultValue)
	{
		int ret = defaultValue;
		String value = getString(key);
		
		if (value == null)
			return ret;
			
		try
		{
			// Trimmed so " 12 " parses; text that is not a number gives the default.
			ret = Integer.parseInt(value.trim());
		}
		catch (NumberFormatException ex)
		{
			ret = defaultValue;
		}
			
		return ret;
	}
	
	/** Retrieves an UI string resource from ui.properties.
	 *	@param	key	key of string to get from properties.
	 *	@return	unicode string, null if not defined
	 */
	public static String getString(String key)
	{
		if (stringCache == null)
		{
			stringCache = new Hashtable();
			String data = Resource.getDocument("/ui.properties");
			
			if (data == null)
			{
				System.err.println(Resource.getString("MIADMIN.UIRESOURCE.CANNOT.LOCATE.PROPERTIES"));
				// Without ui.properties the whole process exits.
				System.exit(1);
			}
			// Lines are split on "\n" only, so a "\r" before it stays in the value.
			StringTokenizer tok = new StringTokenizer(data, "\n");
			
			while (tok.hasMoreTokens())
			{
				String s = tok.nextToken();
				
				// Ignore comments
				if (s.startsWith("/"))
					continue;
				// The key is the text before the first colon: "a:b:c" gives key "a" and value
				// "b:c". Lines with no colon or a leading colon are skipped, and nothing is
				// trimmed.
				int idx = s.indexOf(':');
				
				if (idx > 0)
					stringCache.put(s.substring(0, idx), s.substring(idx+1));
			}
		}
		// else cached
		return (String)stringCache.get(key);
	}

	/** Retrieves an Image icon from ui.properties.
	 *	@param	key	key of string to get from properties.
	 *	@return	ImageIcon, or null if the resource can't be located
	 */
	public static ImageIcon getIcon(String key)
	{
		ImageIcon icon = null;
		
		// Check if we've already missed so we don't miss every single time...
		if (iconCacheMissing.get(key) != null)
			return null;

		// Get cached if there.
		if (iconCache.get(key) != null)
		{
			return (ImageIcon)iconCache.get(key);
		}
		// Not there, get it
		try
		{
			String filename = getString(key);
			// A name without a leading "/" is resolved relative to this class's package. A key
			// with no entry makes this throw, and the key is then recorded as missing.
			URL imageURL = UIResource.class.getResource(filename);

			if (imageURL != null)
				icon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(imageURL));
		} 
		// Just catch it, we'll return null if there's an exception
		catch (Exception ex) {}

		// If couldn't find the image then assume never will find it
		// and remember the miss for next time.
		if (icon != null)
		{
			iconCache.put(key, icon);
		}
		else
		{
			// Only the presence of the key is checked; the value is unused.
			iconCacheMissing.put(key, "");
		}

		return icon;
	}
}
