package com.ibm.di.loader;

import java.lang.reflect.Method;
import java.net.URL;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Stand-in for the run-time server's class loader. As the Main-Class of IDILoader.jar, whose
 * manifest Class-Path names the program's classes, it runs main of the class named by its first
 * argument with the other arguments.
 */
public class IDILoader
{
    public static void main(String[] args) throws Exception
    {
        Method main = Class.forName(args[0]).getMethod("main", String[].class);
        main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    /** The date of the class file of the named class, or null. */
    public static String getModificationDate(String className)
    {
        try
        {
            URL url = IDILoader.class.getResource("/" + className.replace('.', '/') + ".class");
            long time = url == null ? 0 : url.openConnection().getLastModified();
            return time == 0 ? null : DateFormat.getDateTimeInstance().format(new Date(time));
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
