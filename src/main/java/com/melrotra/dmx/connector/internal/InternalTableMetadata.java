/*
 * Groups a table name with its column metadata list and a journaled flag that starts false;
 * setters let callers replace any of them after construction.
 */
package com.melrotra.dmx.connector.internal;

import java.util.List;

public class InternalTableMetadata {

	String tableName;
	List<InternalColumnMetadata> columnMetadataList;

	boolean isJournaled = false;

	/**
	 * Stores the given list itself, so later changes to that list show through
	 * getColumnMetadataList.
	 */
	public InternalTableMetadata(String tableName, List<InternalColumnMetadata> columnMetadataList) {
		this.tableName = tableName;
		this.columnMetadataList = columnMetadataList;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<InternalColumnMetadata> getColumnMetadataList() {
		return columnMetadataList;
	}

	public void setColumnMetadataList(List<InternalColumnMetadata> columnMetadataList) {
		this.columnMetadataList = columnMetadataList;
	}

	public boolean isJournaled() {
		return isJournaled;
	}

	public void setJournaled(boolean isJournaled) {
		this.isJournaled = isJournaled;
	}
}
