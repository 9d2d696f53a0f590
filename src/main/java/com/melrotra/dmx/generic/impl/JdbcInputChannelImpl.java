package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataMessage;
import com.melrotra.dmx.connector.DataType;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.InputChannel;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.util.PropertiesHelper;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation class of InputChannel, which provides the ability for a
 * component to read data from the connection and expose it to the component as
 * input records.
 *
 */
public class JdbcInputChannelImpl extends JdbcIOChannelImpl implements InputChannel {

	private static final Logger logger = LogManager.getLogger(JdbcInputChannelImpl.class);

	private Boolean nextAvailable = null;

	/**
	 * Constructor.
	 *
	 * @param jdbcHiveMetaStore
	 *            - Hive metadata info
	 * @param jdbcConnection
	 *            - JDBC connection object
	 * @param connectionParameter
	 *            - connection parameter
	 * @param sqlQuery
	 *            - SQL query
	 * @param typeOfQuery
	 *            - Type of object - table or query
	 * @param objectAlias
	 *            - Alias name for table
	 * @param messages
	 *            - List of return messages
	 * @throws Exception
	 */
	public JdbcInputChannelImpl(JdbcHiveMetaStore jdbcHiveMetaStore, JdbcConnectionImpl jdbcConnection,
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
	@Override
	public int initializeIO(List<String> fieldNames, Map<String, String> parameters,
			List<ConnectorMessage> messages) {
		return this.initializeIO(fieldNames, PropertiesHelper.parametersToProperties(parameters), messages);
	}

	/**
	 * Initialize the connection IO with properties.
	 *
	 * Initialize the connection IO with the requested list of the field names
	 * and any Properties object of configuration parameters that may be
	 * required similar to that of the connect used.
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

		// A null or empty field list is rejected with SSJDBC-109 before any statement is opened.
		// Names are appended to the inherited list, so a second call adds to the earlier names
		// rather than replacing them.
		if (fieldNames != null && !fieldNames.isEmpty()) {
			logger.debug("fieldNames =" + fieldNames);
			this.fieldNames.addAll(fieldNames);
			return initializeJDBCDriverIO(messages);
		} else {
			JdbcUtility.addPropertyErrorMessage("SSJDBC-109", messages);
			return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
	}

	/**
	 * Initialize JDBC driver.
	 *
	 * @param messages
	 *            - List of return messages
	 * @return success/failure
	 */
	protected int initializeJDBCDriverIO(List<ConnectorMessage> messages) {
		int returnCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

		// Any exception from the three steps below gives one error message and FAILURE. The
		// success message is added only after all three have finished.
		try {
			// Get Resultset object
			getResultSet(sqlQuery, getStatement(messages), messages);

			// Get field datatypes array
			fieldDataTypeArray = getfieldDataTypeArray(this.fieldNames, messages);

			// Find Field Index
			fieldIndexArray = getfieldIndexArray(this.fieldNames, messages);

			JdbcUtility.addSuccessMessage(messages);

		} catch (Exception sqlException) {
			JdbcUtility.printStackTraceIfNeeded(sqlException);
			JdbcUtility.addErrorMessage(sqlException.getLocalizedMessage(), messages);
			returnCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}

		return returnCode;
	}

	/**
	 * Returns an Iterator of this
	 * 
	 * @return Iterator<Record>
	 */
	@Override
	public Iterator<Record> readRecords() {
		// The channel is its own iterator, so every call returns the same object over one shared
		// cursor. Rows already consumed are not read again.
		return this;
	}

	/**
	 * Method will not be invoked.
	 */
	@Override
	public int receiveMessages(List<DataMessage> dataMessages, int timeOut, List<ConnectorMessage> errorMessages) {
		// Always returns 0 and leaves both lists untouched.
		return 0;
	}

	/*
	 * Check if more rows are available
	 */
	@Override
	public boolean hasNext() {
		// This method moves the cursor once per row and keeps the answer until next() reads
		// that row. A SQLException is rethrown unchecked while the result set is still open;
		// on a closed result set it ends iteration by returning false.
		if (nextAvailable != null)
			return nextAvailable;
		boolean flag=false;
		try {
			flag= resultSet.next();
		} catch (SQLException e) {
				boolean isClose=false;
				try {
					isClose = resultSet.isClosed();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				if(!isClose)
					throw new IllegalStateException(e);
		}
		nextAvailable = flag;
		return flag;
	}

	/**
	 * Get next row from resultset into the list
	 * 
	 */
	@Override
	public Record next() {
		nextAvailable = null;
		ArrayList<Field> fields = new ArrayList<Field>();
		int indexValue = 0;
		int fieldIndex = 0;

		int fieldDataTypeindex = 0;
		
		// Process each field in resultset
		if (fieldNames != null) {
			// Values are matched by position: the i-th name uses the i-th entry of fieldIndexArray
			// and of fieldDataTypeArray, so both arrays must follow fieldNames order. A column
			// that throws is printed and stored as a null field, so the record keeps one field
			// per name.
			for (String fieldName : fieldNames) {
				// get column index and field datatype
				try {
					fieldIndex = fieldIndexArray[indexValue++];
					DataType fldDataType = fieldDataTypeArray[fieldDataTypeindex++];

					// Convert the read value in result set to byte value which
					// can be passed as field
					convertResultsetValue2bytes(resultSet, fieldName, fieldIndex, fldDataType, fields);

				} catch (Exception e) {
					e.printStackTrace();
					fields.add(new JdbcFieldImpl(ZERO_BYTE, true));
				}

			}
		}
		return new JdbcRecordImpl(fields);
	}

	/**
	 * Convert retrieved data from resultset to byte array
	 *
	 * @param resultSet
	 *            - Resultset to read from
	 * @param fieldName
	 *            - Field name in the resultset
	 * @param columnIndex
	 *            - Index of field in resultset
	 * @param fldDataType
	 *            - Field datatype
	 * @param fields
	 *            - List of fields in a record
	 * @throws SQLException
	 */
	private void convertResultsetValue2bytes(ResultSet resultSet, String fieldName, int columnIndex,
			DataType fldDataType, ArrayList<Field> fields) throws SQLException {
		byte[] byteValue = null;
		boolean isNull = false;
		// Java evaluates arguments left to right, so each wasNull() call sees the getter just made
		// on this column. No other column is read before isNull repeats the check. Types without a
		// branch of their own are read as strings and encoded as UTF-8.
		switch (fldDataType) {
		case DATA_TYPE_INT:
		case DATA_TYPE_UINT:
			byteValue = int2ByteArray(resultSet.getInt(columnIndex), resultSet.wasNull());
			isNull = resultSet.wasNull();
			break;
		case DATA_TYPE_INT64:
		case DATA_TYPE_UINT64:
			byteValue = long2ByteArray(resultSet.getLong(columnIndex), resultSet.wasNull());
			isNull = resultSet.wasNull();
			break;
		case DATA_TYPE_FLOAT:
			byteValue = float2ByteArray(resultSet.getFloat(columnIndex), resultSet.wasNull());
			isNull = resultSet.wasNull();
			break;
		case DATA_TYPE_DOUBLE:
			byteValue = double2ByteArray(resultSet.getDouble(columnIndex), resultSet.wasNull());
			isNull = resultSet.wasNull();
			break;
		case DATA_TYPE_BINARY:
		case DATA_TYPE_BLOB:
			byteValue = bytes2ByteArray(resultSet.getBytes(columnIndex), resultSet.wasNull());
			isNull = resultSet.wasNull();
			break;
		default:
			try {
				byteValue = stringToBytesUTF(resultSet.getString(columnIndex));
				isNull = resultSet.wasNull();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// If encoding fails, the field is stored as null with ZERO_BYTE as its value.
				isNull = true;
				byteValue = ZERO_BYTE;
			}
		}

		fields.add(new JdbcFieldImpl(byteValue, isNull));
	}

	@Override
	/**
	 * Method will not be invoked.
	 */
	public void remove() {
		// No-op: rows cannot be removed through this iterator.
		logger.debug("remove operation not applicable");
	}
}
