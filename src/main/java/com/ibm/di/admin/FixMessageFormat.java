package com.ibm.di.admin;

public class FixMessageFormat
{
    /** Doubles each lone apostrophe, so that MessageFormat shows it instead of quoting. */
    public static String fixPattern(String pattern)
    {
        return pattern.replaceAll("(?<!')'(?!')", "''");
    }
}
