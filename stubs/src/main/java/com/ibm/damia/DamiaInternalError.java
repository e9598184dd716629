/*
 * Stand-in for the mashup engine's (Damia) error: a fault inside the engine itself.
 */
package com.ibm.damia;

public class DamiaInternalError extends Error {

	private static final long serialVersionUID = 1L;

	public DamiaInternalError(String message, Throwable cause) {
		super(message, cause);
	}
}
