/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * the description of a property of an item class.
 */
package com.venetica.vbr.client;

public class PropertyDescription {

	private final String name;
	private final String description;

	PropertyDescription(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
