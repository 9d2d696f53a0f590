/*
 * Reads and writes records that each start with a big-endian length header, 2 bytes or 4 bytes
 * when the maximum data length exceeds 65535, followed by that many data bytes. scanForRecord
 * hands one complete record to recordData through two segment fields.
 * getRecordCountAndPartialBytes and skipRecords walk a buffer header by header, and writeRecord
 * emits the header and then the data. Because the segments are fields, each scan overwrites the
 * segment objects passed on by the previous one.
 */
package com.melrotra.dmexpress.generic;

import java.io.IOException;
import java.io.OutputStream;

public class VariableLengthRecordFormat implements RecordFormat {
  /**
   * Views into the caller's buffer, not copies: the first covers data only, the second header plus
   * data.
   */
  private MemorySegment m_dataSegment = new MemorySegment();
  private MemorySegment m_recordSegment = new MemorySegment();
  private int m_maxDataLength;
  /**
   * Header size in bytes, 2 or 4, fixed at construction.
   */
  private int m_rdwLength;
  /**
   * When set, writing data longer than m_maxDataLength throws; when clear, such data is written as
   * long as its length fits the header.
   */
  private boolean m_abortLongRecord;
  
  public VariableLengthRecordFormat() {
    // Up to 65535 data bytes behind a 2-byte header, aborting on longer data.
    this(65535, true);
  }
  
  public VariableLengthRecordFormat(int maxDataLength, boolean abortLongRecord) {
    m_maxDataLength = maxDataLength;
    m_abortLongRecord = abortLongRecord;
    m_rdwLength = 2;
    // Two bytes cannot hold more than 65535, so the header widens; e.g. 70000 allows records of up
    // to 70004 bytes.
    if (m_maxDataLength > 65535) {
      m_rdwLength = 4;
    }
  }
  
  @Override
  public String getFormatName() {
    return "variable";
  }
  
  @Override
  public int getMaximumDataLengthSupported() {
    // Returns the constant MAX_DATA_LENGTH, not this instance's limit, which getMaximumDataLength
    // gives.
    return MAX_DATA_LENGTH;
  }
  
  @Override
  public int getMaximumDataLength() {
    return m_maxDataLength;
  }
  
  @Override
  public int getMaximumRecordLength() {
    return (m_maxDataLength + m_rdwLength );
  }

  @Override
  public int scanForRecord(MemorySegment segment,
      InputRecordData recordData)
  {
    // Returns the full record length, header included, when a complete record starts the segment;
    // otherwise -1 and recordData is not touched. E.g. bytes 00 03 'a' 'b' 'c' with a 2-byte
    // header give 5.
    int recLen = -1;
    if (segment.length >= m_rdwLength) {
      byte[] buffer = segment.buffer;
      int offset = segment.offset;
      if ( m_rdwLength == 2 )
      {
        // Masking with 0xff stops sign extension of bytes above 0x7f, so 80 00 reads as 32768.
        recLen = 
          ((buffer[offset  ] & 0xff) <<  8)
        |  ((buffer[offset+1] & 0xff) <<  0);
      } else {
        recLen = 
          ((buffer[offset  ] & 0xff) << 24)
        |  ((buffer[offset+1] & 0xff) << 16)
        |  ((buffer[offset+2] & 0xff) <<  8)
        |  ((buffer[offset+3] & 0xff) <<  0);
      }
      
      m_dataSegment.length = recLen;
      recLen += m_rdwLength;
      if (segment.length >= recLen) {
        m_dataSegment.buffer = buffer;
        m_dataSegment.offset = offset + m_rdwLength;
        m_recordSegment.buffer = buffer;
        m_recordSegment.offset = offset;
        m_recordSegment.length = recLen;
        recordData.setRecordAndData(m_recordSegment, m_dataSegment);
      } else {
        recLen = -1;
      }
    }
    return (recLen);
  }
  
  @Override
  public void getRecordCountAndPartialBytes(MemorySegment segment, int[] info) {
    // Stores the count of complete records from the start in info[0] and the bytes after the last
    // one in info[1], so info needs two slots. E.g. 00 01 'x' 00 05 'a' with a 2-byte header gives
    // 1 record and 3 leftover bytes.
    int numRecordsFound = 0; 
    byte[] buffer = segment.buffer;
    int offset = segment.offset;
    int length = segment.length;
    while (length >= m_rdwLength) {
      int dmxRecLen;
      if (m_rdwLength == 2) {
        dmxRecLen = 
            ((buffer[offset  ] & 0xff) <<  8)
          | ((buffer[offset+1] & 0xff) <<  0);
     } else {
       assert(m_rdwLength == 4);
       dmxRecLen = 
           ((buffer[offset  ] & 0xff) << 24)
         | ((buffer[offset+1] & 0xff) << 16)
         | ((buffer[offset+2] & 0xff) <<  8)
         | ((buffer[offset+3] & 0xff) <<  0);
     }
     
     dmxRecLen += m_rdwLength;
     if (length < dmxRecLen) {
       break;
     }
     
     length -= dmxRecLen;
     offset += dmxRecLen;
     numRecordsFound++;
    }
    info[0] = numRecordsFound;
    info[1] = length;
  }
  
  @Override
  public void skipRecords(MemorySegment segment, long numRecordsToSkip,
      int[] info) {
    // Stops after numRecordsToSkip records or when the segment runs out. info[0] gets the number
    // skipped and info[1] the bytes after them; the int cast fits because each skipped record uses
    // at least two bytes of an int-length segment.
    long count = numRecordsToSkip;
    byte[] buffer = segment.buffer;
    int offset = segment.offset;
    int length = segment.length;
    while (count>0 && length >= m_rdwLength) {
      int dmxRecLen;
      if (m_rdwLength == 2) {
        dmxRecLen = 
              ((buffer[offset  ] & 0xff) <<  8)
            | ((buffer[offset+1] & 0xff) <<  0);
      } else {
        assert(m_rdwLength == 4);
        dmxRecLen = 
            ((buffer[offset  ] & 0xff) << 24)
          | ((buffer[offset+1] & 0xff) << 16)
          | ((buffer[offset+2] & 0xff) <<  8)
          | ((buffer[offset+3] & 0xff) <<  0);
      }

      dmxRecLen += m_rdwLength;
      if (length < dmxRecLen) {
        break;
      }
      
      length -= dmxRecLen;
      offset += dmxRecLen;
      count--;
    }
    info[0] = (int)(numRecordsToSkip - count);
    info[1] = length;
  }
  
  @Override
  public int writeRecord(RecordData recordData, OutputStream outputStream)
      throws IOException {
    // The total is computed once, used for writing and returned so callers can count bytes
    // written.
    int totalRecordLen = getTotalNumberOfBytesForRecord(recordData);
    writeRecordGivenTotalLength(recordData, outputStream, totalRecordLen);
    return totalRecordLen;
  }
  
  @Override
  public void writeRecordGivenTotalLength(RecordData recordData, OutputStream outputStream,
      int totalRecordLength) throws IOException {
    // The caller's total includes the header: a total of 105 with a 2-byte header writes 00 64 and
    // then 100 data bytes.
    int recordDataLen = totalRecordLength - m_rdwLength;
    // Data over the maximum throws when aborting is enabled, or when its length does not fit the header.
    if (recordDataLen > m_maxDataLength && m_abortLongRecord) {
      throw new IOException(HadoopMessageResource.getValue("MXRECLEN", recordDataLen, m_maxDataLength));
    }
    if (m_rdwLength == 2 && recordDataLen > 65535) {
      throw new IOException(HadoopMessageResource.getValue("MXRECLEN", recordDataLen, 65535));
    }
    
    // Most significant byte first, the same order scanForRecord decodes.
    if (m_rdwLength == 4) {
      outputStream.write((recordDataLen >>> 24) & 0xFF);
      outputStream.write((recordDataLen >>> 16) & 0xFF);
    }
    outputStream.write((recordDataLen >>>  8) & 0xFF);
    outputStream.write((recordDataLen >>>  0) & 0xFF);

    recordData.writeData(outputStream);
  }
  
  @Override
  public int getTotalNumberOfBytesForRecord(RecordData recordData) {
    // E.g. 10 data bytes give 12 with a 2-byte header or 14 with a 4-byte one.
    int recordDataLen = recordData.getDataLength();
    return recordDataLen + m_rdwLength;
  }
}
