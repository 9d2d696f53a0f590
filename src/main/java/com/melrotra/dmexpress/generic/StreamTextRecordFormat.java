/*
 * Writes text records as the record data followed by a terminator, which the constructor asserts
 * is a linefeed. The framed length is the data length plus the terminator length. writeRecord
 * computes that length and passes it to writeRecordGivenTotalLength, which subtracts the
 * terminator back out to check the data against the configured maximum.
 */
package com.melrotra.dmexpress.generic;

import java.io.IOException;
import java.io.OutputStream;

public class StreamTextRecordFormat implements RecordFormat
{
	public static final String LINEFEED = ("\n");
	/**
	 * Static, so every instance shares it and the terminator of the most recently constructed
	 * instance applies to all of them.
	 */
	private static String m_streamTernminator;
	private int m_maxDataLength;
	/**
	 * When true, a record whose data exceeds m_maxDataLength throws IOException; when false, the
	 * record is written anyway.
	 */
	private boolean m_abortLongRecord;
	
	public StreamTextRecordFormat()
	{
		this(MAX_DATA_LENGTH, LINEFEED, true);
	}
	
	public StreamTextRecordFormat(int maxDataLength, String streamTerminator, boolean abortLongRecord)
	{
		//for now, all stream terminators are lf
		assert (streamTerminator.equals(LINEFEED));
		
		m_maxDataLength = maxDataLength;
		m_streamTernminator = streamTerminator;
		m_abortLongRecord = abortLongRecord;
	}
	
	@Override
	public String getFormatName()
	{
		assert(false);
		return ("stream lf");
	}

	@Override
	public int getMaximumDataLengthSupported()
	{
		return MAX_DATA_LENGTH;
	}
	
	@Override
	public int getMaximumDataLength()
	{
		return m_maxDataLength;
	}

	@Override
	public int getMaximumRecordLength()
	{
		// E.g. with the default 16 MB limit and "\n" this is 16777216 + 1 = 16777217.
		return (m_maxDataLength + (m_streamTernminator.length()));
	}
	
	@Override
	public int scanForRecord(MemorySegment memorySegment, InputRecordData record)
	{
		assert (false);
		
		return (-1);
	}

	@Override
	public void getRecordCountAndPartialBytes(MemorySegment segment, int[] output)
	{
		assert (false);
	}
	
	@Override
	public void skipRecords(
			MemorySegment outputSegment, 
			long numRecordsToSkip,
			int[] outputInfo)
	{
		assert (false);
	}
	
	@Override
	public int writeRecord(RecordData record, OutputStream outputStream) throws IOException
	{
		int totalRecordLen = getTotalNumberOfBytesForRecord(record);
		
		writeRecordGivenTotalLength(record, outputStream, totalRecordLen);
		
		return (totalRecordLen);
	}  
	
	@Override
	public void writeRecordGivenTotalLength(RecordData recordData, OutputStream outputStream, int totalRecordLength) throws IOException
	{
		// The data length is derived from the total given, not from the record; e.g. a total of 11
		// with "\n" means 10 data bytes.
		int recordDataLen = totalRecordLength - m_streamTernminator.length();

		if ((recordDataLen > m_maxDataLength) && (m_abortLongRecord))
		{
			throw (new IOException(HadoopMessageResource.getValue("MXRECLEN", Integer.valueOf(recordDataLen), Integer.valueOf(m_maxDataLength))));
		}
		
		recordData.writeData(outputStream);
		// getBytes uses the platform default charset, which encodes "\n" as one byte in
		// ASCII-compatible charsets.
		outputStream.write(m_streamTernminator.getBytes());
	}
	
	@Override
	public int getTotalNumberOfBytesForRecord(RecordData record)
	{
		int recordDataLen = record.getDataLength();
		
		return(recordDataLen + m_streamTernminator.length());
	}
}
