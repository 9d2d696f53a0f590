package com.melrotra.dmx.generic.factory;

import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataType;
import com.melrotra.dmx.generic.common.JdbcUtility;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DbmsUtility {

	/**
	 * All maps are filled once in the static block. The getters below return these same instances,
	 * so a put by any caller changes lookups for every other caller.
	 */
	private static Map<String, DataType> jdbcDatatype = new HashMap<>();
	private static Map<String, String> dateFormat = new HashMap<>();
	private static Logger logger = LogManager.getLogger(DbmsUtility.class);
	private static Map<Integer, DataType> sqlTypesMap = new HashMap<>();
	private static Map<Integer, String> sqlTypesDateFormatMap = new HashMap<>();

	private static Map<String, DataType> hiveDatatype = new HashMap<>();
	private static Map<String, String> hiveTypesDateFormatMap = new HashMap<>();
	private static Map<String, Integer> hiveDatatypeSize = new HashMap<>();

	private DbmsUtility() {
	}

	static {
		jdbcDatatype.put("java.lang.Short", DataType.DATA_TYPE_INT);
		jdbcDatatype.put("java.lang.Integer", DataType.DATA_TYPE_INT);
		jdbcDatatype.put("java.lang.Long", DataType.DATA_TYPE_INT64);
		jdbcDatatype.put("java.sql.Blob", DataType.DATA_TYPE_BLOB);
		jdbcDatatype.put("java.lang.String", DataType.DATA_TYPE_TEXT);
		jdbcDatatype.put("java.sql.Date", DataType.DATA_TYPE_DATETIME);
		jdbcDatatype.put("java.lang.Double", DataType.DATA_TYPE_DOUBLE);
		jdbcDatatype.put("java.math.BigDecimal", DataType.DATA_TYPE_DECIMAL);
		jdbcDatatype.put("java.lang.Float", DataType.DATA_TYPE_FLOAT);
		jdbcDatatype.put("java.sql.Time", DataType.DATA_TYPE_DATETIME);
		jdbcDatatype.put("java.sql.Timestamp", DataType.DATA_TYPE_DATETIME);
		jdbcDatatype.put("byte[]", DataType.DATA_TYPE_BINARY);
		jdbcDatatype.put("java.sql.Clob", DataType.DATA_TYPE_TEXT);
		jdbcDatatype.put("java.lang.Boolean", DataType.DATA_TYPE_TEXT);
		// "[B" is what Class.getName() gives for byte[], while "byte[]" is the source-style
		// spelling. Both keys map to BINARY, so either form is found.
		jdbcDatatype.put("[B", DataType.DATA_TYPE_BINARY); // byte array
		// HashMap accepts a null key, so getDatatypeforJavaClassName(null) returns TEXT rather
		// than null.
		jdbcDatatype.put(null, DataType.DATA_TYPE_TEXT);

		dateFormat.put("java.sql.Date", "year-mm0-dd0");
		dateFormat.put("java.sql.Time", "hh0:mi0:se0");
		dateFormat.put("java.sql.Timestamp", "year-mm0-dd0 hh0:mi0:se0");
		// The null key gives getDateFormatforJavaClass(null) the date-only format rather than
		// null.
		dateFormat.put(null, "year-mm0-dd0");

		// The possible JDBC types mapped to connector types
		sqlTypesMap.put(java.sql.Types.CHAR, DataType.DATA_TYPE_TEXT);
		sqlTypesMap.put(java.sql.Types.VARCHAR, DataType.DATA_TYPE_TEXT);
		sqlTypesMap.put(java.sql.Types.LONGVARCHAR, DataType.DATA_TYPE_TEXT);
		sqlTypesMap.put(java.sql.Types.NVARCHAR, DataType.DATA_TYPE_TEXT);
		sqlTypesMap.put(java.sql.Types.NCHAR, DataType.DATA_TYPE_TEXT);
		sqlTypesMap.put(java.sql.Types.NUMERIC, DataType.DATA_TYPE_DECIMAL);
		sqlTypesMap.put(java.sql.Types.DECIMAL, DataType.DATA_TYPE_DECIMAL);
		sqlTypesMap.put(java.sql.Types.INTEGER, DataType.DATA_TYPE_INT);
		sqlTypesMap.put(java.sql.Types.SMALLINT, DataType.DATA_TYPE_INT);
		sqlTypesMap.put(java.sql.Types.TINYINT, DataType.DATA_TYPE_INT);
		sqlTypesMap.put(java.sql.Types.BIGINT, DataType.DATA_TYPE_INT64);
		sqlTypesMap.put(java.sql.Types.FLOAT, DataType.DATA_TYPE_FLOAT);
		sqlTypesMap.put(java.sql.Types.REAL, DataType.DATA_TYPE_FLOAT);
		sqlTypesMap.put(java.sql.Types.DOUBLE, DataType.DATA_TYPE_DOUBLE);

		sqlTypesMap.put(java.sql.Types.BINARY, DataType.DATA_TYPE_BINARY);
		sqlTypesMap.put(java.sql.Types.VARBINARY, DataType.DATA_TYPE_BINARY);
		sqlTypesMap.put(java.sql.Types.LONGVARBINARY, DataType.DATA_TYPE_BINARY);
		sqlTypesMap.put(java.sql.Types.DATE, DataType.DATA_TYPE_DATETIME);
		sqlTypesMap.put(java.sql.Types.TIME, DataType.DATA_TYPE_DATETIME);
		sqlTypesMap.put(java.sql.Types.TIMESTAMP, DataType.DATA_TYPE_DATETIME);
		sqlTypesMap.put(java.sql.Types.BIT, DataType.DATA_TYPE_BINARY);
		sqlTypesMap.put(java.sql.Types.BOOLEAN, DataType.DATA_TYPE_TEXT);

		sqlTypesDateFormatMap.put(java.sql.Types.DATE, "year-mm0-dd0");
		sqlTypesDateFormatMap.put(java.sql.Types.TIME, "hh0:mi0:se0");
		sqlTypesDateFormatMap.put(java.sql.Types.TIMESTAMP, "year-mm0-dd0 hh0:mi0:se0");
		sqlTypesDateFormatMap.put(null, "year-mm0-dd0");

		// the possible Apache Hive types mapped to connector types
		hiveDatatype.put("CHAR", DataType.DATA_TYPE_TEXT);
		hiveDatatype.put("VARCHAR", DataType.DATA_TYPE_TEXT);
		hiveDatatype.put("LONGVARCHAR", DataType.DATA_TYPE_TEXT);
		hiveDatatype.put("STRING", DataType.DATA_TYPE_TEXT);
		hiveDatatype.put("NUMERIC", DataType.DATA_TYPE_DECIMAL);
		hiveDatatype.put("DECIMAL", DataType.DATA_TYPE_DECIMAL);
		hiveDatatype.put("SMALLINT", DataType.DATA_TYPE_INT);
		hiveDatatype.put("INT", DataType.DATA_TYPE_INT);
		hiveDatatype.put("TINYINT", DataType.DATA_TYPE_INT);
		hiveDatatype.put("BIGINT", DataType.DATA_TYPE_INT64);
		hiveDatatype.put("REAL", DataType.DATA_TYPE_FLOAT);
		hiveDatatype.put("FLOAT", DataType.DATA_TYPE_FLOAT);
		hiveDatatype.put("DOUBLE", DataType.DATA_TYPE_DOUBLE);
		hiveDatatype.put("BINARY", DataType.DATA_TYPE_BINARY);
		hiveDatatype.put("VARBINARY", DataType.DATA_TYPE_BINARY);
		hiveDatatype.put("LONGVARBINARY", DataType.DATA_TYPE_BINARY);
		hiveDatatype.put("DATE", DataType.DATA_TYPE_DATETIME);
		hiveDatatype.put("TIME", DataType.DATA_TYPE_DATETIME);
		hiveDatatype.put("TIMESTAMP", DataType.DATA_TYPE_DATETIME);
		hiveDatatype.put("BIT", DataType.DATA_TYPE_BINARY);
		hiveDatatype.put("BOOLEAN", DataType.DATA_TYPE_TEXT);

		hiveTypesDateFormatMap.put("DATE", "year-mm0-dd0");
		hiveTypesDateFormatMap.put("TIME", "hh0:mi0:se0");
		hiveTypesDateFormatMap.put("TIMESTAMP", "year-mm0-dd0 hh0:mi0:se0");
		hiveTypesDateFormatMap.put(null, "year-mm0-dd0");

		hiveDatatypeSize.put("CHAR", 255);
		hiveDatatypeSize.put("VARCHAR", 0);
		hiveDatatypeSize.put("LONGVARCHAR", 0);
		hiveDatatypeSize.put("STRING", 0);
		hiveDatatypeSize.put("NUMERIC", 9);
		hiveDatatypeSize.put("DECIMAL", 9);
		hiveDatatypeSize.put("SMALLINT", 4);
		hiveDatatypeSize.put("INT", 4);
		hiveDatatypeSize.put("TINYINT", 4);
		hiveDatatypeSize.put("BIGINT", 8);
		hiveDatatypeSize.put("REAL", 4);
		hiveDatatypeSize.put("FLOAT", 4);
		hiveDatatypeSize.put("DOUBLE", 8);
		hiveDatatypeSize.put("BINARY", 0);
		hiveDatatypeSize.put("VARBINARY", 0);
		hiveDatatypeSize.put("LONGVARBINARY", 0);
		hiveDatatypeSize.put("DATE", 0);
		hiveDatatypeSize.put("TIME", 0);
		hiveDatatypeSize.put("TIMESTAMP", 0);
		hiveDatatypeSize.put("BIT", 1);
		hiveDatatypeSize.put("BOOLEAN", 0);
	}

	/**
	 * @return jdbc data types of type datatype
	 */
	public static Map<String, DataType> getJdbcDatatype() {
		return jdbcDatatype;
	}

	/**
	 * @return date formats of various data types
	 */
	public static Map<String, String> getDateFormat() {
		return dateFormat;
	}

	/**
	 * @return sqlTypesMap
	 */
	public static Map<Integer, DataType> getSqlTypesMap() {
		return sqlTypesMap;
	}

	/**
	 * @return sqlTypesDateFormatMap
	 */
	public static Map<Integer, String> getSqlTypesDateFormatMap() {
		return sqlTypesDateFormatMap;
	}

	/**
	 * @return hiveDatatype map
	 */
	public static Map<String, DataType> getHiveDatatype() {
		return hiveDatatype;
	}

	/**
	 * @return hiveTypesDateFormatMap
	 */
	public static Map<String, String> getHiveTypesDateFormatMap() {
		return hiveTypesDateFormatMap;
	}

	/**
	 * @return hiveDatatypeSize
	 */
	public static Map<String, Integer> getHiveDatatypeSize() {
		return hiveDatatypeSize;
	}

	/**
	 * Maps an integer flag to a boolean value
	 * 
	 * @param val
	 * @return true for 1, false otherwise
	 */
	public static boolean mapBooleanValue(int val) {
		// Only 1 gives true. 0 and every other value, including negatives, give false.
		boolean returnflag = false;
		switch (val) {
		case 0:
			returnflag = false;
			break;

		case 1:
			returnflag = true;
			break;

		default:
			returnflag = false;
			break;
		}
		return returnflag;

	}

	/**
	 * Prepares the sqlQuery string
	 * 
	 * @param typeOfQuery       - TargetObjectIdentifierType
	 * @param objectIdentifier  - TargetObject
	 * @param fieldIndexList    - List of column names
	 * @param selecFromKeyword  - Custom select keyword
	 * @param databaseName
	 * @return the sql query
	 */
	public static String frameSqlQuery(final Connection.ObjectIdentifierType typeOfQuery, final String objectIdentifier,
			List<String> fieldIndexList, final String selecFromKeyword, final String databaseName) {
		StringBuilder sqlString = new StringBuilder();
		logger.debug("objectIdentifier =" + objectIdentifier);
		// A null objectIdentifier throws NullPointerException. An empty one, or a type other than
		// DEFAULT or CUSTOM_QUERY, builds nothing here.
		if (objectIdentifier.isEmpty() == false) {
			if ((Connection.ObjectIdentifierType.OBJECT_IDENTIFIER_TYPE_DEFAULT).equals(typeOfQuery)) {

				// With a custom select keyword, {columns} becomes "*" and {table} becomes the
				// delimited name. Otherwise a plain SELECT * is used.
				if (JdbcUtility.isNull(selecFromKeyword) == false) {
					sqlString.append(
							replaceColumnAndTableName(selecFromKeyword, delimitIdentifierName(databaseName, objectIdentifier)));
				} else {
					sqlString.append("SELECT * FROM  ").append(" ").append(delimitIdentifierName(databaseName, objectIdentifier));
				}

			} else if ((Connection.ObjectIdentifierType.OBJECT_IDENTIFIER_TYPE_CUSTOM_QUERY).equals(typeOfQuery)) {
				// The prefix test runs on the upper-cased text, so the marker matches in any case,
				// and the delete below strips the same number of characters from the unchanged
				// text. Example: "_dmx_custom_sql_target_SELECT 1" becomes "SELECT 1". The marker
				// checks come before the Hive and SELECT checks, so a marked query is never passed
				// on with its marker.
				if (objectIdentifier.toUpperCase().startsWith("_DMX_CUSTOM_SQL_TARGET_") == true) {
					sqlString.append(objectIdentifier);
					sqlString = sqlString.delete(0, "_DMX_CUSTOM_SQL_TARGET_".length());
				}

				else if (objectIdentifier.toUpperCase().startsWith("_DMX_CUSTOM_SQL_SOURCE_") == true) {
					sqlString.append(objectIdentifier);
					sqlString = sqlString.delete(0, "_DMX_CUSTOM_SQL_SOURCE_".length());
				}

				else if (JdbcUtility.isUsingHiveMetaStoreConnection(databaseName) == true) {
					sqlString.append(objectIdentifier);
				} else if (objectIdentifier.toUpperCase().contains("SELECT")) {
					sqlString.append(objectIdentifier);
				} else if (objectIdentifier.toUpperCase().contains("INSERT")) {
					// The table named in the INSERT statement is read back with a SELECT, using
					// the same keyword template as the default branch.
					String tableName = getTableNamefromQuery(objectIdentifier);
					if (JdbcUtility.isNull(selecFromKeyword) == false) {
						sqlString.append(replaceColumnAndTableName(selecFromKeyword, tableName));
					} else {
						sqlString.append("SELECT * FROM  ").append(" ").append(tableName);
					}
					fieldIndexList = getfieldIndex(objectIdentifier);
				}

			}
		}

		// The environment value is appended as a WHERE clause to whatever was built above, even an
		// empty string when the identifier was empty or the type matched no branch. Example:
		// "SELECT * FROM   t" with DMX_SPLIT_CONDITION set to "id < 100" gives "SELECT * FROM   t
		// where id < 100".
		String parallelCondition = System.getenv("DMX_SPLIT_CONDITION");
		if (parallelCondition != null && !parallelCondition.isEmpty()) {
			sqlString.append(" where " + parallelCondition);
		}

		logger.debug("sqlString =" + sqlString.toString());
		return sqlString.toString();
	}

	/**
	 * @return DataType of type provided-- return null if absent
	 */
	public static DataType getDatatypeforSQLType(final int type) {

		// Types with no entry, such as java.sql.Types.CLOB, give null rather than a default.
		if (sqlTypesMap.containsKey(type)) {
			return sqlTypesMap.get(type);
		}

		return null;
	}

	/**
	 * @param type
	 * @return the date format for the sql data type
	 */
	public static String getDateFormatforSQLType(final int type) {

		if (sqlTypesDateFormatMap.containsKey(type)) {
			return sqlTypesDateFormatMap.get(type);
		}

		return null;
	}

	/**
	 * @return DataType of type provided-- return null if absent
	 */
	public static DataType getDatatypeforJavaClassName(final String key) {

		if (jdbcDatatype.containsKey(key)) {
			return jdbcDatatype.get(key);
		}
		return null;

	}

	/**
	 * @param key
	 * @return date format provided-- return null if absent
	 */
	public static String getDateFormatforJavaClass(final String key) {

		if (dateFormat.containsKey(key)) {
			return dateFormat.get(key);
		}

		return null;
	}

	/**
	 * @param key
	 * @return DataType of type provided
	 */
	public static DataType getDatatypeForHiveType(final String key) {

		// Upper-casing makes "string" and "String" both hit STRING. A null key throws
		// NullPointerException.
		final String hiveType = key.toUpperCase();

		if (hiveDatatype.containsKey(hiveType)) {
			return hiveDatatype.get(hiveType);
		}
		return null;

	}

	/**
	 * @param key
	 * @return date format provided-- return null if absent
	 */
	public static String getDateFormatForHiveType(final String key) {

		// Upper-casing makes the lookup case-insensitive and throws NullPointerException on a null
		// key, so the null entry in hiveTypesDateFormatMap is never reached through this method.
		final String hiveType = key.toUpperCase();

		if (hiveTypesDateFormatMap.containsKey(hiveType)) {
			return hiveTypesDateFormatMap.get(hiveType);
		}

		return null;
	}

	/**
	 * @param key
	 * @return datatype size provided-- return -1 if absent
	 */
	public static int getSizeForHiveType(final String key) {

		// A 0 from the table is a stored value. Only types absent from hiveDatatypeSize give -1.
		final String hiveType = key.toUpperCase();

		if (hiveDatatypeSize.containsKey(hiveType)) {
			return hiveDatatypeSize.get(hiveType);
		}

		return -1;

	}

	/**
	 * Gets the column names and its field index in the metadata for the sql query
	 * to retrieve data
	 * 
	 * @param resultSet  -- Used to get metadata and column names
	 * @param fieldNames -- User specified source field names
	 * @param messages   -- List of Connector messages
	 * @return map of column names and metadata index
	 */

	public static Map<String, Integer> getFieldIndex(final ResultSet resultSet, List<String> fieldNames,
			List<ConnectorMessage> messages) {
		ResultSetMetaData metaData = null;
		int columnCount = 0;
		Map<String, Integer> fieldIndexMap = new HashMap<>();
		try {
			metaData = resultSet.getMetaData();
			columnCount = metaData.getColumnCount();
			for (int i = 1; i <= columnCount; i++) {
				String columnName = metaData.getColumnName(i);
				// Column names are upper-cased before the lookup, so fieldNames must hold
				// upper-case names to match. The stored index is the 1-based JDBC column position.
				columnName = columnName.toUpperCase();
				logger.debug("columnName =" + columnName);
				boolean columnReferenced = fieldNames.contains(columnName);
				logger.debug("columnReferenced =" + columnReferenced);
				if (columnReferenced) {
					fieldIndexMap.put(columnName, i);
				}
			}
		} catch (SQLException e) {
			// On SQLException the columns found so far are still returned, and the error text is
			// added to messages instead of being thrown.
			JdbcUtility.printStackTraceIfNeeded(e);
			JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
		}
		logger.debug("final fieldIndexMap =" + fieldIndexMap);
		return fieldIndexMap;
	}

	/**
	 * gets the table name from the select string
	 * 
	 * @return tabname
	 */
	public static String getTableNamefromSelect(final String inputString) {
		String tabName = null;
		logger.debug("getTableNamefromSelect function input =" + inputString);
		if (inputString != null) {
			// Only "FROM" or "from" surrounded by whitespace splits the text; "From" does not, and
			// the method then returns null. The table is the first token after the first FROM, so
			// "SELECT a FROM s.t WHERE x = 1" gives "s.t".
			String[] splitString = inputString.split("\\s+(FROM|from)\\s+");
			if (splitString != null && splitString.length >= 2) {
				String[] splitSubstrings = splitString[1].trim().split("\\s+");
				if (splitSubstrings != null) {
					tabName = splitSubstrings[0];
				}
			}
		}
		return tabName;

	}

	/**
	 * Prepares the Insert query to insert into the target DB
	 * 
	 * @param fieldNames -- List of column names
	 * @param sqlQuery   -- sqlQuery string
	 * @return Insert query
	 */
	public static String prepareInsertQuery(final List<String> fieldNames, final String sqlQuery,
			final String insertKeyword, List<ConnectorMessage> messages) {
		String tablename;
		int index;
		// tablename is null when sqlQuery has no whitespace-delimited FROM.
		tablename = getTableNamefromSelect(sqlQuery);
		StringBuilder queryColumns = new StringBuilder();
		StringBuilder queryArgs = new StringBuilder();

		// For ["A","B","C"] this builds "(A,B,C)" and "(?,?,?)". A single field gives "(A ) " and
		// "(?)". An empty list leaves both strings empty.
		for (index = 0; index < fieldNames.size(); index++) {
			if (index == 0) {
				if (fieldNames.size() > 1) {
					queryColumns.append("(").append(fieldNames.get(index)).append(",");
					queryArgs.append("(").append("?").append(",");
				} else {
					queryColumns.append("(").append(fieldNames.get(index)).append(" ) ");
					queryArgs.append("(").append("?").append(")");
				}
			} else if (index == (fieldNames.size() - 1)) {
				queryColumns.append(fieldNames.get(index)).append(")");
				queryArgs.append("?").append(")");
			} else {
				queryColumns.append(fieldNames.get(index)).append(",");
				queryArgs.append("?").append(",");
			}
		}
		return (replacePropertyValues(queryColumns.toString(), queryArgs.toString(), tablename, insertKeyword));
	}

	/**
	 * getting list of field index from fieldIndexString
	 * 
	 * @param inputString
	 * @return list of field index
	 */
	private static List<String> getfieldIndex(final String inputString) {
		List<String> fieldList = null;
		// Takes the text between the first "(" and the first ")" and splits it on commas without
		// trimming, so "INSERT INTO t (A, B) VALUES (?, ?)" yields "A" and " B".
		int beginIndex = inputString.indexOf("(");
		int endindex = inputString.indexOf(")");
		String colIndex = inputString.substring(beginIndex + 1, endindex);
		String[] indexes = colIndex.split(",");
		if (indexes != null) {
			fieldList = new ArrayList<>();
			for (String indexString : indexes) {
				fieldList.add(indexString);
			}
		}
		return fieldList;
	}

	/**
	 * Replacing the {columns} and {table} with * and table name in the
	 * select keyword
	 * 
	 * @param selecFromKeyword
	 * @param objectIdentifier
	 * @return sql query
	 */
	private static String replaceColumnAndTableName(String selecFromKeyword, String objectIdentifier) {
		// Every occurrence of each placeholder is replaced, and {columns} always becomes "*".
		selecFromKeyword = selecFromKeyword.replace("{columns}", "*");
		selecFromKeyword = selecFromKeyword.replace("{table}", objectIdentifier);
		return selecFromKeyword;
	}

	/**
	 * gets the table name from the query string
	 * 
	 * @return tabname
	 */
	private static String getTableNamefromQuery(final String inputString) {
		String tabname = null;
		if (inputString != null) {
			String formattedString = inputString.trim();
			String[] splitString = formattedString.split("\\s+");
			int i = 0;

			for (String checkString : splitString) {
				checkString = checkString.toUpperCase();
				if (i == 0 && "SELECT".equals(checkString)) {
					tabname = getTableNamefromSelect(formattedString);
				}
				if (i == 0 && "INSERT".equals(checkString)) {
					tabname = getTableNamefromInsertString(formattedString);
				}
				if (i == 0 && "UPDATE".equals(checkString)) {
					tabname = getTableNamefromUpdateString(formattedString);
				}
				if (i == 0 && "DELETE".equals(checkString)) {
					tabname = getTableNamefromUpdateString(formattedString);
				}

			}
		}
		return tabname;

	}

	/**
	 * gets the table name from the insert string
	 * 
	 * @return tabname
	 */
	private static String getTableNamefromInsertString(final String inputString) {
		String tabName = null;
		if (inputString != null) {
			String[] splitString = inputString.split("\\s+");
			if (splitString != null) {
				// The third whitespace-separated token is the table, so "INSERT INTO t (A) VALUES
				// (?)" gives "t". Input with fewer than three tokens throws
				// ArrayIndexOutOfBoundsException.
				tabName = splitString[2].trim();
			}
		}
		return tabName;
	}

	/**
	 * gets the table name from the Update string
	 * 
	 * @return tabname
	 */
	private static String getTableNamefromUpdateString(final String inputString) {
		String tabName = null;
		if (inputString != null) {
			String[] splitString = inputString.split("\\s+");
			// The second token is the table, so "UPDATE t SET a=1" gives "t". Input with fewer
			// than four tokens gives null.
			if (splitString != null && splitString.length >= 4) {
				tabName = splitString[1].trim();
			}
		}
		return tabName;
	}

	/**
	 * Replacing the {table ,columns ,values } property names
	 * 
	 * @return string returned which is insert query
	 */
	private static String replacePropertyValues(String queryColumns, String queryArgs, String tablename,
			String insertKeyword) {
		StringBuilder insertQuery = new StringBuilder("insert into ");

		// With a template, {table}, {columns} and {values} are substituted and the "insert into "
		// builder is not used. Without one, the result looks like "insert into t (A,B) values
		// (?,?)".
		if (insertKeyword != null) {
			insertKeyword = insertKeyword.replace("{table}", tablename);
			insertKeyword = insertKeyword.replace("{columns}", queryColumns);
			insertKeyword = insertKeyword.replace("{values}", queryArgs);
		} else {
			insertQuery.append(tablename).append(" ").append(queryColumns).append(" values ").append(queryArgs);
			insertKeyword = insertQuery.toString();
		}
		logger.debug("INSERT QUERY----->" + insertKeyword);
		return insertKeyword;
	}
	
	/**
	 * Method that returns name of the passed column without the schema if
	 * column name contains the schema
	 * @param columnName
	 * @return String
	 */
	public static String separteColumnName(final String columnName) {
		if( columnName != null && -1 != columnName.indexOf(".") ) {
			// Splits at the first dot only: "s.c" gives "c", "s.t.c" gives "t.c", and "c." gives
			// an empty string.
			String[] columnNames = columnName.split("\\.", 2);
			if(2 == columnNames.length) 
				return columnNames[1];
		}
		return columnName;  
	}

	/**
	 * Escape the passed column name by inserting the escapeChar before every 
	 * character defined on charsToEscape.
	 * @param columnName
	 * @param charsToEscape
	 * @param escapeChar
	 * @return escaped column name
	 */
	public static String escapeColumnName(final String columnName, final String charsToEscape, final char escapeChar) {
		StringBuilder sb = new StringBuilder();
		char ch; 		
		int columnNameLength = columnName.length(); 

		// Each character found in charsToEscape gets escapeChar in front. With charsToEscape "\""
		// and escapeChar '\\', a"b becomes a\"b. The escape character itself is escaped only if
		// charsToEscape lists it.
		for(int i=0; i < columnNameLength; i++){ 
			ch = columnName.charAt(i);
			if( -1 != charsToEscape.indexOf(ch) )
				sb.append(escapeChar);
			sb.append(ch);
		}
		String escapedColumnName = sb.toString(); 
		logger.debug("escapeColumnName - column name = "  + columnName + " escaped column name = "  + escapedColumnName);
		return escapedColumnName;
	}

	/**
	 * Delimit the source/target object/table name with the database's
	 * identifier quotes if it doesn't have them already.
	 * 
	 * @param databaseName
	 * @param objectIdentifier, example: "schema_name"."table_name"
	 * @return delimited objectIdentifier
	 */
	public static String delimitIdentifierName(String databaseName, String objectIdentifier){
		String formattedIdentifier = objectIdentifier;
		// Hive metastore connections get backticks and Snowflake connections get double quotes.
		// Any other database name returns the identifier unchanged.
		if(JdbcUtility.isUsingHiveMetaStoreConnection(databaseName)) {
			formattedIdentifier = delimitIdentifierName2(objectIdentifier, "`");
		}
		else if(JdbcUtility.isSnowflakeConnection(databaseName)) {
			formattedIdentifier = delimitIdentifierName2(objectIdentifier, "\"");
		}			      
		return formattedIdentifier;
	}

	private static String delimitIdentifierName2(String objectIdentifier, String enclosingString) {
		String formattedIdentifier = objectIdentifier; 
		// The limit of 2 splits at the first dot only, so "s.t" becomes `s`.`t` and "a.b.c"
		// becomes `a`.`b.c`.
		String[] schemaAndTable = formattedIdentifier.split("\\.", 2);
		if( schemaAndTable.length > 1) {
			formattedIdentifier = encloseText(schemaAndTable[0], enclosingString) + "." + 
					encloseText(schemaAndTable[1], enclosingString);   
		} else { // no "."
			formattedIdentifier = encloseText(objectIdentifier, enclosingString);
		}
		return formattedIdentifier;
	}

	/**
	 * Enclose the text with passed enclosing string if 
	 * it isn't already enclosed by it
	 * 
	 * @param text
	 * @param enclosingString
	 * @return text enclosed within enclosing string
	 */
	private static String encloseText(String text, String enclosingString) {
		String enclosedText = text;
		if(null != enclosingString && !enclosingString.isEmpty() ) {
			// Text is left as is only when it both starts and ends with the enclosing string, so
			// an already quoted part is not quoted twice. A null or empty enclosing string also
			// leaves the text unchanged.
			if ( !text.startsWith(enclosingString) || !text.endsWith(enclosingString) ){
				enclosedText = enclosingString + text + enclosingString; 
			}
		}

		return enclosedText;
	}

}
