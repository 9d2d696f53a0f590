/*
 * A subclass supplies resetFields and processRecord. run loops while the thread is not interrupted
 * and the iterator has records: it takes a pooled item, resets and fills its fields, and offers
 * the item until the queue accepts it. On normal completion it queues a pooled end marker. On
 * failure it queues a new, unpooled marker that carries the message, and on interrupt it queues
 * nothing. initializeForRead must set the factory, queue, iterator and names before start.
 */
package com.melrotra.streaming.impl;

import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.util.DynamicBufferManager;
import com.melrotra.dmx.connector.util.RecyclingItemsFactory;
import com.melrotra.dmx.generic.common.JdbcUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Producer thread of a streaming input channel. For each source record it takes an item from the
 * items factory, lets the subclass fill the item's fields and queues it in the buffer manager. The
 * channel polls the queue and recycles the items it has handed to the engine. The last item queued
 * is an end-of-records marker; when the read fails, that marker carries the error message. Call
 * initializeForRead before start().
 *
 * @param <T> the type of the records that recordIterator returns
 */
public abstract class StreamingNativeIOReader<T> extends Thread {

	private static final Logger logger = LogManager.getLogger(StreamingNativeIOReader.class);

	/** An empty value, used for null fields */
	protected static final byte[] ZERO_BYTE = new byte[0];

	/** Seconds that one offer waits for room in the queue before it is tried again */
	private static final long OFFER_TIMEOUT_SECONDS = 30;

	/** Names of the fields of each record, in record order */
	protected List<String> fieldNames = null;
	/**
	 * The source. run() calls hasNext() once before each record, and processRecord takes the record
	 * with next(), so iterators that advance inside hasNext() see one call per record.
	 */
	protected Iterator<T> recordIterator = null;

	private RecyclingItemsFactory<StreamingRecordImpl> itemsFactory = null;
	private DynamicBufferManager<StreamingRecordImpl> bufferManager = null;

	public void initializeForRead(RecyclingItemsFactory<StreamingRecordImpl> itemsFactory,
			DynamicBufferManager<StreamingRecordImpl> bufferManager, Iterator<T> recordIterator, List<String> fieldNames) {
		this.itemsFactory = itemsFactory;
		this.bufferManager = bufferManager;
		this.recordIterator = recordIterator;
		this.fieldNames = fieldNames;
	}

	/**
	 * Prepares the fields of an item for the next record: on a new item (empty list) it adds one
	 * field per field name, on a recycled item it resets the existing fields.
	 */
	protected abstract void resetFields(ArrayList<Field> fields);

	/**
	 * Takes the next record from recordIterator and stores its values into fields.
	 */
	protected abstract void processRecord(ArrayList<Field> fields) throws Exception;

	/**
	 * An interrupt (the channel closing after a failure) ends the thread without a marker, since no
	 * one reads the queue any more. Any other failure ends the thread with an end-of-records marker
	 * that carries the error message.
	 */
	@Override
	public void run() {
		long recordCount = 0;
		try {
			// isInterrupted leaves the flag set, unlike Thread.interrupted, so the check after the
			// loop sees the same interrupt.
			while (!isInterrupted() && recordIterator.hasNext()) {
				StreamingRecordImpl record = itemsFactory.getNewItem(StreamingRecordImpl.class);
				ArrayList<Field> fields = record.get();
				resetFields(fields);
				// Runs after resetFields, so any value the subclass leaves unset holds the reset
				// value rather than the previous record's.
				processRecord(fields);
				offer(record);
				// Counted only after the offer returns, so the logged count is of records actually
				// queued.
				recordCount++;
			}
			// Tells a loop ended by an interrupt from one ended by the iterator; only the latter
			// gets an end marker.
			if (isInterrupted()) {
				logger.debug("Reader interrupted after " + recordCount + " records");
				return;
			}
			StreamingRecordImpl endOfRecords = itemsFactory.getNewItem(StreamingRecordImpl.class);
			endOfRecords.setEOR();
			offer(endOfRecords);
			logger.debug("Reader finished after " + recordCount + " records");
		}
		catch (InterruptedException e) {
			logger.debug("Reader interrupted after " + recordCount + " records");
		}
		catch (Throwable t) {
			if (t instanceof Exception) {
				JdbcUtility.printStackTraceIfNeeded((Exception) t);
			}
			logger.error("Reader failed after " + recordCount + " records", t);
			String errorMessage = t.getLocalizedMessage();
			if (errorMessage == null) {
				errorMessage = t.toString();
			}
			// The marker also ends the records, so the channel stops polling after the error.
			StreamingRecordImpl errorRecord = new StreamingRecordImpl();
			errorRecord.setEOR();
			errorRecord.setErrorMessage(errorMessage);
			try {
				// Uses the same unbounded retry, so this blocks while the queue is full until the
				// thread is interrupted.
				offer(errorRecord);
			}
			catch (InterruptedException e) {
				logger.debug("Reader interrupted while handing on its error");
			}
		}
	}

	/**
	 * Retries until the queue accepts the item; only an interrupt ends the wait.
	 */
	private void offer(StreamingRecordImpl record) throws InterruptedException {
		while (!bufferManager.offer(record, OFFER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
		}
	}
}
