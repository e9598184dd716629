package com.ibm.mashuphub.core.model.impl;

import com.ibm.mashuphub.model.dataobject.Parameter;

/**
 * The parameters an {@link EntryImpl} creates.
 */
public class ParameterImpl extends Parameter {

	private static final long serialVersionUID = 1L;
}
