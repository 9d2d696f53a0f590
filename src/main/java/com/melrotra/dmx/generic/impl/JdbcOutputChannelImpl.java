package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataType;
import com.melrotra.dmx.connector.Encoding;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.MemorySegment;
import com.melrotra.dmx.connector.OutputChannel;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.util.PropertiesHelper;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.dmx.generic.factory.DbmsUtility;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation class of OutputChannel, which provides the ability to write
 * data to the connection from the input list of records.
 *
 */
public class JdbcOutputChannelImpl extends JdbcIOChannelImpl implements OutputChannel {
	
	private static final Logger logger = LogManager.getLogger(JdbcOutputChannelImpl.class);
	
	private PreparedStatement preparedStatement = null;

	protected final String createTableParameter = "_DMX_TARGET_HIVE_CREATE_QUERY";
	protected final String dropTableParameter = "_DMX_TARGET_HIVE_DROP_QUERY";
	protected final String insertQueryParameter = "_DMX_TARGET_HIVE_INSERT_QUERY";
	protected final String stagingTableNameParameter = "_DMX_TARGET_HIVE_STAGING_TABLE_NAME";
	protected final String upsertQueryParameter = "_DMX_TARGET_HIVE_UPSERT_QUERY";
	protected final String databaseProductNameParameter = "_DMX_TARGET_HIVE_DATABASE_PRODUCT_NAME";
	protected final String applyCDCDataQueryParameter = "_DMX_TARGET_HIVE_APPLYCDC_QUERY";
	protected final String metadataFileLocationParameter = "_DMX_TARGET_HIVE_METADATA_FILE_LOCATION";

	/**
	 * Constructor
	 *
	 * @param jdbcHiveMetaStore
	 *            - Hive Metadata information
	 * @param jdbcConnection
	 *            - JDBC connection object
	 * @param connectionParameter
	 *            - Connection Parameter
	 * @param sqlQuery
	 *            - SQL Query
	 * @param typeOfQuery
	 *            - Type of object - table or query
	 * @param objectAlias
	 *            - Alias name for table
	 * @param messages
	 *            - List of return messages
	 * @throws Exception
	 */
	public JdbcOutputChannelImpl(JdbcHiveMetaStore jdbcHiveMetaStore, JdbcConnectionImpl jdbcConnection,
			Properties connectionParameter, String sqlQuery, Connection.ObjectIdentifierType typeOfQuery,
			String objectAlias, List<ConnectorMessage> messages) throws Exception {
		super(jdbcHiveMetaStore, jdbcConnection, connectionParameter, sqlQuery, typeOfQuery, objectAlias, messages);

	}

	/**
	 * Initialize the connection IO with map.
	 *
	 * Initialize the connection IO with the requested list of the field names
	 * and any Map of configuration parameters that may be required similar to
	 * that of the connect used.
	 *
	 * @param fieldNames
	 *            - Alias name for table
	 * @param parameters
	 *            - parameters map
	 * @param messages
	 *            - List of return messages
	 * @return success/failure
	 */
	public int initializeIO(List<String> fieldNames, Map<String, String> parameters,
			List<ConnectorMessage> messages) {
		return this.initializeIO(fieldNames, PropertiesHelper.parametersToProperties(parameters), messages);
	}

	/**
	 * Initialize the connection IO with properties.
	 *
	 * Initialize the connection IO with the requested list of the field names
	 * and any Properties object of configuration parameters that may be
	 * required similar to that of the connection used.
	 *
	 * @param fieldNames
	 *            - Alias name for table
	 * @param parameters
	 *            - parameters properties
	 * @param messages
	 *            - List of return messages
	 * @return success/failure
	 */
	@Override
	public int initializeIO(List<String> fieldNames, Properties parameters, List<ConnectorMessage> messages) {

		// A null or empty field list is rejected with SSJDBC-109.
		if (fieldNames != null && fieldNames.size() != 0) {
			this.fieldNames.addAll(fieldNames);

			String insertKeyword = JdbcUtility.getPropertyValue("insertstatement", connectionParameters, messages);

			// If no insert text is produced, no statement is prepared, and writeRecord then fails
			// with SSJDBC-100.
			String insertQueryString = DbmsUtility.prepareInsertQuery(fieldNames, sqlQuery, insertKeyword, messages);
		
			try {

				// Get field datatypes array

				fieldDataTypeArray = getfieldDataTypeArray(this.fieldNames, messages);

				// Find Field Index
				fieldIndexArray = getfieldIndexArray(this.fieldNames, messages);

				if (insertQueryString != null) {
					java.sql.Connection sqlConnection = jdbcConnection.getSQLConnection(messages);
					this.preparedStatement = sqlConnection.prepareStatement(insertQueryString);
				}

			} catch (Exception e) {
				JdbcUtility.printStackTraceIfNeeded(e);
				JdbcUtility.addPropertyErrorMessage("SSJDBC-119", e.getLocalizedMessage(), messages);
				return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
			}

			JdbcUtility.addSuccessMessage(messages);

		} else {
			JdbcUtility.addPropertyErrorMessage("SSJDBC-109", messages);
			return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}

		return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
	}

	/**
	 * Write record to database
	 *
	 * @param record
	 *            - Record
	 * @param messages
	 *            - List of return messages
	 * @return status
	 */
	@Override
	public int writeRecord(Record record, List<ConnectorMessage> messages) {

		// Guards against writing before a successful initializeIO.
		if (fieldNames == null || preparedStatement == null) {
			// Connection IO was not initialized properly
			JdbcUtility.addPropertyErrorMessage("SSJDBC-100", messages);
			return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}

		int insertCount = 0;
		int noOfFields = fieldNames.size();
		int recordStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		
		Iterator<Field> fieldsiterator = record.getFields(messages);
		if (fieldsiterator == null)
		{
			JdbcUtility.addPropertyErrorMessage("SSJDBC-100", messages);
			return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}

		try {
			int index = 0;
			int fieldTypeindex = 0;
			while (fieldsiterator.hasNext()) {
				Field fieldimpl = fieldsiterator.next();
				if ( fieldimpl == null )
				{
					fieldTypeindex++;
					index++;
					preparedStatement.setString(index,null);
					continue;
				}
				MemorySegment memSeg = fieldimpl.getField();

				DataType datatype = fieldDataTypeArray[fieldTypeindex++];
				// JDBC parameters are 1-based, so index is incremented before binding. After the
				// loop it holds the count of bound parameters.
				index++;
				
				// A missing or zero-length segment binds SQL NULL whatever the column type.
				if (null == memSeg || memSeg.getLength() == 0) {
					preparedStatement.setString(index,null);
					continue;
				}

				switch (datatype) {
				case DATA_TYPE_INT:
				case DATA_TYPE_UINT:
					preparedStatement.setInt(index, byte2Int(memSeg));
					break;
				case DATA_TYPE_INT64:
				case DATA_TYPE_UINT64:
					preparedStatement.setLong(index, byte2Long(memSeg));
					break;
				case DATA_TYPE_FLOAT:
					preparedStatement.setFloat(index, byte2Float(memSeg));
					break;
				case DATA_TYPE_DOUBLE:
					preparedStatement.setDouble(index, byte2Double(memSeg));
					break;
				case DATA_TYPE_DECIMAL:
					byte[] buffer = getFieldByteArray(memSeg);
					// Decimal values arrive as UTF-8 text. For example, the bytes of "12.50"
					// become BigDecimal 12.50. Text that is not a number throws
					// NumberFormatException, which is not caught here.
					BigDecimal value = new BigDecimal(toBytes(buffer));
					preparedStatement.setBigDecimal(index, value);
					break;
				case DATA_TYPE_TEXT:
				case DATA_TYPE_DATETIME:
				case DATA_TYPE_BINARY:
				case DATA_TYPE_BLOB:
				default:
					preparedStatement.setString(index, byte2String(memSeg));
					break;
				}
			}
			// Fewer values than field names gives SSJDBC-125, and nothing is executed.
			if ( index < noOfFields)
			{
				JdbcUtility.addPropertyErrorMessage("SSJDBC-125", messages);
				return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
			}

			// Each record is a separate executeUpdate.
			insertCount = preparedStatement.executeUpdate();

		} catch (SQLException e) {
			JdbcUtility.printStackTraceIfNeeded(e);
			JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
			recordStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
		return recordStatus;
	}

	/**
	 * Convert byte array to integer
	 *
	 * @param memSeg
	 *            - Byte array object
	 * @return Integer number
	 */
	private static int byte2Int(MemorySegment memSeg) {
		/* from lft to rgt append */
		int number = 0;
		// Bytes are read big-endian: 0x00 0x00 0x01 0x02 gives 258. Shorter input is
		// zero-extended, so a single 0xFF gives 255, not -1. With more than 4 bytes only the last
		// 4 remain.
		if (memSeg != null) {

			byte[] data = memSeg.getBuffer();
			int offset = memSeg.getOffset();
			int length = memSeg.getLength();

			for (int i = offset; i < (offset + length); i++) {
				number <<= Byte.SIZE;
				number |= (int) data[i] & 0xFF;
			}
		}
		return number;
	}

	/**
	 * Convert byte array to Float
	 *
	 * @param memSeg
	 *            - Byte array object
	 * @return Float number
	 */
	private static float byte2Float(MemorySegment memSeg) {
		// Reinterprets the bits rather than converting: 0x3F800000 gives 1.0f.
		return Float.intBitsToFloat(byte2Int(memSeg));
	}

	/**
	 * Convert byte array to Long
	 *
	 * @param memSeg
	 *            - Byte array object
	 * @return Long number
	 */
	private static long byte2Long(MemorySegment memSeg) {
		// The shift is 8 bits, one byte per step. Bytes are read big-endian, and with more than 8
		// bytes only the last 8 remain.
		long value = 0;
		if (memSeg != null) {
			byte[] data = memSeg.getBuffer();
			int offset = memSeg.getOffset();
			int length = memSeg.getLength();

			for (int i = offset; i < (offset + length); i++) {
				value = value << Byte.SIZE;
				value |= (long) data[i] & 0xFF;
			}
		}
		return value;
	}

	/**
	 * Convert byte array to Double
	 *
	 * @param memSeg
	 *            - Byte array object
	 * @return Double number
	 */
	private static double byte2Double(MemorySegment memSeg) {
		// Reinterprets the bits: 0x3FF0000000000000 gives 1.0.
		return Double.longBitsToDouble(byte2Long(memSeg));
	}

	/**
	 * Convert byte array to String
	 *
	 * @param memSeg
	 *            - Byte array object
	 * @return String
	 */
	private static String byte2String(MemorySegment memSeg) {
		String value = null;
		if (memSeg != null) {
			byte[] data = memSeg.getBuffer();
			int offset = memSeg.getOffset();
			int length = memSeg.getLength();
			// Only the segment's range is copied, since the buffer may hold more than this field.
			byte[] field = new byte[length];

			System.arraycopy(data, offset, field, 0, length);

			try {
				value = new String(field, "utf-8");
			} catch (UnsupportedEncodingException e) {
				JdbcUtility.printStackTraceIfNeeded(e);
			}
		}
		return value;
	}

	/**
	 * Null is ignored, and a close failure is only traced.
	 */
	public void closeResource(PreparedStatement preparedstatement) {
		if (preparedstatement != null) {
			try {
				preparedstatement.close();
			} catch (SQLException e) {
				JdbcUtility.printStackTraceIfNeeded(e);
			}
		}
	}

	/**
	 * Convert data from byte array to string
	 *
	 * @param input
	 *            - byte array
	 * @return - String
	 */
	public static String toBytes(byte[] input) {
		// Decodes the bytes as UTF-8. Null input gives null.
		String output = null;
		if (input != null) {
			try {
				output = new String(input, "utf-8");
			} catch (UnsupportedEncodingException e) {
				JdbcUtility.printStackTraceIfNeeded(e);
			}
		}
		return output;
	}

	/**
	 * Never returns null: a null segment gives an empty array.
	 */
	public static byte[] getFieldByteArray(MemorySegment memSeg) {
		if ( memSeg != null )
		{
			byte[] data = memSeg.getBuffer();
			int offset = memSeg.getOffset();
			int length = memSeg.getLength();
			byte[] field = new byte[length];
			System.arraycopy(data, offset, field, 0, length);
			return field;
		}
		return new byte[0];
	}
	
	/**
	 * Both CDC columns are added only if both names are set. The operation column (text, length 1)
	 * is appended before the sequence column (text, length 500).
	 */
	protected void addDMXCDCColumns(Properties parameters) {
		String cdcOperationColumnName = parameters.getProperty("_DMX_TARGET_CDC_OPERATION_COLUMN_NAME");
		String cdcSequenceColumnName = parameters.getProperty("_DMX_TARGET_CDC_SEQUENCE_COLUMN_NAME");
		if (cdcOperationColumnName != null && cdcSequenceColumnName != null) {
			// A copy: the Hive-family channels take the list from the process-wide metastore cache
			currentFieldPropertyList = new ArrayList<FieldProperties>(currentFieldPropertyList);
			FieldProperties fieldProperties = new FieldProperties(cdcOperationColumnName, DataType.DATA_TYPE_TEXT, 1,
					false, Encoding.ENCODING_UTF8, null, null, null, false);
			fieldProperties.setNativeTypeName("string");
			currentFieldPropertyList.add(fieldProperties);
			fieldProperties = new FieldProperties(cdcSequenceColumnName, DataType.DATA_TYPE_TEXT, 500, false,
					Encoding.ENCODING_UTF8, null, null, null, true);
			fieldProperties.setNativeTypeName("string");
			currentFieldPropertyList.add(fieldProperties);
		}
	}
}
