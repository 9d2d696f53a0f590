/*
 * Extends table information with what a write needs: the matched, not-matched and match-condition
 * column lists, plus per-write scratch state. updateDispositionInfo picks the write mode from the
 * CDC column names and the column lists, so it must run after the fields have been added. In
 * update mode it fills updatedSkippedColumnSet, which the row converter uses to leave out columns
 * that are not updated. objectValueList is a buffer reused for each CDC record.
 */
package com.melrotra.dmexpress.spark;

import com.melrotra.dmexpress.generic.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Information for table write
 * 
 */
public class SparkOutputInformation extends SparkIOInformation {

	private static final long serialVersionUID = -412728807969896984L;
	private static final Log LOG = LogFactory.getLog(SparkOutputInformation.class);
	private List<String> matchedColumnNames;
	private List<String> notmatchedColumnNames;
	private List<String> matchConditionColumnNames;
	private boolean isUpsert = false;
	private boolean isUpdate = false;
	private boolean isInsert = false;
	private boolean isDelete = false;
	private boolean isCDCDisposition = false;
	private List<Object> objectValueList = new ArrayList<>();
	private Set<Integer> updatedSkippedColumnSet = new HashSet<>();

	public SparkOutputInformation() {
		super();
	}

	/**
	 * The name lists are stored as given, and set(...) resets recordSize to -1.
	 */
	public SparkOutputInformation(String dbName, String tblName, String fileFormatName, String filter,
			List<String> colNames, List<String> partitionColumnNames, List<String> matchedColumnNames,
			List<String> notmatchedColumnNames, List<String> matchConditionColumnNames) throws IOException {
		set(dbName, tblName, fileFormatName, colNames,partitionColumnNames);
		this.matchedColumnNames = matchedColumnNames ;
		this.notmatchedColumnNames = notmatchedColumnNames;
		this.matchConditionColumnNames = matchConditionColumnNames;
	}

	public List<String> getMatchConditionColumnNames() {
		return matchConditionColumnNames;
	}

	public List<String> getMatchedColumnNames() {
		return matchedColumnNames;
	}

	public List<String> getNotmatchedColumnNames() {
		return notmatchedColumnNames;
	}

	public String getCDCOperationColumnName() {
		return cdcOperationColumnName;
	}

	public String getCDCSequenceColumnName() {
		return cdcSequenceColumnName;
	}

	public Set<Integer> getUpdatedSkippedColumnSet() {
		return updatedSkippedColumnSet;
	}

	public List<Object> getObjectValueList() {
		return objectValueList;
	}

	public boolean isCDCDisposition() {
		return isCDCDisposition;
	}

	/**
	 * CDC mode wins when both the DMX_CDC_OP and DMX_CDC_SEQ fields were added. Otherwise, both
	 * lists non-empty means upsert, only the matched list non-empty means update, and anything
	 * else means insert; both lists must be non-null.
	 */
	public void updateDispositionInfo() {
		if (cdcOperationColumnName != null && cdcSequenceColumnName != null) {
			isCDCDisposition = true;
		} else {
			List<String> matchedColumnNames = getMatchedColumnNames();
			List<String> notmatchedColumnNames = getNotmatchedColumnNames();
			if (!matchedColumnNames.isEmpty() && !notmatchedColumnNames.isEmpty()) {
				isUpsert = true;
			} else if (!matchedColumnNames.isEmpty()) {
				isUpdate = true;
				int maxColumns = connectSparkFields.size();
				for (int columnCount = 0; columnCount < maxColumns; columnCount++) {
					ConnectSparkField connectSparkField = connectSparkFields.get(columnCount);
					int columnIdx = connectSparkField.getIndex();
					// Primary keys and columns named in the matched list are kept, with the name
					// looked up by the field's index in the mapped column list; every other index
					// goes into updatedSkippedColumnSet.
					if (connectSparkField.isPrimaryKey()
							|| Utils.isColumnInColumnList(getColumnNameAtPosition(columnIdx), getMatchedColumnNames())) {

					} else {
						updatedSkippedColumnSet.add(columnIdx);
					}
				}
			} else {
				isInsert = true;
			}
			if (matchedColumnNames.isEmpty() && !notmatchedColumnNames.isEmpty()) {

			}
		}
	}

	@Override
	public String toString() {
		// Appends the match condition names to the parent summary, so that list must be set.
		String parentSb = super.toString();
		StringBuilder sb = new StringBuilder();
		sb.append(";MatchConditionColumnNames=");
		int index = 1;
		for (String col : matchConditionColumnNames) {
			sb.append(col);
			if (index != matchConditionColumnNames.size())
				sb.append(',');
			index++;
		}
		return parentSb + sb.toString();
	}
}
