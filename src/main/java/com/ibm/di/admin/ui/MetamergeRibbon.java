package com.ibm.di.admin.ui;

import java.awt.Color;

/**
 * Colours of the editor's title bars.
 */
public class MetamergeRibbon
{
    public static Color gray = new Color(96, 104, 120);
}
