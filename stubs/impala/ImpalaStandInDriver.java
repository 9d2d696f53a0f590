/*
 * STAND-IN for the Impala JDBC driver (an Impala daemon behind a jdbc:impala:// URL). This is NOT
 * that driver: it opens no socket. It accepts jdbc:impala URLs and hands each connection on to the
 * in-process Hive of the project (Hive's own driver on jdbc:hive2:///DATABASE, HiveServer2
 * embedded in this JVM, see examples/hive.args), whose SQL is close to Impala's; statements pass
 * unchanged. The database is the last path element of the URL (before any ";key=value"), default
 * when there is none. Hive's driver must be on the same class path (the [impala] group's
 * driverclasspath names both directories).
 */
package standin.impala;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class ImpalaStandInDriver implements Driver {

	private static final String PREFIX = "jdbc:impala:";

	static {
		try {
			DriverManager.registerDriver(new ImpalaStandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String path = url.substring(PREFIX.length()).split(";", 2)[0];
		String database = path.contains("/") ? path.substring(path.lastIndexOf('/') + 1) : "";
		try {
			// Registers Hive's driver with DriverManager
			Class.forName("org.apache.hive.jdbc.HiveDriver", true, ImpalaStandInDriver.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new SQLException("Hive's driver is not on the class path", e);
		}
		// The host, port and ;key=value settings of the URL are dropped and only info reaches
		// Hive, unlike Impala's driver, which connects to that host and reads those settings.
		return DriverManager.getConnection("jdbc:hive2:///" + (database.isEmpty() ? "default" : database), info);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
