/*
 * Copies a list of configuration items into a target config when run. Each element is resolved to
 * a configuration, cloned, given the target as its owning config, and bound in the target under
 * the source item's name.
 */
package com.ibm.di.admin.action;

import com.ibm.di.admin.ui.Util;
import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.GlobalRef;
import com.ibm.di.config.interfaces.MetamergeConfig;

import java.util.List;

/**
 * Copies dropped items (GlobalRef or BaseConfiguration) into a config, each under its own path.
 */
public class CopyItemsAction implements Runnable
{
    private List items;
    private MetamergeConfig target;

    public CopyItemsAction(List items, MetamergeConfig target)
    {
        this.items = items;
        this.target = target;
    }

    public void run()
    {
        // One try covers the whole loop, so an exception on any item ends the loop there: items
        // already bound stay in the target, and later ones are not copied.
        try
        {
            for (int i = 0; i < items.size(); i++)
            {
                Object o = items.get(i);
                // A GlobalRef is resolved to the configuration it refers to; any other element is
                // cast to BaseConfiguration, and a failed cast is reported by the catch like any
                // other error.
                BaseConfiguration bc = o instanceof GlobalRef ? ((GlobalRef) o).getConfiguration() : (BaseConfiguration) o;
                // The object bound is the one getClone returns, with its owning config set to the
                // target before binding.
                BaseConfiguration copy = (BaseConfiguration) bc.getClone();
                copy.setMetamergeConfig(target);
                target.bind(bc.getName(), copy);
            }
        }
        catch (Exception e)
        {
            Util.messageError(e);
        }
    }
}
