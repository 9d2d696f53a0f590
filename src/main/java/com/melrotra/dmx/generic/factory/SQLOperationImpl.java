/*
 * Turns JDBC result-set metadata into connector field descriptions and finds the types and
 * positions of requested fields. The constructor stores the DBMS name from the user URL and the
 * actual name from driver metadata. getFieldPropertyList reads both on each call to pick
 * per-dialect rules (Hive, Snowflake, Azure SQL DW, native JDBC) for sizes, length flags and
 * native type names. getfieldDataTypeArray and getfieldIndexArray walk the result columns in
 * driver order and match requested names case-insensitively. SQLExceptions are not rethrown: each
 * becomes a message in the caller's list, and whatever was built so far is returned.
 */
package com.melrotra.dmx.generic.factory;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataType;
import com.melrotra.dmx.connector.Encoding;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.generic.common.JdbcUtility;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation class for SQL related output format
 *
 */
public class SQLOperationImpl implements DbmsOperations {

    private Logger logger = LogManager.getLogger(SQLOperationImpl.class);

    // DBMS name as provided in user defined url and actual DBMS name from JDBC Metadata
    private String databaseNameInUrl = null;
    private String databaseNameActual = null;

    /**
     * Both names are only stored here; databaseNameActual is read only by the Azure SQL DW and
     * case-sensitivity checks, and the other dialect checks use the URL name alone.
     */
    public SQLOperationImpl(String databaseNameInUrl, String databaseNameActual) {
        this.databaseNameInUrl= databaseNameInUrl;
        this.databaseNameActual = databaseNameActual;
    }

    /*
     * Helper method to get the List of field properties
     */
    @Override
    public List<FieldProperties> getFieldPropertyList(ResultSetMetaData rsmd, boolean treatComplexColumnAsText, List<String> fldNameList, List<ConnectorMessage> messages) {
        // Read the fields from the table in order to get the fieldProperties
        int columnCount = 0;
        FieldProperties fp = null;

        List<FieldProperties> fieldPropertyList = new ArrayList<>();

        // The dialect flags are computed once per call and reused for every column.
        boolean isHive = JdbcUtility.isUsingHiveMetaStoreConnection(databaseNameInUrl);
        boolean isSnowflake = JdbcUtility.isSnowflakeConnection(databaseNameInUrl);
        boolean isAzureSQLDW = JdbcUtility.isAzureSQLDWConnection(databaseNameInUrl, databaseNameActual);
        boolean isNativeJDBC = JdbcUtility.isNativeConnection(databaseNameInUrl);
        
        try {
            // When a field name list is given, only its size is used: the first N driver columns
            // are described in driver order, and they are not matched by name.
            if (fldNameList == null) {
                columnCount = rsmd.getColumnCount();
            }else{
                columnCount = fldNameList.size();
            }

            for (int i = 1; i <= columnCount; i++) {
                String columnNameFromDriver = rsmd.getColumnName(i);
                
                String columnName = columnNameFromDriver;
                // For databases not reported as case sensitive, the column name is upper-cased
                // before it is split and escaped, while the original driver name is kept for
                // logging and error messages.
                if (!JdbcUtility.isCaseSensitiveDatabase(databaseNameInUrl, databaseNameActual)) {
                    columnName = columnNameFromDriver.toUpperCase();
                }
                columnName = DbmsUtility.separteColumnName(columnName);
                
                // Type required for code logic
                int columnDataType = rsmd.getColumnType(i);
                
                // Native type name of the column
                String nativeTypeName = rsmd.getColumnTypeName(i);
        
                logger.debug("Column name = [" + columnNameFromDriver + "] Column native type name = [" + nativeTypeName + "] Column SQL type value = [" + columnDataType + "] ");

                // Hive complex types are rewritten to STRING/VARCHAR before the DataType lookup,
                // so with treatComplexColumnAsText they are described as ordinary text fields.
                if (isHive && treatComplexColumnAsText) {
                    String columnTypeName = nativeTypeName.toLowerCase();
                    if (isHiveComplexType(columnTypeName)) {
                        // complex data types are mapped to a string field
                        nativeTypeName = "STRING";
                        columnDataType = java.sql.Types.VARCHAR;
                    }
                }
                
                // Get the subtype for the current column type
                DataType dataType = DbmsUtility.getDatatypeforSQLType(columnDataType);
                
                // Use the above computed data and set the FieldProperties
                
                int fldMaxSize = 0;
                fp = null;
                
                if (isHive) {
                    // complex data types not treated as text are not supported;
                    // otherwise special characters in the column name are escaped
                    String columnTypeName = nativeTypeName.toLowerCase();
                    // This check sees the possibly rewritten type name, so a remapped column
                    // passes as "string". A complex column that was not remapped makes the whole
                    // method return null, dropping the columns already collected, and no message
                    // is added.
                    if (isHiveComplexType(columnTypeName)) {
                        return null;
                    }
                    // Hive column names have the characters '[', ']', '.' and '\' escaped with a
                    // backslash.
                    columnName = DbmsUtility.escapeColumnName(columnName, "[].\\", '\\');
                }
                
                // set the max display size
                if (DataType.DATA_TYPE_TEXT.equals(dataType) && (columnDataType == Types.CHAR || columnDataType == Types.VARCHAR)) {
                	fldMaxSize = rsmd.getPrecision(i);
                } else if (!DataType.DATA_TYPE_BINARY.equals(dataType)) {
                    fldMaxSize = rsmd.getColumnDisplaySize(i);
                } else {
                	fldMaxSize = rsmd.getPrecision(i);
                }
                
                // If the size is less than 0 OR the size is more than Integer.MAX_VALUE
                // Then set it to 0 (Some default)
                if (fldMaxSize < 0) {
                     // A negative size from the driver is stored as 0.
                     fldMaxSize= 0;
                }
                else if (fldMaxSize > Integer.MAX_VALUE) {
                    fldMaxSize = 0;
                }
                
                // Get the scale size
                int scaleSize = rsmd.getScale(i);
                
                // Get the isNullable value
                boolean isNullable = DbmsUtility.mapBooleanValue(rsmd.isNullable(i));
                
                // An SQL type with no DataType mapping adds error SSJDBC-160 with the driver
                // column name and native type. The column is skipped, and the loop goes on with
                // the next one.
                if (dataType == null) {
                    JdbcUtility.addPropertyErrorMessage("SSJDBC-160", columnNameFromDriver, nativeTypeName, messages);
                    fp = null;
                }
                // If it is a date/time type
                else if (DataType.DATA_TYPE_DATETIME.equals(dataType)) {
                    // The default format comes from a map keyed by SQL type, and the size is then
                    // replaced by the column precision.
                    String dateTimeFormatString = DbmsUtility.getSqlTypesDateFormatMap().get(columnDataType);
                    
                    fldMaxSize = rsmd.getPrecision(i);
                    // Timestamp with fractional seconds
                    if (fldMaxSize > 20) {
                        dateTimeFormatString = "year-mm0-dd0 hh0:mi0:sf0";
                        // append the number of fractional second digits (at most 9)
                        dateTimeFormatString += '[';
                        int precisionSize = 0;
                        if (scaleSize > 0) {
                            precisionSize = scaleSize;
                        }else{
                            precisionSize = fldMaxSize - 20;
                        }
                        if (precisionSize > 9) {
                            precisionSize = 9;
                        }
                        dateTimeFormatString += String.valueOf(precisionSize);
                        dateTimeFormatString += ']';
                    }
                    fp = new FieldProperties(columnName, dataType, fldMaxSize, isNullable, Encoding.ENCODING_UTF8, dateTimeFormatString, null, null, true);
                } else if (DataType.DATA_TYPE_DECIMAL.equals(dataType)) {
                    // Decimal size is always precision. For Hive and Snowflake, precision 10 and
                    // scale 2 turn "DECIMAL" into "DECIMAL(10,2)", and scale 0 gives
                    // "DECIMAL(10)". Precision 0 leaves the name unchanged.
                    fldMaxSize = rsmd.getPrecision(i);
                    if (isHive || isSnowflake) {
                        if (fldMaxSize > 0) {
                            nativeTypeName += "(" + Integer.toString(fldMaxSize);
                            if (scaleSize > 0) {
                                nativeTypeName += "," + Integer.toString(scaleSize) + ")";
                            }else{
                                nativeTypeName += ")";
                            }
                        }
                    }else if(isAzureSQLDW) {
                        // On Azure SQL DW, money and smallmoney keep their bare names, while other
                        // decimals get the same (precision,scale) suffix.
                        if (!nativeTypeName.equalsIgnoreCase("money") && !nativeTypeName.equalsIgnoreCase("smallmoney")) {
                            if (fldMaxSize > 0) {
                                nativeTypeName += "(" + Integer.toString(fldMaxSize);
                                if (scaleSize > 0) {
                                    nativeTypeName += "," + Integer.toString(scaleSize) + ")";
                                }else{
                                    nativeTypeName += ")";
                                }
                            }
                        }
                    }
                    // Decimal fields use the constructor that carries the scale, with zero flags.
                    fp = new FieldProperties(columnName, dataType, fldMaxSize, isNullable, Encoding.ENCODING_UTF8, null, null, null, 0, scaleSize, false);
                } else if (DataType.DATA_TYPE_BINARY.equals(dataType)) {
                    int flags = 0;
                    boolean variableLength = true;
    
                    // A binary column is marked fixed length with flag 0x100 only when the
                    // connection is not Hive, the size is positive and the connection is native
                    // JDBC.
                    if (!isHive && (fldMaxSize > 0 && isNativeJDBC)) {
                        variableLength = false;
                        flags |= 0x100;
                    }
    
                    if (isAzureSQLDW) {
                        // An Azure SQL DW "binary" column is always fixed length but gets no flag,
                        // and its precision is appended when positive.
                        if (nativeTypeName.equalsIgnoreCase("binary")) {
                            variableLength = false;
                            int precision = rsmd.getPrecision(i);
                            if (precision > 0) {
                                nativeTypeName += "(" + Integer.toString(precision) + ")";
                            }
                            
                        } else if(nativeTypeName.equalsIgnoreCase("varbinary")) {
                            int precision = rsmd.getPrecision(i);
                            // For "varbinary", a precision of Integer.MAX_VALUE is written as
                            // "(max)", and any other positive precision is written as a number.
                            if (precision == Integer.MAX_VALUE) {
                                nativeTypeName += "(max)";
                            }else if (precision > 0) {
                                nativeTypeName += "(" + Integer.toString(precision) + ")";
                            }
                        }
                    }
                    
                    fp = new FieldProperties(columnName, dataType, fldMaxSize, isNullable, Encoding.ENCODING_UTF8, null, null, null, flags, variableLength);
                } else if (DataType.DATA_TYPE_TEXT.equals(dataType)) {
                    int flags = 0;
                    boolean variableLength = true;
    
                    // CHAR and NCHAR are fixed length without the flag. Other text types follow
                    // the same native-JDBC rule as binary.
                    if (columnDataType == Types.CHAR || columnDataType == Types.NCHAR) {
                        variableLength = false;
                    } else if (!isHive && (fldMaxSize > 0 && isNativeJDBC)) {
                        variableLength = false;
                        flags |= 0x100;
                    }
                    
                    // Hive and Snowflake char/varchar get a "(precision)" suffix when precision is
                    // positive, for example "varchar(50)".
                    if ((isHive || isSnowflake)
                            && (nativeTypeName.equalsIgnoreCase("char") || nativeTypeName.equalsIgnoreCase("varchar"))) {
                        int precision = rsmd.getPrecision(i);
                        if (precision > 0) {
                            nativeTypeName += "(" + Integer.toString(precision) + ")";
                        }
                    }else if(isAzureSQLDW) {
                        
                        if (nativeTypeName.equalsIgnoreCase("char") || nativeTypeName.equalsIgnoreCase("nchar")) {
                            int precision = rsmd.getPrecision(i);
                            if (precision > 0) {
                                nativeTypeName += "(" + Integer.toString(precision) + ")";
                            }
                        } else if(nativeTypeName.equalsIgnoreCase("varchar")) {
                            int precision = rsmd.getPrecision(i);
                            if (precision == Integer.MAX_VALUE) {
                                nativeTypeName += "(max)";
                            }else if (precision > 0) {
                                nativeTypeName += "(" + Integer.toString(precision) + ")";
                            }
                        } else if(nativeTypeName.equalsIgnoreCase("nvarchar")) {
                            int precision = rsmd.getPrecision(i);
                            
                            // For nvarchar, the driver value 1073741823, not Integer.MAX_VALUE as
                            // for varchar, is the one written as "(max)".
                            if(precision == 1073741823) {
                                nativeTypeName += "(max)";
                            }else if (precision > 0) {
                                nativeTypeName += "(" + Integer.toString(precision) + ")";
                            }
                        }
                    }
                    fp = new FieldProperties(columnName, dataType, fldMaxSize, isNullable, Encoding.ENCODING_UTF8, null, null, null, flags, variableLength);
                } else {
                    // Types outside datetime, decimal, binary and text get a plain description
                    // with no format, flags or length settings.
                    fp = new FieldProperties(columnName, dataType, fldMaxSize, isNullable, Encoding.ENCODING_UTF8, null, null, null, false);
                }
                
                // The native type name is set after construction, so the suffixes appended above
                // reach the field. Null entries from unmapped types are left out of the list.
                if (fp != null) {
                    fp.setNativeTypeName(nativeTypeName);
                    logger.debug("nativeTypeName=" + nativeTypeName);
                    fieldPropertyList.add(fp);
                }
            }
        } catch (SQLException e) {
            // An SQLException ends the loop, and the list holding the columns finished before it
            // is returned with the message appended.
            JdbcUtility.printStackTraceIfNeeded(e);
            JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
        }

        return fieldPropertyList;
    }
    
    /**
     * Returns one slot per requested name, filled in driver column order rather than request
     * order. For columns (ID, NAME) and the request [name, id], the result is [type of ID, type of
     * NAME]. Slots left unmatched stay null. fldNameList must be non-null, because only
     * SQLException is caught.
     */
    @Override
    public DataType[] getfieldDataTypeArray(ResultSetMetaData rsmd, List<String> fldNameList, List<ConnectorMessage> messages) {
        // Read the columns in order to get the data types of the requested fields
        DataType[] dataTypeArray = null;
        int columnCount = 0;

        try {
            columnCount = rsmd.getColumnCount();
            dataTypeArray = new DataType[fldNameList.size()];
            int i = 0;
            for (int colIdx = 1; colIdx <= columnCount; colIdx++) {
                String columnName = rsmd.getColumnName(colIdx);
                columnName = DbmsUtility.separteColumnName(columnName);
                int columnSqlTypeValue = rsmd.getColumnType(colIdx);
                // Get the subtype for the current column type
                DataType dataType = DbmsUtility.getDatatypeforSQLType(columnSqlTypeValue);
                for (String colName : fldNameList) {
                    // The bound check stops writes past the array when more column and name pairs
                    // match than there are slots, for example when several result columns match
                    // the same name.
                    if (colName.equalsIgnoreCase(columnName) && i < dataTypeArray.length) {
                        dataTypeArray[i++] = dataType;
                    }
                }
            }
        } catch (SQLException e) {
            JdbcUtility.printStackTraceIfNeeded(e);
            JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
        }
        
        return dataTypeArray;
    }
    
    /**
     * Works like getfieldDataTypeArray but stores 1-based JDBC column indexes. Slots left
     * unmatched stay 0, and the array is null if reading the column count fails.
     */
    @Override
    public int[] getfieldIndexArray(ResultSetMetaData rsmd, List<String> fldNameList, List<ConnectorMessage> messages) {
        // Read the columns in order to get the indexes of the requested fields
        int[] indexArray = null;
        int columnCount = 0;

        try {
            columnCount = rsmd.getColumnCount();
            indexArray = new int[fldNameList.size()];
            int i = 0;
            for (int colIdx = 1; colIdx <= columnCount; colIdx++) {

                String columnName = rsmd.getColumnName(colIdx);
                columnName = DbmsUtility.separteColumnName(columnName);
                
                for (String colName : fldNameList) {
                    if (colName.equalsIgnoreCase(columnName) && i < indexArray.length) {
                        indexArray[i++] = colIdx;
                    }
                }
            }
        } catch (SQLException e) {
            JdbcUtility.printStackTraceIfNeeded(e);
            JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
        }
        
        return indexArray;
    }
    
    /**
     * Tests a lower-cased native type name by prefix, so "array<int>" and "map<string,int>" count
     * as complex, while "string" and "decimal(10,2)" do not.
     */
    private boolean isHiveComplexType(String columnTypeName) {
        boolean isComplexType = false;
        if (columnTypeName.startsWith("array") || columnTypeName.startsWith("struct")
                || columnTypeName.startsWith("map") || columnTypeName.startsWith("union")) {
            isComplexType = true;
        }
        return isComplexType;
    }
}
