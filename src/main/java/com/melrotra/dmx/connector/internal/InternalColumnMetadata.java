/*
 * Holds one column's name, database and SQL type, size figures and a set of role flags, set by the
 * constructor and partly changeable later through setters. The record manipulation, transaction id
 * and row sequence flags start false. Only the system variable and mapped flags are derived from
 * the column name, and columns start out mapped unless that name marks them as system variables.
 */
package com.melrotra.dmx.connector.internal;

public class InternalColumnMetadata {

	private String m_columnName;
	private String m_DBDatatypeName;
	/**
	 * SQL type code stored exactly as passed; nothing here checks it against a known set.
	 */
	private int m_sqlDatatye;
	private int m_precision;
	private int m_scale;
	private int m_colDisplaySize;

	private boolean m_isNullableColumn = false;
	private boolean m_isPrimaryKeyColumn = false;
	private boolean m_isDefaultValueColumn = false;
	private boolean m_isIdentityColumn = false;
	private boolean m_isPartitionColumn = false;
	private boolean m_isDistributedKeyColumn = false;

	private boolean m_isSytemVariable = false;
	private boolean m_isRecordManipulationColumn = false;
	private boolean m_isTransactionIdColumn = false;
	private boolean m_isRowSequenceColumn = false;
	/**
	 * Defaults to true so ordinary columns are mapped; only the name check in the constructor or
	 * setColumnMapped clears it.
	 */
	private boolean m_isColumnMapped = true;

	/**
	 * Copies every value unchanged, then derives the system variable state from the name;
	 * columnName must not be null because startsWith is called on it.
	 */
	public InternalColumnMetadata(String columnName, String dbDatatypeName,
			int sqlDatatype, int precision, int scale, int colDisplaySize,
			boolean isNullableColumn, boolean isPrimaryKeyColumn,
			boolean isDefaultValueColumn, boolean isIdentityColumn,
			boolean isPartitionColumn, boolean isDistributedKEyColumn) {
		this.m_columnName = columnName;
		this.m_DBDatatypeName = dbDatatypeName;
		this.m_sqlDatatye = sqlDatatype;
		this.m_precision = precision;
		this.m_scale = scale;
		this.m_colDisplaySize = colDisplaySize;

		this.m_isNullableColumn = isNullableColumn;
		this.m_isPrimaryKeyColumn = isPrimaryKeyColumn;
		this.m_isDefaultValueColumn = isDefaultValueColumn;
		this.m_isIdentityColumn = isIdentityColumn;
		this.m_isPartitionColumn = isPartitionColumn;
		this.m_isDistributedKeyColumn = isDistributedKEyColumn;

		// Columns with the system variable prefix are not mapped
		if (m_columnName.startsWith("sv_cw_")) {
			m_isSytemVariable = true;
			m_isColumnMapped = false;
		}
	}

	/**
	 * Shorthand for columns with no role flags: all six booleans are false, though the name prefix
	 * check still runs.
	 */
	public InternalColumnMetadata(String columnName, String dbDatatypeName,
			int sqlDatatype, int precision, int scale, int colDisplaySize) {
		this(columnName, dbDatatypeName, sqlDatatype, precision, scale,
				colDisplaySize, false, false, false, false, false, false);
	}

	public String getColumnName() {
		return m_columnName;
	}

	public String getDBDatatype() {
		return m_DBDatatypeName;
	}

	public int getSqlDatatype() {
		return m_sqlDatatye;
	}

	public int getPrecision() {
		return m_precision;
	}

	public int getScale() {
		return m_scale;
	}

	public int getColumnDisplaySize() {
		return m_colDisplaySize;
	}

	public boolean isNullable() {
		return m_isNullableColumn;
	}

	public boolean isPrimaryKeyColumn() {
		return m_isPrimaryKeyColumn;
	}

	public void setPrimaryKeyColumn(boolean m_isPrimaryKeyColumn) {
		this.m_isPrimaryKeyColumn = m_isPrimaryKeyColumn;
	}

	public boolean isDefaultValueColumn() {
		return m_isDefaultValueColumn;
	}

	public boolean isIdentityColumn() {
		return m_isIdentityColumn;
	}

	public boolean isPartitionColumn() {
		return m_isPartitionColumn;
	}

	/**
	 * Only reads the distributed key flag and changes nothing; no method here sets that flag after
	 * construction.
	 */
	public boolean setDistributedColumn() {
		return this.m_isDistributedKeyColumn;
	}

	public boolean isSytemVariable() {
		return m_isSytemVariable;
	}

	/**
	 * Only this flag changes; the mapped flag chosen by the constructor stays as it was.
	 */
	public void setSytemVariable(boolean m_isSytemVariable) {
		this.m_isSytemVariable = m_isSytemVariable;
	}

	public boolean isRecordManipulationColumn() {
		return m_isRecordManipulationColumn;
	}

	public void setRecordManipulationColumn(boolean isRecordManipulationColumn) {
		this.m_isRecordManipulationColumn = isRecordManipulationColumn;
	}

	public boolean isTransactionIdColumn() {
		return m_isTransactionIdColumn;
	}

	public void setTransactionIdColumn(boolean m_isTransactionIdColumn) {
		this.m_isTransactionIdColumn = m_isTransactionIdColumn;
	}

	public boolean isRowSequenceColumn() {
		return m_isRowSequenceColumn;
	}

	public void setRowSequenceColumn(boolean isRowSequenceColumn) {
		this.m_isRowSequenceColumn = isRowSequenceColumn;
	}

	public boolean isColumnMapped() {
		return m_isColumnMapped;
	}

	public void setColumnMapped(boolean mColumnMapped) {
		this.m_isColumnMapped = mColumnMapped;
	}
}
