package common.log;

import java.sql.Timestamp;

/**
 * Writes the log of the beans to standard error, one line a call, with the time.
 */
public class Logger {

	public void writeLog(String level, String ip, String user, String className,
			String method, String message) {
		// Timestamp prints as yyyy-mm-dd hh:mm:ss.f..., and a null argument prints as "null".
		System.err.println(new Timestamp(System.currentTimeMillis()) + " " + level + " "
				+ ip + " " + user + " " + className + "." + method + ": " + message);
	}
}
