package com.ibm.mashuphub.plugin.mashup;

/**
 * The view bean of the mashup editor in the catalog's editor page: the mashup editor's own view.
 */
public class MashupViewBean extends MashupEditorViewBean {
}
