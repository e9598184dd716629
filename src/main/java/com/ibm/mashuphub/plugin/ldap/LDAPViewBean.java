package com.ibm.mashuphub.plugin.ldap;

import com.ibm.mashuphub.plugin.tdi.TDIViewBean;

/**
 * The parameters of a LDAP feed the TDI server makes.
 */
public class LDAPViewBean extends TDIViewBean {
}
