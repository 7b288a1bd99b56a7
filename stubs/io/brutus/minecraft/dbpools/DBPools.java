package io.brutus.minecraft.dbpools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the DBPools server plug-in, which keeps named database connection pools. Here a pool
 * id is a setting: the system property "dbpools.&lt;id&gt;" holds the JDBC URL, and each call opens a
 * new connection to it through DriverManager.
 */
public class DBPools {
	private static final DBPools instance = new DBPools();

	public static DBPools getInstance() {
		return instance;
	}

	/**
	 * Returns a new connection that the caller closes, or null when the id has no URL or the
	 * connection fails.
	 */
	public Connection getSqlConnection(String poolId) {
		String url = System.getProperty("dbpools." + poolId);
		if (url == null) return null;
		try {
			return DriverManager.getConnection(url);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}
