// Stands in for the host server's com.wm.app.b2b.server.JDBCConnectionManager: database connection pools by functional alias.
package com.wm.app.b2b.server;

import com.wm.jdbc.IJDBCConnPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * The database connection pools by functional alias, each over a data source.
 */
public class JDBCConnectionManager {

	private static final Map<String, IJDBCConnPool> POOLS = new ConcurrentHashMap<String, IJDBCConnPool>();

	public static void addConnPool(String alias, final DataSource dataSource) {
		POOLS.put(alias, new IJDBCConnPool() {

			public Connection getConnection() throws SQLException {
				return dataSource.getConnection();
			}

			public void releaseConnection(Connection connection) {
				try {
					connection.close();
				} catch (SQLException e) {
					Server.logError(e);
				}
			}
		});
	}

	public static IJDBCConnPool getConnPool(String alias) {
		return alias == null ? null : POOLS.get(alias);
	}
}
