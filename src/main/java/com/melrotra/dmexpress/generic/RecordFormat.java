/*
 * Contract for a record format that finds records in input segments, counts or skips them, and
 * writes RecordData with the framing the format adds. getTotalNumberOfBytesForRecord gives the
 * framed size that writeRecordGivenTotalLength takes, and writeRecord joins the two steps.
 */
package com.melrotra.dmexpress.generic;

import java.io.IOException;
import java.io.OutputStream;

public interface RecordFormat
{
	 //16MB
	public static final int MAX_DATA_LENGTH = 1024*1024*16;
	
	String getFormatName();
	
	int getMaximumDataLengthSupported();
	
	int getMaximumDataLength();
	
	int getMaximumRecordLength();
	
	/**
	 * Find next record in the input buffer
	 * @param memorySegment the input data being scanned
	 * @param record 
	 */
	int scanForRecord(MemorySegment memorySegment, InputRecordData record);
	
	/**
	 * Results are written into the caller's output array rather than returned.
	 */
	void getRecordCountAndPartialBytes(MemorySegment segment, int[] output); 
	
	/**
	 * Results are written into the caller's outputInfo array rather than returned.
	 */
	void skipRecords(MemorySegment outputSegment, long numRecordsToSkip, int[] outputInfo); 
	
	int writeRecord(RecordData record, OutputStream outputStream) throws IOException;
	
	void writeRecordGivenTotalLength(RecordData recordData, OutputStream outputStream, int totalRecordLength) throws IOException;
	
	int getTotalNumberOfBytesForRecord(RecordData record);
}
