/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * an item class: the items of the folders of one name, described by the properties they have.
 */
package com.venetica.vbr.client;

public class ItemClass {

	private final String name;
	private final PropertyDescription[] descriptions;

	ItemClass(String name, PropertyDescription[] descriptions) {
		this.name = name;
		this.descriptions = descriptions;
	}

	public String getDescription() {
		return name;
	}

	public PropertyDescription[] getPropertyDescriptions() {
		return descriptions;
	}
}
