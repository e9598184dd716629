/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * a property of a content item: name, label, type (2 text, 6 a date in epoch milliseconds) and
 * one or more values.
 */
package com.venetica.vbr.client;

public class Property {

	private final String name;
	private final String label;
	private final int type;
	private final String[] values;

	Property(String name, String label, int type, String[] values) {
		this.name = name;
		this.label = label;
		this.type = type;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return values.length == 0 ? null : values[0];
	}

	public String[] getValues() {
		return values;
	}
}
