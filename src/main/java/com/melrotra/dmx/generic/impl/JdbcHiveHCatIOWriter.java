/*
 * Turns connector records into the internal variable-length record format and writes them to
 * standard output. writeRecordToStdOut calls constructInternalRecFormat, which walks a record's
 * fields in step with the HCatalog field list and feeds each one through addField2InternalRecord
 * into a shared InternalRecordConstructor. The result is wrapped in a reusable DMXRecordData and
 * written by VariableLengthRecordFormat. The record constructor, the format, the data holder and
 * the single fieldMem segment are created once and shared by every record and field.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmexpress.generic.DMXHCatalogField;
import com.melrotra.dmexpress.generic.DMXRecordData;
import com.melrotra.dmexpress.generic.InternalRecordConstructor;
import com.melrotra.dmexpress.generic.InternalRecordLayout;
import com.melrotra.dmexpress.generic.MemorySegment;
import com.melrotra.dmexpress.generic.VariableLengthRecordFormat;
import com.melrotra.dmexpress.hcatalog.HCatIOUtil;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JdbcHiveHCatIOWriter {
	private ArrayList<DMXHCatalogField> hcatFieldArray = null;

	private VariableLengthRecordFormat varLenRecordFormat = null;

	private DMXRecordData dmxRecordData = null;

	private InternalRecordLayout internalRecordLayout;

	private InternalRecordConstructor internalRecordConstructor;

	private MemorySegment fieldMem = null;

	/**
	 * Set once from the database name; it selects whether TINYINT and SMALLINT values are
	 * validated by the Impala or the Hive output channel.
	 */
	boolean isImpalaConnection = false;

	private final static Logger logger = LogManager.getLogger(JdbcHiveHCatIOWriter.class);

	public JdbcHiveHCatIOWriter(String databaseName, String fileFormat, int maxRecordLength, List<String> fieldNames,
			ArrayList<DMXHCatalogField> hcatFieldArray) {
		this.hcatFieldArray = hcatFieldArray;
		fieldMem = new MemorySegment();
		internalRecordLayout = new InternalRecordLayout();
		HCatIOUtil.createInternalRecordLayout(hcatFieldArray, internalRecordLayout);
		internalRecordConstructor = new InternalRecordConstructor(internalRecordLayout);
		varLenRecordFormat = new VariableLengthRecordFormat(maxRecordLength, true); // record separator - always true
		dmxRecordData = new DMXRecordData();
		if (JdbcUtility.isImpalaConnection(databaseName)) {
			isImpalaConnection = true;
		}
	}

	protected void addField2InternalRecord(com.melrotra.dmx.connector.MemorySegment fieldBytesMemSeg,
			DMXHCatalogField.HCatalogTypes hcatType, InternalRecordConstructor internalRecordCon, boolean isNull,
			List<ConnectorMessage> messages) throws Exception {

		// A null field becomes a segment with no buffer, TINYINT and SMALLINT go through
		// type-specific validation that fills fieldMem, and every other type passes its original
		// bytes through.
		if (isNull) {
			fieldMem.set(null, 0, 0);
		} else if (hcatType == DMXHCatalogField.HCatalogTypes.TINYINT) {
			if (isImpalaConnection) {
				JdbcImpalaOutputChannelImpl.validateValueForTinyIntColumn(fieldMem, fieldBytesMemSeg, messages);
			} else {
				JdbcHiveOutputChannelImpl.validateValueForTinyIntColumn(fieldMem, fieldBytesMemSeg, messages);
			}
		} else if (hcatType == DMXHCatalogField.HCatalogTypes.SMALLINT) {
			if (isImpalaConnection) {
				JdbcImpalaOutputChannelImpl.validateValueForShortIntColumn(fieldMem, fieldBytesMemSeg, messages);
			} else {
				JdbcHiveOutputChannelImpl.validateValueForShortIntColumn(fieldMem, fieldBytesMemSeg, messages);
			}
		} else {
			fieldMem.set(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(), fieldBytesMemSeg.getLength());
		}

		// fieldMem is the same object for every field, so its contents are replaced on the next
		// call.
		internalRecordCon.putMemSegField(fieldMem);
	}

	private MemorySegment constructInternalRecFormat(Record individualRecord, List<ConnectorMessage> messages)
			throws Exception {
		// reset clears the previous record's state before this record's fields are added.
		internalRecordConstructor.reset();
		Iterator<Field> fieldsIterator = individualRecord.getFields(messages);
		if (fieldsIterator == null) {
			throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-176"));
		}
		int index = 0;
		while (fieldsIterator.hasNext()) {
			// Field i takes its type from hcatFieldArray entry i. A record with more fields than
			// that list therefore throws IndexOutOfBoundsException, which writeRecordToStdOut
			// turns into a failure code.
			DMXHCatalogField.HCatalogTypes hcatType = hcatFieldArray.get(index).getHcatType();
			com.melrotra.dmx.connector.MemorySegment memSeg = fieldsIterator.next().getField();
			boolean isNull = false;
			// A missing segment and a zero-length one are both written as null, so an empty value
			// cannot be told apart from null here.
			if (memSeg == null || memSeg.getLength() == 0) {
				isNull = true;
			}
			addField2InternalRecord(memSeg, hcatType, internalRecordConstructor, isNull, messages);
			index++;
		}

		return internalRecordConstructor.getConstructedRecordData();
	}

	public int writeRecordToStdOut(Record record, List<ConnectorMessage> messages) {
		int returnCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		try {
			dmxRecordData.setData(constructInternalRecFormat(record, messages));
			varLenRecordFormat.writeRecord(dmxRecordData, System.out);
		} catch (Exception e) {
			JdbcUtility.printStackTraceIfNeeded(e);
			JdbcUtility.addErrorMessage(e.toString(), messages);
			returnCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
		return returnCode;
	}
}
