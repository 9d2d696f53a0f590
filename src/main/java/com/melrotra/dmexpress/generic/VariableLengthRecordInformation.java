/*
 * Mutable holder for one record, made of a byte array slice given by offset and length plus a long
 * input offset. The fields are package-private, so code in this package can change them without
 * the setters.
 */
package com.melrotra.dmexpress.generic;

public class VariableLengthRecordInformation {
  byte[] m_buffer;
  int m_offset;
  int m_length;
  long m_inputOffset;

  public VariableLengthRecordInformation(byte[] buffer, int offset, int length, long inputOffset) {
    m_buffer = buffer;
    m_offset = offset;
    m_length = length;
    m_inputOffset = inputOffset;
  }

  /**
   * Returns the holder's own array, not a copy, so writes through it change the held record.
   */
  public final byte[] getBuffer() {
    return m_buffer;
  }

  public final int getOffset() {
    return m_offset;
  }

  public final int getLength() {
    return m_length;
  }

  public final long getInputOffset() {
    return m_inputOffset;
  }

  public void setInputOffset(long inputOffset) {
    this.m_inputOffset = inputOffset;
  }

  public void setOffset(int offset) {
    this.m_offset = offset;
  }

  public void setLength(int length) {
    this.m_length = length;
  }

  public void setBuffer(byte[] buffer) {
    this.m_buffer = buffer;
  } 
}
