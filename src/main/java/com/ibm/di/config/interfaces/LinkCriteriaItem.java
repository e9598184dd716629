/*
 * Exposes the attribute, operator and value of one link criteria item.
 */
package com.ibm.di.config.interfaces;

public interface LinkCriteriaItem extends BaseConfiguration
{
    public String getAttribute();

    public String getOper();

    public String getValue();
}
