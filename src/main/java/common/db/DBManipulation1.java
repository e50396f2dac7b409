/*
 * Takes one connection from DBConnectionManager when built, runs each statement on it in its own
 * Statement that try-with-resources closes, and disConnect puts the connection back, after which
 * another caller may be handed it.
 */
package common.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs SQL text on one connection of the pool name + tenantID until disConnect hands it back.
 */
public class DBManipulation1 {

	String pool = "";

	Connection connection = null;

	public DBManipulation1(String name, String tenantID) throws SQLException {
		// Same key the manager pools under, so the freed connection goes where getConnection(name,
		// tenantID) looks first.
		pool = name + tenantID;
		connection = DBConnectionManager.getInstance().getConnection(name, tenantID);
	}

	public boolean execSQL(String strSql) throws SQLException {
		try (Statement st = connection.createStatement()) {
			return st.execute(strSql);
		}
	}

	public int execUpdate(String strSql) throws SQLException {
		try (Statement st = connection.createStatement()) {
			return st.executeUpdate(strSql);
		}
	}

	public void disConnect() {
		DBConnectionManager.getInstance().freeConnection(pool, connection);
	}
}
