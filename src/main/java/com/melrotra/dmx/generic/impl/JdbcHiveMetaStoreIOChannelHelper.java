package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataType;
import com.melrotra.dmx.connector.Encoding;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.dmx.generic.factory.DbmsUtility;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/////////////////////////////////////////////////////////////////////////////////
// INTERNAL:
//
//	MODULE:
//
/**
 * This class implements helper methods for Hive metadata access for IOChannel component
 */
//
///////////////////////////////////////////////////////////////////////////////
public class JdbcHiveMetaStoreIOChannelHelper
{
	private static Logger logger = LogManager.getLogger(JdbcHiveMetaStoreIOChannelHelper.class);

	public  final static String sourceDropQueryParameter = "_DMX_SOURCE_HIVE_DROP_QUERY";
	public  final static String targetDropQueryParameter = "_DMX_TARGET_HIVE_DROP_QUERY";
	public  final static String transactionalFlagParameter = "_DMX_TARGET_HIVE_TRANSACTIONAL_FLAG";
	public  final static String cdcOperationColumnNameParameter = "_DMX_TARGET_CDC_OPERATION_COLUMN_NAME";
	public  final static String cdcSequenceColumnNameParameter = "_DMX_TARGET_CDC_SEQUENCE_COLUMN_NAME";
	
	/**
	 * All members are static, so no instances are created.
	 */
	private JdbcHiveMetaStoreIOChannelHelper()
	{
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// INTERNAL:
	//
	//	DESCRIPTION:
	/**
	 * This method retrieves metadata for a given Hive table and returns metadata information to the caller.
	 * It accepts database name and table names as inputs.
	 *
	 *
	 * 	INPUT         TYPE                    DESCRIPTION
	 * 	==========    =========               =====================================
	 *  sqlConnection Connection              SQL connection
	 *  databaseName  String                  Name of database
	 *  tableName     String                  Name of table. If null, no table metadata is retrieved
	 *  objectAlias   String                  Alias name of the object
	 *  hiveMetadata  HashMap<String,String>  HashMap with metadata information
	 *  fieldPropertyList List<FieldProperties> List with field properties
	 *  partitionColumnList List<String>   List with partition column names
	 *  primaryColumnList   List<String>      List with primary key column names
	 *  messages            List<ConnectorMessage> List with connector messages
	 *  retrieveColumnProperties boolean         If true return column information otherwise not
	 */
	///////////////////////////////////////////////////////////////////////////////
	public static void retrieveHiveMetadata(Connection sqlConnection, String databaseName, String tableName, String objectAlias,
			                                HashMap<String,String> hiveMetadata, List<FieldProperties> fieldPropertyList,
			                                List<String> partitionColumnList,  List<String> primaryColumnList, List<ConnectorMessage> messages,
			                                boolean retrieveColumnProperties) throws SQLException
	{
		DatabaseMetaData dbMetadata = sqlConnection.getMetaData();
		hiveMetadata.put("MajorVersion:", Integer.toString(dbMetadata.getDatabaseMajorVersion()));
		hiveMetadata.put("MinorVersion:", Integer.toString(dbMetadata.getDatabaseMinorVersion()));

		// Retrieve metadata from hive by issuing query 'describe formatted tableName'
		if (tableName != null)
		{
			// Session settings are applied on this statement before the describe query runs, so
			// they affect it.
			Statement statement = sqlConnection.createStatement();
			if (JdbcUtility.isHiveConnection(databaseName))
			{
				retrieveHiveEnv(statement);
			}
			else if (JdbcUtility.isImpalaConnection(databaseName))
			{
				retrieveImpalaEnv(statement);
			}
			String inputFileFormat = "";
			String outputFileFormat = "";
			// The same delimited name is used for describe and for the emptiness check.
			String fullyQualifiedTableName = DbmsUtility.delimitIdentifierName(databaseName, tableName);
			String describeQuery = "describe formatted " + fullyQualifiedTableName;
			ResultSet resultSet = statement.executeQuery(describeQuery);
			String columnNameInfoStr;
			String columnDataInfoStr;
			String columnNameDataInfo;
			HiveMetadataState state = HiveMetadataState.INITIAL;
			// The file format key is always present. It stays empty unless Provider or the storage
			// formats identify the format.
			hiveMetadata.put("fileFormat:", "");
			while (resultSet.next() && state != HiveMetadataState.FINAL)
			{
				columnNameInfoStr = resultSet.getString(1);
				columnDataInfoStr = resultSet.getString(2);
				// Rows with an empty first column carry table parameters, with the key in column 2
				// and the value in column 3.
				if (columnNameInfoStr != null && !columnNameInfoStr.trim().isEmpty())
				{
					String columnNameInfo = columnNameInfoStr.trim();
					switch (state)
					{
					case INITIAL:
						// Look for the first marker, "# col_name", for column information
						if (retrieveColumnProperties)
						{
							// With column properties requested, the first non-empty row always
							// moves the state to COLUMN_INFO. If that row is not the "# col_name"
							// header, it is taken as the first column. Partition and detail
							// markers are not looked for on that first row.
							if (columnNameInfo.compareToIgnoreCase("# col_name") != 0)
							{
								String dataTypeInfo = columnDataInfoStr.trim();
								// The characters '[', ']', '.' and '\' are the ones this class
								// uses to build nested names ("[]" for arrays, "." for struct
								// members), so they are the ones passed for escaping.
								String escapedColumnName = DbmsUtility.escapeColumnName(columnNameInfo, "[].\\", '\\');
								getColumnProperties(fieldPropertyList, escapedColumnName, dataTypeInfo); // add field properties
							}
							state = HiveMetadataState.COLUMN_INFO;
						}
						else if (columnNameInfo.compareToIgnoreCase("# Partition Information") == 0 || columnNameInfo.compareToIgnoreCase("# Partitioning") == 0)
						{
							state = HiveMetadataState.PARTITION_COLUMN_INFO_START;
						}
						// Look for the next marker, "# Detailed Table Information", after column or partition information
						else if (columnNameInfo.compareToIgnoreCase("# Detailed Table Information") == 0)
						{
							state = HiveMetadataState.DETAILED_TABLE_INFO;
						}
						break;
					case COLUMN_INFO:
						// Look for the next marker, "# Detailed Table Information", after column or partition information
						if (columnNameInfo.compareToIgnoreCase("# Partition Information") == 0 || columnNameInfo.compareToIgnoreCase("# Partitioning") == 0)
						{
							state = HiveMetadataState.PARTITION_COLUMN_INFO_START;
						}
						else if (columnNameInfo.compareToIgnoreCase("# Detailed Table Information") == 0)
						{
							state = HiveMetadataState.DETAILED_TABLE_INFO;
						}
						else if (columnDataInfoStr != null)
						{
							String dataTypeInfo = columnDataInfoStr.trim();
							String escapedColumnName = DbmsUtility.escapeColumnName(columnNameInfo, "[].\\", '\\');
							getColumnProperties(fieldPropertyList, escapedColumnName, dataTypeInfo); // add field properties
						}
						break;
					case PARTITION_COLUMN_INFO_START:
						if (columnNameInfo.compareToIgnoreCase("# Detailed Table Information") == 0)
						{
							state = HiveMetadataState.DETAILED_TABLE_INFO;
						}
						else if (columnNameInfo.compareToIgnoreCase("# col_name") == 0)
						{
							state = HiveMetadataState.PARTITION_COLUMN_INFO;
						}
						else if (columnNameInfo.startsWith("Part"))
						{
							// In this section, rows named "Part..." hold the partition column name
							// in column 2, not column 1.
							partitionColumnList.add(columnDataInfoStr.trim().toUpperCase());
						}
						break;
					case PARTITION_COLUMN_INFO:
						// Look for the next marker, "# Detailed Table Information", after column or partition information
						if (columnNameInfo.compareToIgnoreCase("# Detailed Table Information") == 0)
						{
							state = HiveMetadataState.DETAILED_TABLE_INFO;
						}
						else if (columnDataInfoStr != null)
						{
							// With column properties requested, partition columns are also added
							// as fields. They get the same escaped, upper-case name in both lists.
							if (retrieveColumnProperties)
							{
								String dataTypeInfo = columnDataInfoStr.trim();
								String escapedColumnName = DbmsUtility.escapeColumnName(columnNameInfo, "[].\\", '\\');
								getColumnProperties(fieldPropertyList, escapedColumnName, dataTypeInfo); // add field properties
								partitionColumnList.add(escapedColumnName.toUpperCase());
							}
							else
							{
								partitionColumnList.add(columnNameInfo.toUpperCase());
							}
						}
						break;
					case DETAILED_TABLE_INFO:
						// Look for information of interest, like Location:, Table Type:, Provider and
						// Table Properties, and for the next marker, # Storage Information
						if (columnNameInfo.compareToIgnoreCase("Location:") == 0 || columnNameInfo.compareToIgnoreCase("Location") == 0)
						{
							if (columnDataInfoStr != null)
							{
								String value = columnDataInfoStr.trim();
								logger.debug("table: " + tableName + " Location: " + value);
								hiveMetadata.put("Location:", value);
							}
						}
						else if(columnNameInfo.compareToIgnoreCase("Table Type:") == 0)
						{
							if (columnDataInfoStr != null)
							{
								String value = columnDataInfoStr.trim();
								logger.debug("table: " + tableName + " Table Type: " + value);
								// Only external tables set this key; for other table types it is
								// absent.
								if ("EXTERNAL_TABLE".equalsIgnoreCase(value))
								{
									hiveMetadata.put("ExternalTable:", value);
								}
							}
						}
						else if(columnNameInfo.compareToIgnoreCase("Provider") == 0)
						{
							// The table provider is stored as the file format
							if (columnDataInfoStr != null)
							{
								String value = columnDataInfoStr.trim();								
								logger.debug("table: " + tableName + " Provider: " + value);
								hiveMetadata.put("fileFormat:", value);		
								// Delta tables are flagged as transactional
								if("delta".equalsIgnoreCase(value)) {			
									hiveMetadata.put("Transactional:", value);	
								}
							}
						}
						else if(columnNameInfo.compareToIgnoreCase("Table Properties") == 0)
						{
							// Collect primary key columns from table properties with a PRIMARYKEY prefix
							if (columnDataInfoStr != null)
							{
								String value = columnDataInfoStr.trim();
								logger.debug("table: " + tableName + "Table Properties=" + value);
								int size = value.length();
								if(size > 2)
								{
									// The value is expected in brackets, so the first and last
									// characters are stripped. Each entry is split on ',' and then
									// on '='. "[PRIMARYKEY1=id, owner=x]" adds "ID" only. A value
									// that contains ',' or '=' is cut at that character.
									String[] propertyList = value.substring(1,size-1).split(",");
									for (int i = 0; i<propertyList.length; i++)
									{
										String[] keyValuePair = propertyList[i].split("=");
										if (keyValuePair.length > 1)
										{
											String primaryKeyColPrefix = keyValuePair[0].trim().toUpperCase();
											if (primaryKeyColPrefix.startsWith("PRIMARYKEY")) 
											{
												primaryColumnList.add(keyValuePair[1].trim().toUpperCase());
											}
										}										
									}
								}
							}
						}
						else if (columnNameInfo.compareToIgnoreCase("# Storage Information") == 0)
						{
							state = HiveMetadataState.STORAGE_INFO;
						}
						break;
					case STORAGE_INFO:
						if (columnNameInfo.compareToIgnoreCase("InputFormat:") == 0)
						{
							inputFileFormat = resultSet.getString(2).trim();
							logger.debug("InputFormat: " + inputFileFormat);
						}
						else if (columnNameInfo.compareToIgnoreCase("OutputFormat:") == 0)
						{
							outputFileFormat = resultSet.getString(2).trim();
							logger.debug("OutputFormat: " + outputFileFormat);
						}
						else if (columnNameInfo.compareToIgnoreCase("Bucket Columns:") == 0)
						{
							if (columnDataInfoStr != null)
							{
								String value = columnDataInfoStr.trim();
								logger.debug("table: " +  tableName +  " Bucket Columns: " + value);
								int size = value.length();
								if(size > 2) {
									String[] bucketColumns = value.substring(1,size-1).split(",");
									for(int i = 0; i < bucketColumns.length; i++)
									{
										// Bucket columns are treated as key columns. "[a, b]" adds
										// "A" and "B".
										primaryColumnList.add(bucketColumns[i].trim().toUpperCase());
									}
								}
							}
						}
						else if (columnNameInfo.compareToIgnoreCase("# Primary Key") == 0)
						{
							// If the primary column names are specified as table properties,
							// discard them and use the primary key columns specified later.
							primaryColumnList.clear();
							// PRIMARYKEY_INFO is never left. Every later "Column Name:" row is
							// treated as a key column.
							state = HiveMetadataState.PRIMARYKEY_INFO;
						}
						break;
					case PRIMARYKEY_INFO:
						if (columnNameInfo.compareToIgnoreCase("Column Name:") == 0)
						{
							if (columnDataInfoStr != null)
							{
								String value = columnDataInfoStr.trim();
								logger.debug("table: " +  tableName +  " Primary Key Column: " + value);
								primaryColumnList.add(value.toUpperCase());
							}
						}
						break;
					default:
						// The loop never runs with FINAL, so this fires only for a state without a
						// case.
						throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-166"));
					}
				}
				else if(columnDataInfoStr != null && !columnDataInfoStr.trim().isEmpty())
				{
					columnNameDataInfo = columnDataInfoStr.trim();
					if (columnNameDataInfo.compareToIgnoreCase("numRows") == 0)
					{
						String value  = resultSet.getString(3);
						if (value != null)
						{
							logger.debug("table: " +  tableName +  " numRows: " + value);
							hiveMetadata.put("numRows:", value.trim());
						}
					}
					else if (columnNameDataInfo.compareToIgnoreCase("transactional") == 0)
					{
						// if unexpected value is given in the "transactional" table property, that is supposed to be false as well.
						String value  = resultSet.getString(3);
						if (value != null)
						{
							logger.debug("table: " +  tableName +  " transactional: " + value);
							// parseBoolean accepts only "true", in any case. Any other value
							// leaves the Transactional key absent, and the stored value is not
							// trimmed.
							if (Boolean.parseBoolean(value.trim()))
							{
								hiveMetadata.put("Transactional:", value);	
							}
						}
					}
					else if (columnNameDataInfo.compareToIgnoreCase("kudu.master_addresses") == 0)
					{
						String value = resultSet.getString(3);
						if (value != null)
						{
							logger.debug("table: " + tableName + " kudu.master_addresses: " + value);
							hiveMetadata.put("kudu.master_addresses:", value.trim());
						}
					}
					else if (columnNameDataInfo.compareToIgnoreCase("kudu.table_name") == 0)
					{
						String value = resultSet.getString(3);
						if (value != null)
						{
							logger.debug("table: " + tableName + " kudu.table_name: " + value);
							hiveMetadata.put("kudu.table_name:", value.trim());
						}
					}
				}
			}
			// Both format class names must match. A Kudu or Parquet match overrides any file
			// format taken from Provider.
			if (inputFileFormat.contains("KuduTableInputFormat") && outputFileFormat.contains("KuduTableOutputFormat"))
			{
				hiveMetadata.put("fileFormat:", "kudu");

				// Retrieve primary key info using 'describe tablename'
				resultSet = statement.executeQuery("describe " + DbmsUtility.delimitIdentifierName(databaseName, tableName));
				// The primary key flag is read from the fourth column, so it is only checked when
				// there are more than three columns. Keys found here are appended after any
				// collected earlier.
				if (resultSet.getMetaData().getColumnCount() > 3)
				{
					// Check for primary key columns by checking whether the
					// boolean primary key flag value is true.
					while (resultSet.next())
					{
						String value  = resultSet.getString(4);
						if (value != null && Boolean.parseBoolean(value.trim()))
						{
							String primaryKeyColumn = resultSet.getString(1).trim().toUpperCase();
							logger.debug("table: " + tableName + " primary key: " + primaryKeyColumn);
							primaryColumnList.add(primaryKeyColumn);
						}
					}
				}
			}
			else if (inputFileFormat.contains("ParquetInputFormat") && outputFileFormat.contains("ParquetOutputFormat"))
			{
				hiveMetadata.put("fileFormat:", "parquet");
			}

			// If we have partition column, check if Hive table is empty.
			if (!partitionColumnList.isEmpty())
			{
				checkForEmptyPartitionedTable(sqlConnection, databaseName, fullyQualifiedTableName, hiveMetadata);
			}
			resultSet.close();
			statement.close();
		}		
		// Staging names are generated even when no table name is given.
		generateStagingTablePrefix(objectAlias, hiveMetadata);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	//
	//	DESCRIPTION:
	/**
	 * This method generates target and source staging prefixes
	 *  
	 * 	INPUT         TYPE                    DESCRIPTION
	 * 	==========    =========               =====================================
	 *  objectAlias String  Name of logical element for which metadata has to be obtained
	 *  hiveMetadata HashMap<String,String>  HashMap with metadata information
	 *  
	 */
	///////////////////////////////////////////////////////////////////////////////	
	public static void generateStagingTablePrefix(String objectAlias, HashMap<String,String> hiveMetadata)
	{
		//Prepare name for Target staging table
		String stagingTablePrefix = getAlphaNumericName(objectAlias.trim());
		String uniqueTargetStagingTableName = stagingTablePrefix + "_dmx_" + getUniqueRandomString();
		uniqueTargetStagingTableName = uniqueTargetStagingTableName.toLowerCase();
		// Truncate the name if it is longer than 128 characters.
		if(uniqueTargetStagingTableName.length() > 128)
		{
			// The alias prefix keeps the room it needs, so the end of the name is cut first. The
			// suffix is "_dmx_" plus 17 timestamp digits plus 5 random digits, 27 characters in
			// all. For prefixes over 101 characters the random digits are dropped first, and the
			// target and source names can then come out equal.
			uniqueTargetStagingTableName = uniqueTargetStagingTableName.substring(0,128);
		}
		hiveMetadata.put("TargetStagingTable:", uniqueTargetStagingTableName);
		logger.debug("TargetStagingTable:" + uniqueTargetStagingTableName);

		//Prepare name for Source staging table
		String uniqueSourceStagingTableName = stagingTablePrefix + "_dmx_" + getUniqueRandomString();
		uniqueSourceStagingTableName = uniqueSourceStagingTableName.toLowerCase();
		// Truncate the name if it is longer than 128 characters.
		if(uniqueSourceStagingTableName.length() > 128)
		{
			uniqueSourceStagingTableName = uniqueSourceStagingTableName.substring(0,128);
		}
		hiveMetadata.put("SourceStagingTable:", uniqueSourceStagingTableName);
		logger.debug("SourceStagingTable:" + uniqueSourceStagingTableName);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// INTERNAL:
	//
	//	DESCRIPTION:
	/**
	 * This method takes input string and produces a new alpha numeric string from input string.
	 * 
	 * 	INPUT         TYPE                    DESCRIPTION
	 * 	==========    =========               =====================================
	 *  input   String  String to be used for producing a alpha numeric string
	 */
	///////////////////////////////////////////////////////////////////////////////
	public static String getAlphaNumericName(String input)
	{
		// Replace all non-alphanumeric characters, except the underscore,
		// with an empty string
		String alphanumInput = "";
		char ch;
		int length = input.length();
		for (int i = 0; i < length; i++)
		{
			ch = input.charAt(i);
			// Character.isLetterOrDigit also accepts non-ASCII letters and digits. An alias with
			// none of these gives an empty prefix, and the name then starts with "_dmx_".
			if (Character.isLetterOrDigit(ch) || ch == '_')
			{
				alphanumInput += ch;
			}
		}
		return alphanumInput;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// INTERNAL:
	//
	//	DESCRIPTION:
	/**
	 * This method retrieves the Hive configuration list (HIVE_OPTS) and executes "set confVariable"
	 * for each of its entries on a given statement
	 * 
	 *
	 * 	INPUT         TYPE                    DESCRIPTION
	 * 	==========    =========               =====================================
	 *  statement     Statement               SQL statement
	 */
	///////////////////////////////////////////////////////////////////////////////
	public static void retrieveHiveEnv(Statement statement) throws SQLException
	{
		String hiveOptEnvVariable = JdbcHiveMetaStore.getHiveConfList();
		if (hiveOptEnvVariable != null)
		{
			logger.debug("HIVE_OPTS=" + hiveOptEnvVariable);
			// Every "--hiveconf" is removed and the rest is split on single spaces. "--hiveconf
			// a=1 --hiveconf b=2" runs "set a=1" and "set b=2". A setting value that contains a
			// space is split into separate entries.
			String hiveConfigVariables = hiveOptEnvVariable.replaceAll("--hiveconf", "");
			String[] confList = hiveConfigVariables.trim().split(" ");
			int length = confList.length;
			for (int i=0; i < length; i++)
			{
				String confVariable = confList[i].trim();
				// Empty entries come from consecutive spaces or semicolons and are skipped.
				if (!confVariable.isEmpty())
				{
					statement.execute("set " + confVariable);
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// INTERNAL:
	//
	//	DESCRIPTION:
	/**
	 * This method retrieves the Impala configuration list (DMX_IMPALA_OPTS) and executes "set confVariable"
	 * for each of its entries on a given statement
	 * 
	 *
	 * 	INPUT         TYPE                    DESCRIPTION
	 * 	==========    =========               =====================================
	 *  statement     Statement               SQL statement
	 */
	///////////////////////////////////////////////////////////////////////////////
	public static void retrieveImpalaEnv(Statement statement) throws SQLException
	{
		String impalaOptEnvVariable = JdbcHiveMetaStore.getImpalaConfList();
		if (impalaOptEnvVariable != null)
		{
			logger.debug("DMX_IMPALA_OPTS=" + impalaOptEnvVariable);
			// The entries are separated by semicolons, so "a=1; b=2;" runs "set a=1" and "set
			// b=2".
			String[] confList = impalaOptEnvVariable.trim().split(";");
			int length = confList.length;
			for (int i=0; i < length; i++)
			{
				String confVariable = confList[i].trim();
				if (!confVariable.isEmpty())
				{
					statement.execute("set " + confVariable);
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// INTERNAL:
	//
	//	DESCRIPTION:
	/**
	 * This method retrieves the Snowflake configuration list (DMX_SNOWFLAKE_OPTS) and executes
	 * "alter session set confVariable" for each of its entries on a given statement
	 * 
	 *
	 * 	INPUT         TYPE                    DESCRIPTION
	 * 	==========    =========               =====================================
	 *  statement     Statement               SQL statement
	 */
	///////////////////////////////////////////////////////////////////////////////
	public static void retrieveSnowflakeEnv(Statement statement) throws SQLException
	{
		String snowflakeOptEnvVariable = JdbcHiveMetaStore.getSnowflakeConfList();
		if (snowflakeOptEnvVariable != null)
		{
			logger.debug("DMX_SNOWFLAKE_OPTS=" + snowflakeOptEnvVariable);
			String[] confList = snowflakeOptEnvVariable.trim().split(";");
			for (int i=0; i < confList.length; i++)
			{
				String confVariable = confList[i].trim();
				if (!confVariable.isEmpty())
				{
					statement.execute("alter session set " + confVariable);
				}
			}
		}
	}	
	
	///////////////////////////////////////////////////////////////////////////////
	// INTERNAL:
	//
	//	DESCRIPTION:
	/**
	 * This method generates a unique random string using a current timestamp and
	 * a 5 digit random number. This can be used in generating unique table names.
	 */
	///////////////////////////////////////////////////////////////////////////////
	public static String getUniqueRandomString()
	{
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe. UTC
		// makes the 17-digit stamp independent of the host time zone.
		SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		dt.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timestamp = dt.format(new Date());
		// Choose a five digit random integer
		StringBuilder randomNumber = new StringBuilder();
		for (int digit = 0; digit < 5; digit++)
		{
			// Digits are appended one at a time so leading zeros are kept, always giving exactly
			// five digits.
			randomNumber.append(ThreadLocalRandom.current().nextInt(10));
		}
		return timestamp + randomNumber.toString();
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// INTERNAL:
	//
	//	DESCRIPTION:
	/**
	 * This method extracts field properties for a given column or column property.
	 * It accepts columnName and its data type String as input and gathers the properties of
	 * this column and its subfields and adds them to an ArrayList.
	 * 
	 * 	INPUT         TYPE                    DESCRIPTION
	 * 	==========    =========               =====================================
	 *  fieldPropertyList ArrayList<FieldProperties> ArrayList for the properties of columns
	 *  columnName      String                  Name of column
	 *  dataTypeString  String                  Data type onfo for the column in hive
	 *                            
	 */
	///////////////////////////////////////////////////////////////////////////////
	private static void getColumnProperties(List<FieldProperties> fieldPropertyList, String columnName, String dataTypeInfo)
	{
		// Only the first '<' and the last '>' are used. Nested brackets stay inside the inner type
		// string, which is parsed again by recursion.
		int complexTypeStartIndex = dataTypeInfo.indexOf('<');
		// Each recursion level upper-cases the name built so far. Subfield names therefore end up
		// upper case too.
		columnName = columnName.toUpperCase();
		if (complexTypeStartIndex == -1)
		{
			FieldProperties fieldProperties = getPrimitiveTypeProperties(columnName, dataTypeInfo);
			fieldPropertyList.add(fieldProperties);
		}
		else
		{
			int complexTypeEndIndex = dataTypeInfo.lastIndexOf('>');
			if (complexTypeEndIndex == -1)
			{
				throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-163"));
			}
			String complexDataType = dataTypeInfo.substring(0, complexTypeStartIndex).trim();
			String newDataTypeString = dataTypeInfo.substring(complexTypeStartIndex+1, complexTypeEndIndex);
			if (complexDataType.equalsIgnoreCase("array"))
			{
				// The array element is described under "NAME[]". "tags array<struct<k:int>>"
				// yields the field "TAGS[].K".
				String newColumnName = columnName + "[]";
				getColumnProperties(fieldPropertyList, newColumnName, newDataTypeString);
			}
			else if (complexDataType.equalsIgnoreCase("struct"))
			{
				// Struct members are named "NAME.MEMBER". "addr struct<city:string,zip:int>"
				// yields "ADDR.CITY" and "ADDR.ZIP". Complex types other than array and struct add
				// no field.
				String newColumnName = columnName + ".";
				ArrayList<ColumnInfo> columnInfos = getSubfields(newColumnName, newDataTypeString);
				int numberOfSubfields = columnInfos.size();
				for (int i = 0; i < numberOfSubfields; ++i)
				{
					ColumnInfo columnInfo = columnInfos.get(i);
					getColumnProperties(fieldPropertyList, columnInfo.columnName, columnInfo.dataTypeString);
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// INTERNAL:
	//
	//	DESCRIPTION:
	/**
	 * This method extracts field properties for an primitive type in native type
	 * It accepts primitiveDataTypeString and produces its data type and size as an integer.
	 * It returns field properties, i.e., an object of FieldProperties  class.
	 * 
	 * 	INPUT         TYPE                    DESCRIPTION
	 * 	==========    =========               =====================================
	 *  columnName      String                  Name of column
	 *  nativeTypeName  String                  Native Type Name of column
	 *                            
	 */
	///////////////////////////////////////////////////////////////////////////////
	private static FieldProperties getPrimitiveTypeProperties(String columnName, String nativeTypeName)
	{
		int precision = 0;
		int scale = 0;
		int extendedInfoStartIndex = nativeTypeName.indexOf('(');
		String hiveColumnType = nativeTypeName;
		if (extendedInfoStartIndex != -1)
		{
			int extendedInfoEndIndex = nativeTypeName.lastIndexOf(')');
			if (extendedInfoEndIndex == -1)
			{
				throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-164"));
			}
			// The bare, trimmed type name is used for the lookups. nativeTypeName keeps the
			// parameters.
			hiveColumnType = nativeTypeName.substring(0,extendedInfoStartIndex).trim();
			String extendedInfoString = nativeTypeName.substring(extendedInfoStartIndex+1, extendedInfoEndIndex);
			String[] extendedInfo = extendedInfoString.split(",");
			// Integer.parseInt throws NumberFormatException when the text inside the parentheses
			// is not an integer.
			precision = Integer.parseInt(extendedInfo[0].trim());
			if (extendedInfo.length == 2)
			{
				scale = Integer.parseInt(extendedInfo[1].trim());
				if (scale == 0)
				{
					// Convert nativeTypeName to hive type string. Since scale is zero, remove it from type string.
					nativeTypeName = nativeTypeName.substring(0, nativeTypeName.indexOf(','));
					nativeTypeName += ")";
				}
			}
		}

		DataType columnType = DbmsUtility.getDatatypeForHiveType(hiveColumnType);
		boolean isNullable = true;
		String dateTimeFormat = DbmsUtility.getDateFormatForHiveType(hiveColumnType);
		// Fields built here always have usage indicator 0.
		int usageIndicator = 0;
		int size = 0;
		// An explicit precision overrides the default size for the type, so "varchar(50)" gets
		// size 50.
		if (precision > 0)
		{
			size = precision;
		}
		else
		{
			size = DbmsUtility.getSizeForHiveType(hiveColumnType);
		}

		// Flag the field as variable length when the type does not have a
		// precision parameter, and its size could be arbitrarily large.
		// An example will be strings.
		boolean isVariable = (size == 0);

		FieldProperties fieldProperties = new FieldProperties(columnName, columnType,
			size, isNullable, Encoding.ENCODING_UTF8,
			dateTimeFormat, null, null, usageIndicator, scale,
			isVariable);

		// Store the native type name in upper case.
		fieldProperties.setNativeTypeName(nativeTypeName.toUpperCase());

		return fieldProperties;
	}

	///////////////////////////////////////////////////////////////////////////////
	// INTERNAL:
	//
	//	DESCRIPTION:
	/**
	 * This method extracts information for subfields of a field. It accepts columnName of a field
	 * and produces an ArrayList of ColumnInfo objects for it subfields.
	 * 
	 * 	INPUT         TYPE                    DESCRIPTION
	 * 	==========    =========               =====================================
	 *  columnName      String                  Name of column
	 *  dataTypeString  String                  Data type onfo for the column in hive
	 *  
	 * 	RETURN:
	 * 
	 *  ArrayList<ColumnInfo> Arraylist for column information of subfields                      
	 */
	///////////////////////////////////////////////////////////////////////////////
	private static ArrayList<ColumnInfo> getSubfields(String columnName, String dataTypeString)
	{
		ArrayList<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();
		int columnInfoSeparatorIndex;
		while (!dataTypeString.isEmpty())
		{
			// Each pass takes "name:type[,rest]". The name is everything before the first ':', so
			// it cannot contain ':'. "city:string,zip:int" yields (city, string) and then (zip,
			// int).
			columnInfoSeparatorIndex = dataTypeString.indexOf(':');
			if (columnInfoSeparatorIndex == -1)
			{
				throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-165"));
			}
			String escapedColumnName = DbmsUtility.escapeColumnName(dataTypeString.substring(0, columnInfoSeparatorIndex),
				"[].\\", '\\');
			String newColumnName = columnName + escapedColumnName;
			String[] newDataTypeString = getSubfieldDataTypeString(dataTypeString.substring(columnInfoSeparatorIndex+1));
			columnInfos.add(new ColumnInfo(newColumnName, newDataTypeString[0]));
			dataTypeString = newDataTypeString[1];
		}
		return columnInfos;
	}

	///////////////////////////////////////////////////////////////////////////////
	// INTERNAL:
	//
	//	DESCRIPTION:
	/**
	 * This method extracts data type String for subfields of a field. It accepts dataTypeString of field
	 * and produces and arrray with the first element is the dataTypeString for the first subfield
	 * of the field and the second element is dataTypeString of other subfields
	 * 
	 * 	INPUT         TYPE                    DESCRIPTION
	 * 	==========    =========               =====================================
	 *  dataTypeString  String                    Data type info string for the column
	 *                            
	 */
	///////////////////////////////////////////////////////////////////////////////
	private static String[] getSubfieldDataTypeString(String dataTypeString)
	{
		// The input dataTypeString should be in one of following three formats:
		// 1- "Primitive_Data_Type",
		// 2- "Primitive_Data_Type(Decimal_Info)", and
		// 3- "Complex_Data_Type< ... >".
		// This string can be followed by a field separator character, ',', which in turn
		// can be followed by other characters.
		//
		// All characters after this separator are returned as the second element
		// of the output array.
		int complexTypeStartIndex = dataTypeString.indexOf('<');
		int dataTypeSizeStartIndex = dataTypeString.indexOf('(');
		int fieldSeparatorIndex = dataTypeString.indexOf(',');
		String[] newDataTypeString = new String[2];
		int index;
		int complexTypeStartCount;
		int length;
		char ch;
		int dataTypeSizeEndIndex;
		// Only a '<' that comes before the first ',' starts a complex type that owns the comma.
		// When there is no ',' at all the whole remainder is one type, complex or not. Examples:
		// "int,b:string" gives ["int", "b:string"], and "array<int>" gives ["array<int>", ""].
		if (complexTypeStartIndex == -1 || complexTypeStartIndex > fieldSeparatorIndex)
		{
			if (fieldSeparatorIndex == -1)
			{
				newDataTypeString[0] = dataTypeString;
				newDataTypeString[1] = "";
			}
			else if (dataTypeSizeStartIndex == -1 || dataTypeSizeStartIndex > fieldSeparatorIndex)
			{
				newDataTypeString[0] = dataTypeString.substring(0, fieldSeparatorIndex);
				newDataTypeString[1] = dataTypeString.substring(fieldSeparatorIndex+1);
			}
			else
			{
				dataTypeSizeEndIndex = dataTypeString.indexOf(')');
				if (dataTypeSizeEndIndex == -1)
				{
					throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-164"));
				}
				// A ')' before the first ',' means the parentheses hold no comma. For
				// "varchar(5),b:int" the split is still at that comma.
				if (dataTypeSizeEndIndex < fieldSeparatorIndex)
				{
					newDataTypeString[0] = dataTypeString.substring(0, fieldSeparatorIndex);
					newDataTypeString[1] = dataTypeString.substring(fieldSeparatorIndex+1);
				}
				else
				{
					// The first ',' sits inside the parentheses. For "decimal(10,2),b:int" the
					// type runs to ')' and the rest starts after the next ','. The result is
					// ["decimal(10,2)", "b:int"].
					newDataTypeString[0] = dataTypeString.substring(0, dataTypeSizeEndIndex+1);
					fieldSeparatorIndex = dataTypeString.indexOf(',', dataTypeSizeEndIndex);
					if (fieldSeparatorIndex != -1)
					{
						newDataTypeString[1] = dataTypeString.substring(fieldSeparatorIndex+1);
					}
					else
					{
						newDataTypeString[1] = "";
					}
				}
			}
		}
		else
		{
			complexTypeStartCount = 1;
			index = complexTypeStartIndex;
			length = dataTypeString.length();
			// Bracket depth starts at 1 for the opening '<', and the pre-increment moves to the
			// next character before reading it. When depth returns to 0, index sits on the
			// matching '>'. For "map<string,array<int>>,x:int" the scan stops on the last '>', so
			// the inner comma is kept.
			while (complexTypeStartCount != 0 && ++index < length)
			{
				ch = dataTypeString.charAt(index);
				if (ch == '<')
				{
					complexTypeStartCount++;
				}
				else if (ch == '>')
				{
					complexTypeStartCount--;
				}
			}
			if (complexTypeStartCount != 0)
			{
				throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-163"));
			}
			// Step past the closing '>'. If a ',' follows, skip it too, so the second element
			// starts at the next subfield name.
			++index;
			if (index >= length)
			{
				newDataTypeString[0] = dataTypeString;
				newDataTypeString[1] = "";
			}
			else
			{
				newDataTypeString[0] = dataTypeString.substring(0, index);
				if (dataTypeString.charAt(index) == ',')
				{
					++index;
				}
				newDataTypeString[1] = dataTypeString.substring(index);
			}
		}
		return newDataTypeString;
	}

	private static class ColumnInfo
	{
		final String columnName;
		final String dataTypeString;

		public ColumnInfo(String columnName, String dataTypeString)
		{
			this.columnName = columnName;
			// The type string is trimmed here. The column name is stored as built.
			this.dataTypeString = dataTypeString.trim();
		}
	}
	
	/**
	 * The states follow the section order of "describe formatted" output: columns, partition
	 * information, detailed table information, storage information, primary key.
	 */
	private enum HiveMetadataState
	{
		INITIAL,
		COLUMN_INFO,
		PARTITION_COLUMN_INFO_START,
		PARTITION_COLUMN_INFO,
		DETAILED_TABLE_INFO,
		STORAGE_INFO,
		PRIMARYKEY_INFO,
		FINAL;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// INTERNAL:
	//
	//	DESCRIPTION:
	/**
	 * This method extracts separate statements from the sql Query string. It accepts
	 * multiple sql statements separated by a delimiter which is semi-colon and splits
	 * the query string into individual statements and executes them.
	 * 
	 * 	INPUT         TYPE                    DESCRIPTION
	 * 	==========    =========               =====================================
	 *  sqlQuery      String                  Multiple SQL statements separated by 
	 *                                        semicolon.
	 *  sqlStatement  Statement               SQL statement on which the SQL query should
	 *                                        be executed
	 *  connectionParameters Properties       Connection parameters needed for JDBC 
	 *                                        connection
	 *                            
	 */
	///////////////////////////////////////////////////////////////////////////////
	public static void parseMultipleStatementsAndExecute(String sqlQuery, Statement sqlStatement, Properties connectionParameters)
	throws SQLException
	{
		String[] statements;
		String query;
		boolean isParameterDropHiveTable;
		if (sqlQuery != null)
		{
			// Splitting is on every ';', including any inside quoted literals.
			statements = sqlQuery.trim().split(";");
			for (int i = 0; i < statements.length; ++i)
			{
				query = statements[i].trim();
				// A statement that mentions a drop query parameter is never executed here. Its
				// drop statement is deferred to JVM shutdown instead.
				isParameterDropHiveTable = isDropTableParameter(query, connectionParameters);
				if (!isParameterDropHiveTable)
				{
					sqlStatement.execute(query);
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// INTERNAL:
	//
	//	DESCRIPTION:
	/**
	 * This method determine if dropHiveTableParameter is specified for the given parameter name.
	 *
	 * 	INPUT         TYPE                    DESCRIPTION
	 * 	==========    =========               =====================================
	 *  sqlQuery      String                  Multiple SQL statements separated by 
	 *                                        semicolon.
	 *  connectionParameters Properties       Connection parameters needed for JDBC
	 *                                        connection
	 */
	///////////////////////////////////////////////////////////////////////////////
	private static boolean isDropTableParameter(String sqlQuery, Properties connectionParameters)
	{
		boolean isFound = false;
		if(sqlQuery.contains(sourceDropQueryParameter) || sqlQuery.contains(targetDropQueryParameter))
		{
			isFound = true;
			// The drop statement is the text after the first '='. "set
			// _DMX_TARGET_HIVE_DROP_QUERY=drop table t" registers "drop table t". A drop statement
			// containing another '=' is cut there. With no '=' the statement is still withheld
			// from execution, and no hook is added.
			String[] values = sqlQuery.split("=");
			if (values.length > 1)
			{
				logger.debug("isDropTableParameter="+values[1]);
				addShutdownHookForDropTable(values[1], connectionParameters);
			}
		}
		return isFound;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// INTERNAL:
	//
	//	DESCRIPTION:
	/**
	 * This method determines whether a table with given name is empty.
	 *
	 * 	INPUT         TYPE                    DESCRIPTION
	 * 	==========    =========               =====================================
	 *  statement     Statement               SQL statement
	 *  tableName     String                  Name of the table
	 * 	RETURN:
	 * 	==========
	 *  boolean       If true, table is empty otherwise not empty.
	 */
	///////////////////////////////////////////////////////////////////////////////
	public static boolean isTableEmpty(Statement statement, String tableName)
	throws Exception
	{
		boolean isEmpty = true;
		// The table name is inserted as given, so callers pass an already delimited name. At most
		// one row is read.
		ResultSet resultSet = statement.executeQuery("select * from "+tableName+" limit 1 ");
		if (resultSet.next())
		{
			isEmpty = false;
		}
		resultSet.close();
		return isEmpty;
	}

	///////////////////////////////////////////////////////////////////////////////
	// INTERNAL:
	//
	//	DESCRIPTION:
	/**
	 * This method adds a shutdown hook for dropping a HIVE table.
	 * This is used to clean up physcial table using the drop table statement.
	 * 
	 * @param dropTableQuery
	 * @param connectionParameters
	 */
	///////////////////////////////////////////////////////////////////////////////
	public static void addShutdownHookForDropTable(String dropTableQuery, Properties connectionParameters)
	{
		// Each call registers another hook thread. All registered hooks run concurrently, in no
		// set order, when the JVM shuts down. Registering during shutdown throws
		// IllegalStateException.
		Runtime.getRuntime().addShutdownHook(new DropTableHookHandler(dropTableQuery, connectionParameters));
	}

	static class DropTableHookHandler extends Thread
	{
		private final String dropTableQuery;
		private final Properties connectionParameters;

		public DropTableHookHandler(String dropTableQuery, Properties connectionParameters)
		{
			this.dropTableQuery = dropTableQuery;
			this.connectionParameters = connectionParameters;
		}

		@Override
		public void run()
		{
			try
			{
				List<ConnectorMessage> messages = new ArrayList<>();
				StringBuilder dbmsNameStr = new StringBuilder();

				// A new connection is opened from the stored parameters when the hook runs. The
				// Properties object is kept by reference, so changes made to it after registration
				// apply.
				Connection sqlConnection =
						JdbcConnectionImpl.getNewSQLConnection(connectionParameters, dbmsNameStr, messages);

				// If no connection can be opened, nothing is dropped and the collected messages
				// are discarded.
				if (sqlConnection != null)
				{
					Statement statement = sqlConnection.createStatement();
					statement.execute(dropTableQuery);
					statement.close();
					sqlConnection.close();
				}
			}
			catch (Exception sqlException)
			{
				// Failures are only printed to standard error, so a failed drop does not interrupt
				// JVM shutdown.
				sqlException.printStackTrace();
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// INTERNAL:
	//
	//	DESCRIPTION:
	/**
	 * This method returns true if any of the FieldProperties objects has the lowest usage flag bit set.
	 * 
	 * @param fieldPropertyList
	 * @return  true if any of the FieldProperties objects has the lowest usage flag bit set.
	 */
	///////////////////////////////////////////////////////////////////////////////
	public static boolean hasPrimaryKeyColumns(List<FieldProperties> fieldPropertyList)
	{
		boolean isFound = false;
		for (int i = 0; i < fieldPropertyList.size() && !isFound; ++i)
		{
			// Bit 0 of the usage indicator marks a key column. Fields built by this class have it
			// clear.
			if ((fieldPropertyList.get(i).getUsageIndicator() & 1) != 0)
			{
				isFound = true;
			}
		}
		return isFound;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// INTERNAL:
	//
	//	DESCRIPTION:
	/**
	 * This method checks if a partitioned table is empty and puts key "isTableEmpty:" with the value "true" in the
	 * HashMap. The check is done only when "DMX_HIVE_TARGET_SKIP_STAGING_PARTITION" (Hive connections) or
	 * "DMX_IMPALA_TARGET_SKIP_STAGING_PARTITION" (Impala connections) is set to 1.
	 * 
	 * @param sqlConnection
	 * @param databaseName
	 * @param fullyQualifiedTableName
	 * @param hiveMetadata
	 */
	//////////////////////////////////////////////////////////////////////////////
	private static void checkForEmptyPartitionedTable(Connection sqlConnection, String databaseName, String fullyQualifiedTableName, HashMap<String,String> hiveMetadata)
	{
		int isSkipStagingForPartitionedTable = 0;

		if (JdbcUtility.isHiveConnection(databaseName))
		{
			isSkipStagingForPartitionedTable = JdbcUtility.getIntegralValueOfEnvironmentVariable("DMX_HIVE_TARGET_SKIP_STAGING_PARTITION", 0);
		}
		else if (JdbcUtility.isImpalaConnection(databaseName))
		{
			isSkipStagingForPartitionedTable = JdbcUtility.getIntegralValueOfEnvironmentVariable("DMX_IMPALA_TARGET_SKIP_STAGING_PARTITION", 0);
		}
		
		// The check runs only when the variable is exactly 1; it defaults to 0.
		if (isSkipStagingForPartitionedTable == 1)
		{
			try
			{
				Statement statement = sqlConnection.createStatement();
				if (isTableEmpty(statement, fullyQualifiedTableName))
				{
					// The key is set only when the table is empty. If the check fails, the key is
					// left absent and the table counts as non-empty.
					hiveMetadata.put("isTableEmpty:", "true");
				}
				statement.close();
			}
			catch (Exception e)
			{
				// If the emptiness check fails, treat the table as non-empty table.
			}
		}
	}

}
