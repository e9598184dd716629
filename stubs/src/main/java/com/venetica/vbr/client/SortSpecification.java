/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * a property to sort query results by, ascending (0) or descending (1).
 */
package com.venetica.vbr.client;

public class SortSpecification {

	final String propertyName;
	final short order;

	public SortSpecification(String propertyName, short order) {
		this.propertyName = propertyName;
		this.order = order;
	}
}
