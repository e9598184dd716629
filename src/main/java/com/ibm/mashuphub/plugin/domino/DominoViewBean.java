package com.ibm.mashuphub.plugin.domino;

import com.ibm.mashuphub.plugin.tdi.TDIViewBean;

/**
 * The parameters of a Domino feed the TDI server makes.
 */
public class DominoViewBean extends TDIViewBean {
}
