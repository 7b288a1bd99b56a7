/*
 * Lets tests enable Doris as a host would and inspect the "test" pool's database over plain JDBC,
 * outside Doris; each helper opens and closes its own connection through try-with-resources.
 */
package com.welralio.doris;

import io.brutus.minecraft.dbpools.DBPools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: enables Doris as the server would and reads the test database (pool id "test")
 * directly.
 */
public class DB {
	public static final String POOL = "test";

	public static Doris enable() {
		Doris doris = new Doris();
		doris.onEnable();
		return doris;
	}

	public static void drop(String... tables) throws SQLException {
		try (Connection c = DBPools.getInstance().getSqlConnection(POOL); Statement s = c.createStatement()) {
			// Names go into the SQL unquoted; IF EXISTS lets a test drop tables that were never
			// created.
			for (String table : tables) s.execute("DROP TABLE IF EXISTS " + table);
		}
	}

	public static String showCreate(String table) throws SQLException {
		try (Connection c = DBPools.getInstance().getSqlConnection(POOL); Statement s = c.createStatement();
				ResultSet r = s.executeQuery("SHOW CREATE TABLE " + table)) {
			r.next();
			// Column 2 of the single row holds the CREATE TABLE text; column 1 holds the table
			// name.
			return r.getString(2);
		}
	}

	/** Column name to "type nullable key", as information_schema gives them. */
	public static Map<String, String> columns(String table) throws SQLException {
		Map<String, String> columns = new HashMap<>();
		// DATABASE() limits the lookup to the connection's current schema.
		try (Connection c = DBPools.getInstance().getSqlConnection(POOL); PreparedStatement s = c.prepareStatement(
				"SELECT COLUMN_NAME, COLUMN_TYPE, IS_NULLABLE, COLUMN_KEY FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?")) {
			s.setString(1, table);
			try (ResultSet r = s.executeQuery()) {
				// trim drops the trailing space left by an empty COLUMN_KEY, giving "int(11) NO"
				// for a plain column and "varchar(36) NO PRI" for a key.
				while (r.next())
					columns.put(r.getString(1), (r.getString(2) + " " + r.getString(3) + " " + r.getString(4)).trim());
			}
		}
		return columns;
	}
}
