package com.ibm.di.function;

/**
 * Functions for scripts.
 */
public class UserFunctions
{
    /** True when s contains part, ignoring case; false when either is null. */
    public static boolean containsIC(String s, String part)
    {
        return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
    }
}
