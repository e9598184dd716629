/*
 * Configuration item for an operation that reports whether it is public.
 */
package com.ibm.di.config.interfaces;

public interface OperationConfig extends BaseConfiguration
{
    public boolean isPublic();
}
