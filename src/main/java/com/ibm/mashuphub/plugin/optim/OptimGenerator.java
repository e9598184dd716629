package com.ibm.mashuphub.plugin.optim;

import com.ibm.mashuphub.plugin.sql.SQLGenerator;

/**
 * The Optim feed's generator: the SQL feed's, on the Optim connection the editor saved.
 */
public class OptimGenerator extends SQLGenerator {
}
