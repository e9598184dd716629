package com.ibm.mashuphub.plugin;

/**
 * The base of the generators of widget entries.
 */
public abstract class BaseWidgetGeneratorPlugin extends BaseGeneratorPlugin {
}
