/*
 * Reads records one at a time from an input stream through a RecordFormat and a single reusable
 * buffer. next asks the format to find a record in the unread bytes. When none is found, it moves
 * the leftover bytes to the front, refills the rest from the stream and scans again. End of input,
 * or an I/O error, makes next return false for good, and a caller tells the two apart with
 * getException after iteration or close.
 */
package com.melrotra.dmexpress.generic;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamRecordIterator implements RecordIterator {
	protected InputStream	m_inputStream;
	protected RecordFormat	m_recordFormat;
	protected byte[]		m_buffer;
	protected MemorySegment	m_segment;
	protected boolean		m_moreToRead;
	/**
	 * Holds the first error from reading, from a partial record at end of input, or from close.
	 */
	protected IOException	m_ioException;
	protected int			m_bufferSize;

	public InputStreamRecordIterator(InputStream inputStream, int bufferSize, RecordFormat recordFormat) {
		m_inputStream = inputStream;
		m_recordFormat = recordFormat;
		// The buffer is never smaller than one maximum record, so a whole record always fits after
		// the leftover bytes are moved to the front.
		m_bufferSize = Math.max(bufferSize, m_recordFormat.getMaximumRecordLength());
		m_buffer = new byte[m_bufferSize];
		m_segment = new MemorySegment();
		m_segment.set(m_buffer, 0, 0);
		m_moreToRead = true;
		m_ioException = null;
	}

	@Override
	public boolean next(InputRecordData recordData) {
		if (m_moreToRead) {
			int recLen = m_recordFormat.scanForRecord(m_segment, recordData);
			if (recLen == -1) {
				int numPartialBytes = m_segment.length;
				// Moves the unscanned tail to the front: with a 100-byte buffer and 30-byte
				// records, after three records the last 10 bytes move to the start and up to 90
				// more are read after them.
				System.arraycopy(m_buffer, m_segment.offset, m_buffer, 0, numPartialBytes);
				try {
					int numBytesRead = Utils.readFullyFromInput(m_inputStream, m_buffer, numPartialBytes, m_buffer.length
						- numPartialBytes);
					if (numBytesRead > 0) {
						m_segment.offset = 0;
						m_segment.length = numPartialBytes + numBytesRead;
						recLen = m_recordFormat.scanForRecord(m_segment, recordData);
					}
					// Bytes left over with no record at end of input mean the stream ended inside
					// a record, so this is saved as an error instead of being treated as a normal
					// end.
					if (recLen == -1 && m_segment.length != 0) {	// end of data before scanForRecord got enough data to identify a record
						throw new IOException(HadoopMessageResource.getValue(HadoopMessageResource.PARTRECD));
					}
				}
				catch (IOException ioe) {
					m_ioException = ioe;
				}
			}
			if (recLen != -1) {
				// Moves past the consumed record so the next call scans from the following byte.
				m_segment.offset += recLen;
				m_segment.length -= recLen;
			}
			else {
				// Once false, later calls return false without reading or scanning again.
				m_moreToRead = false;
			}
		}
		return m_moreToRead;
	}

	@Override
	public void close() {
		try {
			if (m_inputStream != null) {
				m_inputStream.close();
				m_inputStream = null;
			}
		}
		catch (IOException ioe) {
			// Keeps an earlier read error in place of a close error, and clearing the stream makes
			// a second close do nothing.
			if (m_ioException == null) {
				m_ioException = ioe;
			}
		}
	}

	public IOException getException() {
		return m_ioException;
	}
}
