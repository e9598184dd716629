package com.ibm.di.admin;

import com.ibm.di.server.ResourceHash;
import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.util.StringTokenizer;

import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class Resource
{
    private static Hashtable stringCache = new Hashtable();
    private static Hashtable iconCache = new Hashtable();
    private static Hashtable iconCacheMissing = new Hashtable();

    static
    {
        String property_string = ResourceHash.getDocument("/miadmin.properties");

        if (property_string == null)
        {
            System.err.println("Cannot locate miadmin.properties");
            System.exit(1);
        }

        StringTokenizer st = new StringTokenizer(property_string, "\n");
        String cur_string;
        while (st.hasMoreTokens())
        {
            cur_string = st.nextToken();
            if (cur_string.startsWith("/"))
                continue;

            int endIndex = cur_string.indexOf(':');
            int eqIndex = cur_string.indexOf('=');

        //  if both a : and an = found
            if ((endIndex != -1) && (eqIndex != -1))
            {
            //  take the one that appears first
                if (eqIndex < endIndex)
                {
                    endIndex = eqIndex;
                }
            }
        //  otherwise, no : was used, go with the =
            else if (endIndex == -1)
            {
                endIndex = eqIndex;
            }

            if (endIndex>0)
            {
                stringCache.put(
                        cur_string.substring(0,endIndex),
                        cur_string.substring(endIndex+1)
                );
            }
        }
        
        //  Read in non translatable strings out a file so that they can be updated
        //  without Translation impact.
        property_string = ResourceHash.getDocument("/miadmin_nontranslatable.properties");
        if (property_string != null)
        {
            st = new StringTokenizer(property_string, "\n");
            while (st.hasMoreTokens())
            {
                cur_string = st.nextToken();
                if (cur_string.startsWith("/"))
                    continue;

                int endIndex = cur_string.indexOf(':');
                int eqIndex = cur_string.indexOf('=');

                //  if both a : and an = found
                if ((endIndex != -1) && (eqIndex != -1))
                {
                    //  take the one that appears first
                    if (eqIndex < endIndex)
                    {
                        endIndex = eqIndex;
                    }
                }
                //  otherwise, no : was used, go with the =
                else if (endIndex == -1)
                {
                    endIndex = eqIndex;
                }

                if (endIndex>0)
                {
                    stringCache.put(
                            cur_string.substring(0,endIndex),
                            cur_string.substring(endIndex+1)
                    );
                }
            }
        }
    }

    public static int getInteger(String key, int def)
    {
        String thisString = getString(key);
        if (thisString == null)
            return def;
        else
            return Integer.parseInt(thisString);
    }

    public static String getString(String key)
    {
        return (String)stringCache.get(key);
    }

    public static ImageIcon getIcon(String key)
    {
        ImageIcon thisIcon = null;
        String name = null;

    //  first check the miss cache.  if a miss was cached, don't bother to search.
        if (iconCacheMissing.get(key) != null)
            return null;

    //  then, check the hit cache.  if a hit was found, return it right here.
        if (iconCache.get(key) != null)
            return (ImageIcon)iconCache.get(key);
    //  finally, execute the full search.

    //  and this will be a sequential search.
    //  1) check the properties strings
    //  2) attempt to get it from the file system
    //  3) attempt to get it from the Resource's dir.
    //  4) fail
    //  this is only attempted if there was not a known miss or hit, and the
    //  icon will be cached as a hit or a miss.

        try {
            name = getString(key);

        //  load from the file system
            if (new File(".", name).exists())
            {
                try { thisIcon = new ImageIcon(
                        Toolkit.getDefaultToolkit().createImage(name)); }
                catch (Exception e) {}
            }

        //  this uses Class resources
            if (thisIcon == null)
            {
                URL imageLocation = Resource.class.getResource(name);
                if (imageLocation != null)
                    thisIcon = new ImageIcon(
                        Toolkit.getDefaultToolkit().createImage(imageLocation));
            }
        } catch (Exception e) {}


    //  if it was found, cache as a hit
        if (thisIcon != null)
        {
            iconCache.put(key, thisIcon);
        }
    //  otherwise cache as a miss
        else
        {
            iconCacheMissing.put(key, "");
        }

        return thisIcon;
    }

    public static ImageIcon getNLSIcon(String key)
    {
        ImageIcon thisIcon = null;
        String name = null;

    //  first check the miss cache.  if a miss was cached, don't bother to search.
        if (iconCacheMissing.get(key) != null)
            return null;

    //  then, check the hit cache.  if a hit was found, return it right here.
        if (iconCache.get(key) != null)
            return (ImageIcon)iconCache.get(key);
    //  finally, execute the full search.

    //  1) check the properties strings
    //  2) attempt to get it through ResourceHash
    //  3) fail
    //  this is only attempted if there was not a known miss or hit, and the
    //  icon will be cached as a hit or a miss.

        try {
            name = getString(key);

            if (name == null)
            {
                iconCacheMissing.put(key, "");
                return null;
            }
            else if (!name.startsWith("/"))
                name = "/com/ibm/di/admin/"+name;
            
        //  this uses the ResourceHash class
            URL imageLocation = ResourceHash.getResource(name);
            if (imageLocation != null)
                thisIcon = new ImageIcon(
                    Toolkit.getDefaultToolkit().createImage(imageLocation));
        } catch (Exception e) {}


    //  if it was found, cache as a hit
        if (thisIcon != null)
            iconCache.put(key, thisIcon);
    //  otherwise cache as a miss
        else
            iconCacheMissing.put(key, "");

        return thisIcon;
    }

    public static JComponent getLeadLabel(String key)
    {
        String text = getString(key+".label");
        ImageIcon icon = getIcon(key+".icon");

        JLabel leadLabel = null;
        if (text == null && icon != null)
            leadLabel = new JLabel(icon);
        else if (text != null && icon == null)
            leadLabel = new JLabel(text);
        else if (text != null && icon != null)
            leadLabel = new JLabel(text, icon, SwingConstants.LEFT);
        else
            leadLabel = new JLabel(key);

        return leadLabel;
    }


/**
 *  formats the resource message for the key with the given parameters.
 */

    public static String getMessage(String key, Object[] params)
    {
        String msgStr = getString(key);

        //  just put the resource key, followed by the numeric parms, if getString
        //  fails.  this could happen during initialization.
        if (msgStr == null)
        {
            return params.length > 0 ? key + params[0] : key;
        }

        String fixedMsgStr = FixMessageFormat.fixPattern(msgStr);

        return MessageFormat.format(fixedMsgStr, params);
    }

    public static String getMessage(String key, Object param)
    {
        String msgStr = getString(key);

        //  just put the resource key, followed by the numeric parms, if getString
        //  fails.  this could happen during initialization.
        if (msgStr == null)
        {
            return key + param;
        }

        String fixedMsgStr = FixMessageFormat.fixPattern(msgStr);

        return MessageFormat.format(fixedMsgStr, new Object[] {param});
    }

/**
 *  looks for a document, which is similar to the images in that they may be
 *  in a file system or in a jar.  this returns the whole text as a single String
 *  or null if it can't find it.
 */
    public static String getDocument(String document_location)
    {
        if (document_location == null)
            return null;
        else if (!document_location.startsWith("/"))
            document_location = "/com/ibm/di/admin/"+document_location;

        return ResourceHash.getDocument(document_location);
    }
}
