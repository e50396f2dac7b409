package enterbean;

import java.util.ResourceBundle;

public class EntSys {

	/**
	 * @return 数据库名, 设置 db.properties 的 dbname
	 */
	public static String getDbname() {
		// The bundle is looked up on each call; a missing dbname throws MissingResourceException.
		return ResourceBundle.getBundle("db").getString("dbname");
	}
}
