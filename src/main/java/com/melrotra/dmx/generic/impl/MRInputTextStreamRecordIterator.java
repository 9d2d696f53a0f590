/*
 * Reads variable-length records from standard input into one reused DMXRecordData, and next
 * decodes the current record as a UTF-8 string.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmexpress.generic.DMXRecordData;
import com.melrotra.dmexpress.generic.InputStreamRecordIterator;
import com.melrotra.dmexpress.generic.MemorySegment;
import com.melrotra.dmexpress.generic.VariableLengthRecordFormat;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

/**
 * Iterates over the variable-length records read from standard input,
 * returning each record as a UTF-8 string.
 */
public class MRInputTextStreamRecordIterator implements Iterator<String> {

  private InputStreamRecordIterator inputIterator;
  private DMXRecordData hadoopMapperRecord;
  private MemorySegment recordBuffer;


  public MRInputTextStreamRecordIterator(int maxRecordLength, int inputBufferSize) {
    inputIterator =
        new InputStreamRecordIterator(System.in, inputBufferSize,
            new VariableLengthRecordFormat(maxRecordLength, true));
    hadoopMapperRecord = new DMXRecordData();
    recordBuffer = new MemorySegment();
  }

  /**
   * Consumes a record on every call, so calling it twice without next skips a record.
   */
  @Override
  public boolean hasNext() {

    return inputIterator.next(hadoopMapperRecord);
  }

  /**
   * Copies the current record's data into the reusable recordBuffer and decodes it as UTF-8, so it
   * must follow a hasNext that returned true. UTF-8 is a charset every Java runtime supports, so
   * the catch leaves value null only if decoding cannot find it.
   */
  @Override
  public String next() {
    hadoopMapperRecord.getData(recordBuffer);
    String value = null;
    try {
      value = recordBuffer.getString("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return value;
  }

  @Override
  public void remove() {
    // Do nothing
  }
}
