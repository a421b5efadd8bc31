// Stands in for the host server's com.wm.jdbc.IJDBCConnPool: a pool of database connections.
package com.wm.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pool of database connections.
 */
public interface IJDBCConnPool {

	Connection getConnection() throws SQLException;

	void releaseConnection(Connection connection);
}
