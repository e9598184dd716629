/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * a property made of other properties (the properties named "<name>.<part>").
 */
package com.venetica.vbr.client;

import java.util.List;

public class ComplexPropertyDescription extends PropertyDescription {

	private final List<PropertyDescription> parts;

	ComplexPropertyDescription(String name, List<PropertyDescription> parts) {
		super(name, name);
		this.parts = parts;
	}

	public int getPropertyDescriptionCount() {
		return parts.size();
	}

	public PropertyDescription getPropertyDescription(int index) {
		return parts.get(index);
	}
}
