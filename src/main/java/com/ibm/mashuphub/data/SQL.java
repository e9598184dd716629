package com.ibm.mashuphub.data;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A piece of SQL text together with the values bound to its parameter markers.
 */
public interface SQL {

	/** @return true when the text holds parameter markers to bind */
	public boolean hasParams();

	/**
	 * Binds the values of this piece, starting at parameter index from.
	 * 
	 * @return the next free parameter index
	 */
	public int setParams(PreparedStatement st, int from) throws SQLException;

	/** @return the SQL text */
	public String text();

	/** @return true when the text is empty */
	public boolean isEmpty();
}
