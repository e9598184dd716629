/*
 * Declares the operations on a catalog mashup: loading and storing its model, running or
 * previewing it with named string parameters, copying and disposing of it, and reading its ids and
 * models. Every operation can fail with MashupException.
 */
package com.ibm.mashuphub.plugin.mashup;

import java.util.Map;

/**
 * A mashup of the catalog: its model is loaded, stored (and compiled), run and previewed.
 */
public interface IMashable {

	String load() throws MashupException;

	void store(String model) throws MashupException;

	void store(String model, int mode) throws MashupException;

	MashupResult exec(Map<String, String> params) throws MashupException;

	/**
	 * Unlike the one-argument exec, this takes the model to run as an explicit argument.
	 */
	MashupResult exec(String model, Map<String, String> params) throws MashupException;

	MashupResult preview(String model, Map<String, String> params) throws MashupException;

	IMashable cloneObject() throws MashupException;

	void dispose() throws MashupException;

	String getCreatorId() throws MashupException;

	void setCreatorId(String creatorId) throws MashupException;

	String getInputModel() throws MashupException;

	String getObjectId() throws MashupException;

	String getRuntimeModel() throws MashupException;
}
