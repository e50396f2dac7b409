package common.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Hands out the JDBC connections of the beans. The pool of a database name and a tenant is
 * name + tenantID: a connection handed back to it is handed out again before a new one is opened
 * with the settings of db.properties.
 */
public class DBConnectionManager {

	/**
	 * Created once when the class loads; every caller shares this instance and its pools.
	 */
	private static DBConnectionManager instance = new DBConnectionManager();

	/**
	 * Keyed by name + tenantID and holding only handed-back connections; a connection handed out
	 * is not tracked until it is freed. HashMap is not thread-safe, so both methods are
	 * synchronized.
	 */
	private Map<String, LinkedList<Connection>> pools = new HashMap<String, LinkedList<Connection>>();

	private DBConnectionManager() {
	}

	public static DBConnectionManager getInstance() {
		return instance;
	}

	/**
	 * 取连接
	 * 
	 * @param name
	 *            --数据库名, 如 enter, usr
	 * @param tenantID
	 *            --租戶編碼
	 * @return 连接池 name + tenantID 的连接; 新连接用 name + tenantID 的设置, 没有则用 name 的设置
	 */
	public synchronized Connection getConnection(String name, String tenantID)
			throws SQLException {
		// A missing or empty pool opens a new connection; there is no limit on how many are
		// opened.
		LinkedList<Connection> free = pools.get(name + tenantID);
		if (free != null && !free.isEmpty()) {
			// First handed back, first handed out again.
			return free.removeFirst();
		}
		ResourceBundle settings = ResourceBundle.getBundle("db");
		// Tenant settings win where db.properties has them, e.g. enterT1.url; otherwise enter.url
		// serves every tenant.
		String key = settings.containsKey(name + tenantID + ".url") ? name + tenantID : name;
		// getString throws MissingResourceException when a key is absent.
		return DriverManager.getConnection(settings.getString(key + ".url"), settings
				.getString(key + ".user"), settings.getString(key + ".password"));
	}

	/**
	 * 归还连接
	 * 
	 * @param pool
	 *            --连接池名, 即 name + tenantID
	 * @param connection
	 *            --连接
	 */
	public synchronized void freeConnection(String pool, Connection connection) {
		// The pool of a key is made on its first return.
		if (!pools.containsKey(pool)) {
			pools.put(pool, new LinkedList<Connection>());
		}
		// Nothing checks for duplicates, so freeing one connection twice lists it twice.
		pools.get(pool).addLast(connection);
	}
}
