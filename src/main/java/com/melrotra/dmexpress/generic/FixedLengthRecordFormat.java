/*
 * Describes records that are all one fixed length with no header or delimiter, so the record and
 * its data are the same bytes. scanForRecord takes one record from the front of a segment when
 * enough bytes are there. The counting and skipping methods find whole records and leftover bytes
 * by integer division. writeRecord measures the record's data length and hands it to
 * writeRecordGivenTotalLength, which rejects anything longer than the fixed length.
 */
package com.melrotra.dmexpress.generic;

import java.io.IOException;
import java.io.OutputStream;

public class FixedLengthRecordFormat implements RecordFormat {
	/**
	 * Scratch segments reused on every scan; the same two objects are handed to the record data
	 * each time.
	 */
	private MemorySegment	m_dataSegment	= new MemorySegment();
	private MemorySegment	m_recordSegment	= new MemorySegment();
	private int			m_maxDataLength;
	/**
	 * Starts at the interface's MAX_DATA_LENGTH and changes only through the setter; nothing in
	 * this class uses it to limit scanning or writing.
	 */
	private int			m_maxRecordLengthSupported;

	public FixedLengthRecordFormat(int maxDataLength) {
		m_maxDataLength = maxDataLength;
		m_maxRecordLengthSupported = MAX_DATA_LENGTH;
	}

	@Override
	public String getFormatName() {
		return "fixed";
	}

	@Override
	public int getMaximumDataLengthSupported() {
		return m_maxRecordLengthSupported;
	}

	public void setMaximumDataLengthSupported(int maxRecordLength) {
		m_maxRecordLengthSupported = maxRecordLength;
	}

	@Override
	public int getMaximumDataLength() {
		return m_maxDataLength;
	}

	@Override
	public int getMaximumRecordLength() {
		// With no header, the record length equals the data length.
		return m_maxDataLength;
	}

	@Override
	public int scanForRecord(MemorySegment segment, InputRecordData recordData) {
		int recLen = -1;
		// Returns -1 while fewer than m_maxDataLength bytes remain, which tells the caller to read
		// more input before scanning again.
		if (segment.length >= m_maxDataLength) {
			recLen = m_maxDataLength;
			m_dataSegment.buffer = segment.buffer;
			m_dataSegment.offset = segment.offset;
			m_dataSegment.length = m_maxDataLength;
			// Both segments cover the same bytes.
			m_recordSegment.set(m_dataSegment);
			recordData.setRecordAndData(m_recordSegment, m_dataSegment);
		}
		return recLen;
	}

	@Override
	public void getRecordCountAndPartialBytes(MemorySegment segment, int[] info) {
		// Needs a positive m_maxDataLength, since zero would make this division throw
		// ArithmeticException; for example, 250 bytes at length 100 give 2 records and 50 partial
		// bytes.
		int numRecordsFound = segment.length / m_maxDataLength; // integer division
		int partialRecordBytes = segment.length - numRecordsFound * m_maxDataLength;
		info[0] = numRecordsFound;
		info[1] = partialRecordBytes;
	}

	@Override
	public void skipRecords(MemorySegment segment, long numRecordsToSkip, int[] info) {
		int numRecordsFound = segment.length / m_maxDataLength; // integer division
		// Skips no more records than are complete in the segment: at length 100 with 250 bytes,
		// skipping 1 leaves 150 bytes and skipping 5 stops at 2 with 50 left.
		if (numRecordsFound > numRecordsToSkip) {
			info[0] = (int) numRecordsToSkip;
		}
		else {
			info[0] = numRecordsFound;
		}
		info[1] = segment.length - info[0] * m_maxDataLength;
	}

	@Override
	public int writeRecord(RecordData recordData, OutputStream outputStream) throws IOException {
		int totalRecordLen = getTotalNumberOfBytesForRecord(recordData);
		writeRecordGivenTotalLength(recordData, outputStream, totalRecordLen);
		return totalRecordLen;
	}

	@Override
	public void writeRecordGivenTotalLength(RecordData recordData, OutputStream outputStream, int totalRecordLength)
		throws IOException {
		// Records shorter than the fixed length are not rejected and are written at their own
		// length.
		if (totalRecordLength > m_maxDataLength) {
			throw new IOException(HadoopMessageResource.getValue(HadoopMessageResource.MXRECLEN, totalRecordLength,
				m_maxDataLength));
		}
		recordData.writeData(outputStream);
	}

	@Override
	public int getTotalNumberOfBytesForRecord(RecordData recordData) {
		return recordData.getDataLength();
	}
}
