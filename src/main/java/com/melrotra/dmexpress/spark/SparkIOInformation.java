/*
 * Holds the description of one table that Spark reads or writes: database, table and format names,
 * the mapped and partition column name lists, the per-column ConnectSparkField list and the CDC
 * operation and sequence column names. Name lists are set first through set(...), and fields are
 * then appended with addConnectSparkField. That method checks each name against the partition list
 * and the two CDC column names, so the partition list must be set before any fields are added. The
 * list getters return the held lists themselves, so callers share them and can change them.
 */
package com.melrotra.dmexpress.spark;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Information for table read/write
 * 
 */
public class SparkIOInformation implements Serializable {

	private static final long serialVersionUID = -8173316405238205267L;

	protected String databaseName;
	protected String tableName;
	protected String fileFormatName;
	/** Root column list */
	protected List<String> columnNames;
	/** Partition column list */
	protected List<String> partitionColumnNames;
	protected List<ConnectSparkField> connectSparkFields = new ArrayList<>();

	/**
	 * Record length carried with the table info; it is -1 when unknown, which is what both the
	 * no-argument constructor and the name-list set(...) assign.
	 */
	protected Integer recordSize;

	protected String cdcOperationColumnName = null;
	protected String cdcSequenceColumnName = null;

	public SparkIOInformation() {
		this(null, null, null, -1);
	}

	public SparkIOInformation(String dbName, String tblName, String fileFormatName, int recordSize) {
		this.databaseName = dbName;
		this.tableName = tblName;
		this.fileFormatName = fileFormatName;
		this.recordSize = recordSize;
	}

	public String getDatabaseName() {
		return this.databaseName;
	}

	public String getTableName() {
		return this.tableName;
	}

	/**
	 * Returns the table name; file-based targets use the same field as their file name.
	 */
	public String getFileName() {
		return this.tableName;
	}

	public String getFileFormatName() {
		return this.fileFormatName;
	}

	/**
	 * Adds the database only when one is present: "sales" and "orders" give "sales.orders", while
	 * a null or empty database gives just "orders".
	 */
	public String getFullQualifiedTableName() {
		if (this.databaseName == null || this.databaseName.isEmpty())
			return this.tableName;
		else
			return this.databaseName + "." + this.tableName;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public List<String> getPartitionColumnNames() {
		return partitionColumnNames;
	}

	public List<ConnectSparkField> getSparkFields() {
		return connectSparkFields;
	}

	public int getRecordSize() {
		return this.recordSize;
	}

	@Override
	public String toString() {
		// Builds a semicolon-separated summary with comma-joined lists; it iterates both name
		// lists, so they must have been set.
		StringBuilder sb = new StringBuilder();
		sb.append("DatabaseName=").append(this.databaseName).append(";TableName=").append(this.tableName)
				.append(";FileFormatName=").append(this.fileFormatName).append(";MappedColumns=");
		int index = 1;
		for (String col : columnNames) {
			sb.append(col);
			if (index != columnNames.size())
				sb.append(',');
			index++;
		}

		sb.append(";CDCSequenceColumnName=").append(cdcSequenceColumnName).append(";CDCOperationColumnName=")
				.append(cdcOperationColumnName);
		sb.append(";PartitionColumnNames=");
		index = 1;
		for (String col : partitionColumnNames) {
			sb.append(col);
			if (index != partitionColumnNames.size())
				sb.append(',');
			index++;
		}

		sb.append(";SparkFields=");
		int maxColumns = connectSparkFields.size();
		for (int columnCount = 0; columnCount < maxColumns; columnCount++) {
			ConnectSparkField connectSparkField = connectSparkFields.get(columnCount);
			sb.append(connectSparkField.getName());
			if (columnCount != maxColumns - 1)
				sb.append(',');
		}
		return sb.toString();
	}

	/**
	 * Copies references, not contents, so the lists become shared with the source object; the CDC
	 * column names are not copied.
	 */
	public void set(SparkIOInformation sparkIOInformation) {
		this.databaseName = sparkIOInformation.getDatabaseName();
		this.tableName = sparkIOInformation.getTableName();
		this.fileFormatName = sparkIOInformation.getFileFormatName();
		this.columnNames = sparkIOInformation.getColumnNames();
		this.partitionColumnNames = sparkIOInformation.getPartitionColumnNames();
		this.connectSparkFields = sparkIOInformation.getSparkFields();
		this.recordSize = sparkIOInformation.getRecordSize();
	}

	public void setSparkFields(List<ConnectSparkField> connectSparkFields) {
		this.connectSparkFields = connectSparkFields;
	}

	public void set(String dbName, String tblName, String fileFormatName, List<String> columnNames,
			List<String> partitionColumnNames) {
		this.databaseName = dbName;
		this.tableName = tblName;
		this.fileFormatName = fileFormatName;
		this.columnNames = columnNames;
		this.partitionColumnNames = partitionColumnNames;
		this.recordSize = -1;
	}

	/**
	 * Position is a zero-based index into the mapped column name list; SparkOutputInformation
	 * passes a field's row index here.
	 */
	public String getColumnNameAtPosition(int position) {
		return columnNames.get(position);
	}

	/**
	 * Returns null when there are no partition names. Otherwise it collects, in field-list order,
	 * the names of fields flagged as partition, and throws if their count differs from the
	 * partition name list; for example, two partition names but only one flagged field raises an
	 * error.
	 */
	public String[] getPartitionColumnNames2() {
		String[] partitionCols = null;
		int maxPartitions = partitionColumnNames.size();
		if (maxPartitions > 0) {
			partitionCols = new String[maxPartitions];
			int maxColumns = connectSparkFields.size();
			int index = 0;
			for (int columnCount = 0; columnCount < maxColumns; columnCount++) {
				ConnectSparkField connectSparkField = connectSparkFields.get(columnCount);
				if (connectSparkField.isPartition()) {
					partitionCols[index] = connectSparkField.getName();
					index++;
				}
			}
			if (index != maxPartitions) {
				throw new RuntimeException(
						"Number of mapped partition(s) " + maxPartitions + " doesn't match " + index);
			}
		}
		return partitionCols;
	}

	/**
	 * Columns named DMX_CDC_OP or DMX_CDC_SEQ in any case are recorded as the CDC operation and
	 * sequence columns and are never partitions. Any other column is a partition when its
	 * upper-cased name is in partitionColumnNames, so that list is expected to hold upper-case
	 * names.
	 */
	public void addConnectSparkField(String columnName, ConnectSparkField.SparkTypes colType, int precision, int scale,
			int colIndex, boolean isPrimaryKey, boolean isMapped) {
		boolean isPartition = false;
		if ("DMX_CDC_OP".equalsIgnoreCase(columnName)) {
			cdcOperationColumnName = columnName;
		} else if ("DMX_CDC_SEQ".equalsIgnoreCase(columnName)) {
			cdcSequenceColumnName = columnName;
		} else if (partitionColumnNames.contains(columnName.toUpperCase())) {
			isPartition = true;
		}
		connectSparkFields.add(new ConnectSparkField(columnName, colType, precision, scale, colIndex, isPrimaryKey,
				isPartition, isMapped));
	}

}
