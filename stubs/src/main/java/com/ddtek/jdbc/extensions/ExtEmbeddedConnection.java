/*
 * Stand-in for the JDBC driver extension of an OEM-embedded driver connection, which must be
 * unlocked with the OEM's code before use. No driver on the class path implements it, so no
 * connection is ever one of these.
 */
package com.ddtek.jdbc.extensions;

import java.sql.SQLException;

public interface ExtEmbeddedConnection {

	/**
	 * @return whether the code unlocked the connection
	 */
	boolean unlock(String code) throws SQLException;
}
