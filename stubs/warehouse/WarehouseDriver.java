/*
 * Apart from the calls named in the class comment, every answer is PostgreSQL's own: the driver
 * name, the product version, the SQL dialect and the SQLState and message of each SQLException all
 * come from PostgreSQL, unlike the warehouse drivers, which report their own.
 */
package standin.warehouse;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.PGConnection;

/**
 * Stand-in for the JDBC drivers of Snowflake (jdbc:snowflake:), Google BigQuery (jdbc:bigquery:) and
 * Microsoft SQL Server as Azure Synapse Analytics (jdbc:sqlserver:), whose services can't be had
 * here. It opens a connection to PostgreSQL and hands every JDBC call on to it, through
 * java.lang.reflect.Proxy over the Connection, its DatabaseMetaData and its statements, except
 * where it answers as the warehouse would:
 * - DatabaseMetaData.getDatabaseProductName: Snowflake, Google BigQuery, Microsoft SQL Server;
 * - sqlserver: SERVERPROPERTY('EngineEdition') is 6 (Azure Synapse Analytics), and
 *   SELECT TOP (n) ... runs as SELECT ... LIMIT n;
 * - snowflake: ALTER SESSION SET name = value ...: PostgreSQL has no ALTER SESSION, so each
 *   parameter that PostgreSQL knows (TIMEZONE, ...) is set in the session with set_config, and any
 *   other is kept in the session as the custom setting snowflake.name;
 * - COPY table FROM 'file' ...: the file is read here, on the client, and streamed as COPY ... FROM
 *   STDIN, as a warehouse loads the files that a client put to its stage (PostgreSQL itself would
 *   read a file of the server, which needs a privileged role).
 * The PostgreSQL URL comes from the system property warehouse.standin.url or the environment
 * variable WAREHOUSE_STANDIN_URL; without either it is
 * jdbc:postgresql://HOST:PORT/DATABASE?stringtype=unspecified from the URL's own host, port and
 * database (snowflake db=, bigquery ProjectId=, sqlserver databaseName=), with the schema
 * (snowflake schema=, bigquery DefaultDataset=) as currentSchema. User and password are the
 * caller's, else the URL's user= and password=.
 */
public class WarehouseDriver implements Driver {

	private static final Map<String, String> PRODUCTS = Map.of("snowflake", "Snowflake", "bigquery", "Google BigQuery",
			"sqlserver", "Microsoft SQL Server");
	private static final Pattern URL = Pattern.compile("(?i)jdbc:(snowflake|bigquery|sqlserver)://([^/;?]*)[^;?]*[;?]?(.*)");
	private static final Pattern ENGINE_EDITION = Pattern.compile("(?i)SERVERPROPERTY\\s*\\(\\s*'EngineEdition'\\s*\\)");
	private static final Pattern TOP = Pattern.compile("(?is)(\\s*select)\\s+top\\s*(?:\\(\\s*(\\d+)\\s*\\)|(\\d+))(.*?);?\\s*");
	private static final Pattern ALTER_SESSION = Pattern.compile("(?is)\\s*alter\\s+session\\s+set\\s+(.*?);?\\s*");
	private static final Pattern SESSION_PARAMETER = Pattern.compile("(\\w+)\\s*=\\s*('(?:[^']|'')*'|[^\\s,]+)");
	private static final Pattern COPY_FROM_FILE = Pattern.compile("(?is)\\s*copy\\s+(.+?)\\s+from\\s+'((?:[^']|'')*)'(.*?);?\\s*");

	static {
		try {
			DriverManager.registerDriver(new WarehouseDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && URL.matcher(url).matches();
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		Matcher parts = URL.matcher(url == null ? "" : url);
		if (!parts.matches()) {
			return null;
		}
		String kind = parts.group(1).toLowerCase();
		Map<String, String> settings = new HashMap<String, String>();
		for (String pair : parts.group(3).split("snowflake".equals(kind) ? "&" : ";")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				settings.put(pair.substring(0, equals).trim().toLowerCase(), pair.substring(equals + 1).trim());
			}
		}
		String target = System.getProperty("warehouse.standin.url", System.getenv("WAREHOUSE_STANDIN_URL"));
		if (target == null) {
			String database = settings.getOrDefault("db", settings.getOrDefault("projectid",
					settings.getOrDefault("databasename", settings.getOrDefault("database", ""))));
			String schema = settings.getOrDefault("schema", settings.get("defaultdataset"));
			target = "jdbc:postgresql://" + parts.group(2) + "/" + database + "?stringtype=unspecified"
					+ (schema == null ? "" : "&currentSchema=" + schema);
		}
		Properties properties = new Properties();
		if (info != null) {
			properties.putAll(info);
		}
		for (String key : List.of("user", "password")) {
			if (!properties.containsKey(key) && settings.containsKey(key)) {
				properties.setProperty(key, settings.get(key));
			}
		}
		try {
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
			throw new SQLException("PostgreSQL JDBC driver not found: add its directory to driverclasspath", e);
		}
		Connection connection = DriverManager.getConnection(target, properties);
		return (Connection) wrap(Connection.class, new Handler(kind, connection, null));
	}

	private static Object wrap(Class<?> type, Handler handler) {
		return Proxy.newProxyInstance(WarehouseDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/**
	 * Hands each call on to the PostgreSQL object, wraps the statements and metadata it returns, and
	 * answers the calls of the class comment.
	 */
	private static final class Handler implements InvocationHandler {
		private final String kind;
		private final Object target;
		private final Object connection;
		/** Update count of the last statement that the stand-in answered itself, else null. */
		private Long answered;

		Handler(String kind, Object target, Object connection) {
			this.kind = kind;
			this.target = target;
			this.connection = connection;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			boolean takesSql = args != null && args.length > 0 && args[0] instanceof String
					&& (name.startsWith("execute") || name.startsWith("prepare") || name.equals("addBatch")
							|| name.equals("nativeSQL"));
			if (method.getDeclaringClass() == Object.class && name.equals("equals")) {
				return proxy == args[0];
			} else if (name.equals("getConnection") && connection != null) {
				return connection;
			} else if (name.equals("getDatabaseProductName")) {
				// Only the product name is replaced here; getDatabaseProductVersion, getDriverName
				// and the other metadata calls still reach PostgreSQL's DatabaseMetaData.
				return PRODUCTS.get(kind);
			} else if (takesSql) {
				answered = null;
				args[0] = translate((String) args[0]);
				if (name.startsWith("execute") && !name.equals("executeQuery")) {
					answered = answer((Statement) target, (String) args[0]);
					if (answered != null) {
						Class<?> type = method.getReturnType();
						return type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) answered.intValue() : answered;
					}
				}
			} else if (answered != null && target instanceof Statement) {
				switch (name) {
				case "getUpdateCount":
					return answered.intValue();
				case "getLargeUpdateCount":
					return answered;
				case "getResultSet":
					return null;
				case "getMoreResults":
					answered = -1L;
					return false;
				default:
					break;
				}
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			Class<?> type = method.getReturnType();
			if (result != null && (type == Statement.class || type == PreparedStatement.class
					|| type == CallableStatement.class || type == DatabaseMetaData.class)) {
				result = wrap(type, new Handler(kind, result, connection == null ? proxy : connection));
			}
			return result;
		}

		private String translate(String sql) {
			if ("sqlserver".equals(kind)) {
				sql = ENGINE_EDITION.matcher(sql).replaceAll("6");
				Matcher top = TOP.matcher(sql);
				if (top.matches()) {
					sql = top.group(1) + top.group(4) + " limit " + (top.group(2) != null ? top.group(2) : top.group(3));
				}
			}
			return sql;
		}

		/**
		 * Runs a statement that PostgreSQL does not take as the warehouse does, and gives its update
		 * count; null for any other statement.
		 */
		private Long answer(Statement statement, String sql) throws Exception {
			Matcher matcher = ALTER_SESSION.matcher(sql);
			if ("snowflake".equals(kind) && matcher.matches()) {
				Connection session = statement.getConnection();
				Matcher parameter = SESSION_PARAMETER.matcher(matcher.group(1));
				while (parameter.find()) {
					String name = parameter.group(1).toLowerCase();
					String value = parameter.group(2);
					if (value.startsWith("'")) {
						value = value.substring(1, value.length() - 1).replace("''", "'");
					}
					try (PreparedStatement known = session.prepareStatement("select name from pg_settings where lower(name) = ?")) {
						known.setString(1, name);
						try (ResultSet row = known.executeQuery()) {
							name = row.next() ? row.getString(1) : "snowflake." + name;
						}
					}
					try (PreparedStatement set = session.prepareStatement("select set_config(?, ?, false)")) {
						set.setString(1, name);
						set.setString(2, value);
						set.execute();
					}
				}
				return 0L;
			}
			matcher = COPY_FROM_FILE.matcher(sql);
			if (matcher.matches()) {
				PGConnection session = statement.getConnection().unwrap(PGConnection.class);
				try (InputStream file = Files.newInputStream(Paths.get(matcher.group(2).replace("''", "'")))) {
					return session.getCopyAPI().copyIn("COPY " + matcher.group(1) + " FROM STDIN" + matcher.group(3), file);
				}
			}
			return null;
		}
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		// Always empty in this stub, whereas the SQL Server driver lists the connection properties
		// it accepts.
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		// The version is fixed at 1.0 here and in getMinorVersion, rather than the release of the
		// driver it stands for.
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
		// This stub always throws, whereas the SQL Server driver returns its own logger.
		throw new SQLFeatureNotSupportedException();
	}
}
