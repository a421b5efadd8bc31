// Stands in for the host server's com.wm.app.b2b.server.JDBCConnectionManager: database connection pools by functional alias.
package com.wm.app.b2b.server;

import com.wm.jdbc.IJDBCConnPool;
import com.wm.util.Config;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The database connection pools by functional alias, each over a data source. A pool not added is made from the
 * server's settings {@code watt.server.jdbc.<alias>.url} (a JDBC URL whose driver is on the class path),
 * {@code .user} and {@code .password}. A pool is a data source too, for the packages that take one.
 */
public class JDBCConnectionManager {

	private static final Map<String, IJDBCConnPool> POOLS = new ConcurrentHashMap<String, IJDBCConnPool>();

	public static void addConnPool(String alias, final DataSource dataSource) {
		POOLS.put(alias, new Pool(dataSource, null, null, null));
	}

	public static IJDBCConnPool getConnPool(String alias) {
		if (alias == null) {
			return null;
		}
		String url = Config.getProperty("watt.server.jdbc." + alias + ".url");
		if (url != null && !POOLS.containsKey(alias)) {
			POOLS.putIfAbsent(alias, new Pool(null, url, Config.getProperty("watt.server.jdbc." + alias + ".user"),
					Config.getProperty("watt.server.jdbc." + alias + ".password")));
		}
		return POOLS.get(alias);
	}

	/**
	 * Connections of a data source, or of a JDBC URL through the first driver on the class path that takes it (a
	 * driver that cannot start is passed over); a released connection is closed.
	 */
	private static final class Pool implements IJDBCConnPool, DataSource {

		private final DataSource dataSource;
		private final String url;
		private final String user;
		private final String password;

		Pool(DataSource dataSource, String url, String user, String password) {
			this.dataSource = dataSource;
			this.url = url;
			this.user = user;
			this.password = password;
		}

		public Connection getConnection() throws SQLException {
			return dataSource != null ? dataSource.getConnection() : connect(user, password);
		}

		public Connection getConnection(String otherUser, String otherPassword) throws SQLException {
			return dataSource != null ? dataSource.getConnection(otherUser, otherPassword) : connect(otherUser, otherPassword);
		}

		private Connection connect(String asUser, String withPassword) throws SQLException {
			Properties info = new Properties();
			if (asUser != null) {
				info.setProperty("user", asUser);
			}
			if (withPassword != null) {
				info.setProperty("password", withPassword);
			}
			for (Iterator<Driver> drivers = ServiceLoader.load(Driver.class).iterator(); drivers.hasNext();) {
				Driver driver;
				try {
					driver = drivers.next();
				} catch (Error | RuntimeException e) {
					continue;
				}
				if (driver.acceptsURL(url)) {
					return driver.connect(url, info);
				}
			}
			throw new SQLException("No driver takes " + url);
		}

		public void releaseConnection(Connection connection) {
			try {
				connection.close();
			} catch (SQLException e) {
				Server.logError(e);
			}
		}

		public PrintWriter getLogWriter() {
			return DriverManager.getLogWriter();
		}

		public void setLogWriter(PrintWriter out) {
			DriverManager.setLogWriter(out);
		}

		public void setLoginTimeout(int seconds) {
			DriverManager.setLoginTimeout(seconds);
		}

		public int getLoginTimeout() {
			return DriverManager.getLoginTimeout();
		}

		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			throw new SQLFeatureNotSupportedException();
		}

		public <T> T unwrap(Class<T> type) throws SQLException {
			if (type.isInstance(this)) {
				return type.cast(this);
			}
			throw new SQLException("Not a wrapper of " + type.getName());
		}

		public boolean isWrapperFor(Class<?> type) {
			return type.isInstance(this);
		}
	}
}
