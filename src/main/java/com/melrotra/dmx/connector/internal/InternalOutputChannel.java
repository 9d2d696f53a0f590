/*
 * Extends the output channel with staged setup, batch writes with and without waiting, per-table
 * CDC processing and listener registration from the notifier interface. Results come back as an
 * int status plus caller-supplied collections: per-record message maps, per-connection exception
 * and timeout maps, a CDC completion map and an abandoned record counter.
 */
package com.melrotra.dmx.connector.internal;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.OutputChannel;
import com.melrotra.dmx.connector.Record;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public interface InternalOutputChannel extends OutputChannel, ConnectorEvenNotifier {

	public int additionalInitializeIO(List<FieldProperties> fieldProperties, Map<String, String> writeSourceMapping, List<ConnectorMessage> messages);

	/**
	 * recordsMessages maps a long key to that record's messages, apart from the channel-wide
	 * messages list.
	 */
	public int writeRecords(List<Record> records, Map<Long, List<ConnectorMessage>> recordsMessages, long timeoutSeconds, List<ConnectorMessage> messages);

	public int writeRecordsWait(List<Record> records, Map<Long, List<ConnectorMessage>> recordsMessages, Map<String, Exception> connectionExceptions, ConcurrentMap<String, Boolean> connectionTimedOut, long timeoutSeconds, List<ConnectorMessage> messages);

	/**
	 * The CDC variant reports return code, error texts and job log path as strings in
	 * cdcCompletionInfo.
	 */
	public int writeRecordsWait(List<Record> records, ConcurrentMap<InternalCDCCompletionInfo, String> cdcCompletionInfo, List<ConnectorMessage> messages);

	/**
	 * totalAbandonedRecordCount is an AtomicLong the channel can add to while closing.
	 */
	public int close(boolean abort, AtomicLong totalAbandonedRecordCount, List<ConnectorMessage> messages);

	public int initializeIO(List<String> uniqueSortKeyColumnNames, List<String> primaryKeyColumnNames, List<String> nullableKeyUniqueIndexColumnNames, 
			List<String> distributionKeyColumnNames, Properties initProperties, List<ConnectorMessage> messages);

	public int initializeIO(List<InternalTableMetadata> tableList, List<ConnectorMessage> messages);

	public int beginDataProcessingForTable(String tableName, List<ConnectorMessage> messages);
	
	public int endDataProcessingForTable(String tableName, ConcurrentMap<InternalCDCCompletionInfo, String> cdcCompletionInfo, List<ConnectorMessage> messages);
	
	public void updateIOProperties(Properties ioProperties);
}
