package com.ibm.di.config.interfaces;

/**
 * A change of a config item. The key is passed on as given, so listeners may compare literals
 * with ==.
 */
public class MetamergeConfigChange
{
    public static final int ADD = 1;
    public static final int SET = 2;
    public static final int REMOVE = 3;
    public static final int RENAME = 4;
    public static final int INHERIT = 6;

    private Object source;
    private String key;
    private int operation;

    public MetamergeConfigChange(Object source, String key, int operation)
    {
        this.source = source;
        this.key = key;
        this.operation = operation;
    }

    public Object getSource()
    {
        return source;
    }

    public String getKey()
    {
        return key;
    }

    public int getOperation()
    {
        return operation;
    }
}
