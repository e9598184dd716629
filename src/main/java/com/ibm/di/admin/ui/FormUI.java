package com.ibm.di.admin.ui;

import com.ibm.di.config.interfaces.BaseConfiguration;

import java.awt.BorderLayout;

/**
 * Edits the parameters of a config item in a form.
 */
public class FormUI extends BaseUI
{
    public FormUI(BaseConfiguration config)
    {
        super(config, null);
        createUI();
    }

    public void createUI()
    {
        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, Util.getForm(getConfig(), getConfig().getJavaClass()));
    }
}
