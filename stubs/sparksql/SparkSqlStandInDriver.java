/*
 * STAND-IN for the Spark SQL JDBC driver (a Spark Thrift server or Databricks cluster behind a
 * jdbc:spark:// URL). This is NOT that driver: it opens no socket. It accepts jdbc:spark URLs and
 * runs each statement on a local SparkSession inside this JVM (spark.sql), handing the rows back
 * as JDBC result sets. Only the members that the connector's Spark SQL channels call are served;
 * every other member throws SQLFeatureNotSupportedException. The session is the JVM's one
 * (getOrCreate): its master, warehouse and catalog come from the spark.* system properties, with
 * local[2] and the Delta extension when they are not set. The database is the last path element
 * of the URL (before any ";key=value").
 */
package standin.sparksql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class SparkSqlStandInDriver implements Driver {

	private static final String PREFIX = "jdbc:spark:";

	static {
		try {
			DriverManager.registerDriver(new SparkSqlStandInDriver());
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
		String path = url.split(";", 2)[0];
		String database = path.substring(path.lastIndexOf('/') + 1);
		SparkSession.Builder builder = SparkSession.builder();
		if (System.getProperty("spark.master") == null) {
			builder.master("local[2]");
		}
		if (System.getProperty("spark.sql.extensions") == null) {
			builder.config("spark.sql.extensions", "io.delta.sql.DeltaSparkSessionExtension")
					.config("spark.sql.catalog.spark_catalog", "org.apache.spark.sql.delta.catalog.DeltaCatalog");
		}
		SparkSession spark = builder.getOrCreate();
		if (!database.isEmpty() && !spark.catalog().databaseExists(database)) {
			throw new SQLException("Database '" + database + "' not found", "42000");
		}
		return proxy(Connection.class, new Session(spark, database));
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
		throw new SQLFeatureNotSupportedException("getParentLogger");
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Members members) {
		return (T) Proxy.newProxyInstance(SparkSqlStandInDriver.class.getClassLoader(), new Class<?>[] { type },
				members);
	}

	/** The members one JDBC object serves, by name; any other call throws. */
	private abstract static class Members implements InvocationHandler {
		boolean closed;

		abstract Object call(String name, Object[] args) throws Exception;

		@Override
		public Object invoke(Object self, java.lang.reflect.Method method, Object[] args) throws Throwable {
			String name = method.getName();
			Object[] arguments = args == null ? new Object[0] : args;
			switch (name) {
			case "close":
				// close only sets a flag here: later calls on a closed connection, statement or
				// result set still run, whereas JDBC has them throw SQLException.
				closed = true;
				return null;
			case "isClosed":
				return closed;
			case "hashCode":
				return System.identityHashCode(self);
			case "equals":
				return self == arguments[0];
			case "toString":
				return getClass().getSimpleName();
			default:
				break;
			}
			try {
				return call(name, arguments);
			} catch (SQLException e) {
				throw e;
			} catch (InvocationTargetException e) {
				throw new SQLException(e.getCause().getMessage(), e.getCause());
			} catch (Exception e) {
				throw new SQLException(e.getMessage(), e);
			}
		}

		static SQLFeatureNotSupportedException unsupported(String name) {
			return new SQLFeatureNotSupportedException(name + " is not served by the Spark SQL stand-in");
		}
	}

	/** A connection: statements and metadata on the session, in the URL's database. */
	private static final class Session extends Members {
		final SparkSession spark;
		final String database;

		Session(SparkSession spark, String database) {
			this.spark = spark;
			this.database = database;
		}

		/** Runs one statement in the URL's database, with positional ? parameters if any. */
		Dataset<Row> run(String sql, TreeMap<Integer, Object> parameters) {
			if (!database.isEmpty()) {
				// The current database is set on the one JVM-wide session before every statement,
				// so all connections share it, unlike a Spark Thrift server, which by default
				// gives each connection its own session.
				spark.catalog().setCurrentDatabase(database);
			}
			return parameters.isEmpty() ? spark.sql(sql) : spark.sql(sql, parameters.values().toArray());
		}

		@Override
		Object call(String name, Object[] args) throws Exception {
			switch (name) {
			case "createStatement":
				return proxy(Statement.class, new Command(this, null));
			case "prepareStatement":
				return proxy(PreparedStatement.class, new Command(this, (String) args[0]));
			case "getMetaData":
				return proxy(DatabaseMetaData.class, new Catalog(this));
			case "isValid":
				return !closed;
			case "getAutoCommit":
				return true;
			case "setAutoCommit":
			case "commit":
			case "clearWarnings":
				return null;
			case "getWarnings":
				return null;
			default:
				throw unsupported("Connection." + name);
			}
		}
	}

	/** A statement or prepared statement: each execution runs spark.sql and keeps its rows. */
	private static final class Command extends Members {
		final Session session;
		final String preparedSql;
		final TreeMap<Integer, Object> parameters = new TreeMap<Integer, Object>();
		ResultSet current;

		Command(Session session, String preparedSql) {
			this.session = session;
			this.preparedSql = preparedSql;
		}

		/** Runs the statement; a statement that gives columns leaves a result set. */
		boolean execute(String sql) {
			Dataset<Row> result = session.run(sql, parameters);
			StructType schema = result.schema();
			current = schema.fields().length == 0 ? null
					: proxy(ResultSet.class, new Rows(schema, result.collectAsList()));
			return current != null;
		}

		@Override
		Object call(String name, Object[] args) throws Exception {
			String sql = args.length > 0 && args[0] instanceof String ? (String) args[0] : preparedSql;
			switch (name) {
			case "execute":
				return execute(sql);
			case "executeQuery":
				execute(sql);
				if (current == null) {
					throw new SQLException("The statement returned no result set: " + sql);
				}
				return current;
			// executeUpdate returns 0 even for a query, whereas JDBC throws SQLException for a
			// statement that produces a result set.
			case "executeUpdate":
				execute(sql);
				return 0;
			case "getResultSet":
				return current;
			case "getUpdateCount":
				// After getMoreResults this gives 0, not the -1 that JDBC uses to mark that no
				// results remain.
				return current == null ? 0 : -1;
			case "getMoreResults":
				current = null;
				return false;
			case "getMetaData":
				// Planned, not run: the schema of the prepared query.
				return proxy(ResultSetMetaData.class, new Columns(session.run(preparedSql, parameters).schema()));
			// setFetchSize, setMaxRows and setQueryTimeout are accepted and ignored: every row is
			// collected and a statement runs with no time limit, whereas JDBC caps the rows and
			// times out.
			case "setFetchSize":
			case "setMaxRows":
			case "setQueryTimeout":
			case "setEscapeProcessing":
			case "clearWarnings":
			case "getWarnings":
				return null;
			case "clearParameters":
				parameters.clear();
				return null;
			case "setNull":
				parameters.put((Integer) args[0], null);
				return null;
			default:
				if (name.startsWith("set") && args.length >= 2 && args[0] instanceof Integer) {
					parameters.put((Integer) args[0], args[1]);
					return null;
				}
				throw unsupported("Statement." + name);
			}
		}
	}

	/** A result set over collected rows, with JDBC's 1-based columns and wasNull. */
	private static final class Rows extends Members {
		final StructType schema;
		final List<Row> rows;
		int position = -1;
		boolean lastWasNull;

		Rows(StructType schema, List<Row> rows) {
			this.schema = schema;
			this.rows = rows;
		}

		@Override
		Object call(String name, Object[] args) throws Exception {
			switch (name) {
			case "next":
				return ++position < rows.size();
			case "wasNull":
				return lastWasNull;
			case "getMetaData":
				return proxy(ResultSetMetaData.class, new Columns(schema));
			case "findColumn":
				return schema.fieldIndex((String) args[0]) + 1;
			case "getFetchSize":
				return 0;
			case "setFetchSize":
				return null;
			default:
				if (name.startsWith("get") && args.length == 1) {
					int column = args[0] instanceof Integer ? (Integer) args[0] - 1 : schema.fieldIndex((String) args[0]);
					return value(name.substring(3), rows.get(position).get(column));
				}
				throw unsupported("ResultSet." + name);
			}
		}

		/** The value as the getter named kind (String, Int, Long, ...) hands it back. */
		private Object value(String kind, Object value) {
			lastWasNull = value == null;
			switch (kind) {
			case "String":
				return value == null ? null : value instanceof byte[] ? new String((byte[]) value) : value.toString();
			case "Int":
				return value == null ? 0 : ((Number) value).intValue();
			case "Long":
				return value == null ? 0L : ((Number) value).longValue();
			case "Short":
				return value == null ? (short) 0 : ((Number) value).shortValue();
			case "Byte":
				return value == null ? (byte) 0 : ((Number) value).byteValue();
			case "Double":
				return value == null ? 0d : ((Number) value).doubleValue();
			case "Float":
				return value == null ? 0f : ((Number) value).floatValue();
			case "Boolean":
				return value != null && (Boolean) value;
			case "BigDecimal":
				return value == null ? null : new java.math.BigDecimal(value.toString());
			case "Bytes":
				return value == null ? null : value instanceof byte[] ? value : value.toString().getBytes();
			default:
				// getObject, getDate, getTimestamp: Spark's external Java values are the JDBC ones.
				return value;
			}
		}
	}

	/** Result-set metadata from a Spark schema, in the type names of Spark SQL (INT, DECIMAL, ...). */
	private static final class Columns extends Members {
		final StructField[] fields;

		Columns(StructType schema) {
			this.fields = schema.fields();
		}

		@Override
		Object call(String name, Object[] args) throws Exception {
			if ("getColumnCount".equals(name)) {
				return fields.length;
			}
			StructField field = fields[(Integer) args[0] - 1];
			DataType type = field.dataType();
			switch (name) {
			case "getColumnName":
			case "getColumnLabel":
				return field.name();
			case "getColumnTypeName":
				return type instanceof DecimalType ? "DECIMAL" : type.sql();
			case "getColumnType":
				return jdbcType(type);
			case "getPrecision":
				// A STRING has no length: Spark's Thrift server reports the largest int, as here.
				return type instanceof DecimalType ? ((DecimalType) type).precision()
						: type.equals(DataTypes.StringType) ? Integer.MAX_VALUE : type.defaultSize();
			case "getScale":
				return type instanceof DecimalType ? ((DecimalType) type).scale() : 0;
			case "getColumnDisplaySize":
				return type.equals(DataTypes.StringType) ? Integer.MAX_VALUE : type.defaultSize();
			case "isNullable":
				return field.nullable() ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
			case "isSigned":
				return !type.equals(DataTypes.StringType);
			case "isAutoIncrement":
			case "isCaseSensitive":
				return false;
			case "getTableName":
			case "getSchemaName":
			case "getCatalogName":
				return "";
			case "getColumnClassName":
				// This always gives java.lang.Object, whereas JDBC gives the class that getObject
				// returns for the column.
				return Object.class.getName();
			default:
				throw unsupported("ResultSetMetaData." + name);
			}
		}

		private static int jdbcType(DataType type) {
			if (type instanceof DecimalType) {
				return Types.DECIMAL;
			}
			DataType[] spark = { DataTypes.IntegerType, DataTypes.LongType, DataTypes.ShortType, DataTypes.ByteType,
					DataTypes.DoubleType, DataTypes.FloatType, DataTypes.BooleanType, DataTypes.StringType,
					DataTypes.DateType, DataTypes.TimestampType, DataTypes.BinaryType };
			int[] jdbc = { Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.TINYINT, Types.DOUBLE, Types.FLOAT,
					Types.BOOLEAN, Types.VARCHAR, Types.DATE, Types.TIMESTAMP, Types.BINARY };
			int index = Arrays.asList(spark).indexOf(type);
			return index < 0 ? Types.OTHER : jdbc[index];
		}
	}

	/** Database metadata: product, version and the tables of the session catalog. */
	private static final class Catalog extends Members {
		final Session session;

		Catalog(Session session) {
			this.session = session;
		}

		@Override
		Object call(String name, Object[] args) throws Exception {
			String version = session.spark.version();
			switch (name) {
			case "getDatabaseProductName":
				return "Spark SQL";
			case "getDatabaseProductVersion":
				return version;
			case "getDatabaseMajorVersion":
				return Integer.parseInt(version.split("\\.")[0]);
			case "getDatabaseMinorVersion":
				return Integer.parseInt(version.split("\\.")[1]);
			case "getDriverName":
				return "Spark SQL stand-in";
			case "getDriverVersion":
				return "1.0";
			case "getIdentifierQuoteString":
				return "`";
			case "getTables":
				// The catalog argument and the types filter are ignored, and the schema pattern is
				// taken as a plain database name. A null or empty one means the URL's database,
				// whereas JDBC reads null as every schema.
				return tables((String) args[1], (String) args[2]);
			default:
				throw unsupported("DatabaseMetaData." + name);
			}
		}

		/** TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE, REMARKS of the tables that match. */
		private ResultSet tables(String schemaPattern, String tablePattern) throws Exception {
			List<Row> rows = new ArrayList<Row>();
			String schema = schemaPattern == null || schemaPattern.isEmpty() ? session.database : schemaPattern;
			String like = (tablePattern == null ? "%" : tablePattern).toLowerCase().replace("%", ".*").replace("_", ".");
			for (org.apache.spark.sql.catalog.Table table : session.spark.catalog().listTables(schema).collectAsList()) {
				if (!table.isTemporary() && table.name().toLowerCase().matches(like)) {
					rows.add(RowFactory.create("", table.database(), table.name(),
							"VIEW".equals(table.tableType()) ? "VIEW" : "TABLE", ""));
				}
			}
			StructType columns = new StructType();
			for (String column : new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS" }) {
				columns = columns.add(column, DataTypes.StringType);
			}
			return proxy(ResultSet.class, new Rows(columns, rows));
		}
	}
}
