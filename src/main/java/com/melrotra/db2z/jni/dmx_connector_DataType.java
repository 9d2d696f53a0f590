/*
 * Gives each native data type code a Java constant. The no-argument constructor stamps each
 * constant with the next value of the SwigNext counter, so codes follow declaration order.
 * swigValue reads a constant's code, and swigToEnum turns a native code back into its constant.
 */
package com.melrotra.db2z.jni;

/**
 * Native field data types. The constants take the values 0, 1, 2, ... in
 * declaration order, which are the ordinals of the Java API enum of the same name.
 */
public enum dmx_connector_DataType {
  DMX_CONNECTOR_DATA_TYPE_INT,
  DMX_CONNECTOR_DATA_TYPE_UINT,
  DMX_CONNECTOR_DATA_TYPE_FLOAT,
  DMX_CONNECTOR_DATA_TYPE_DOUBLE,
  DMX_CONNECTOR_DATA_TYPE_TEXT,
  DMX_CONNECTOR_DATA_TYPE_DATETIME,
  DMX_CONNECTOR_DATA_TYPE_DECIMAL,
  DMX_CONNECTOR_DATA_TYPE_PACKED,
  DMX_CONNECTOR_DATA_TYPE_BINARY,
  DMX_CONNECTOR_DATA_TYPE_BLOB,
  DMX_CONNECTOR_DATA_TYPE_INT64,
  DMX_CONNECTOR_DATA_TYPE_UINT64;

  public final int swigValue() {
    return swigValue;
  }

  public static dmx_connector_DataType swigToEnum(int swigValue) {
    dmx_connector_DataType[] swigValues = dmx_connector_DataType.class.getEnumConstants();
    // Fast path when the value equals the ordinal. Otherwise a linear scan runs, and an unknown
    // value throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (dmx_connector_DataType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + dmx_connector_DataType.class + " with value " + swigValue);
  }

  private dmx_connector_DataType() {
    // Takes the counter and advances it, so DMX_CONNECTOR_DATA_TYPE_INT gets 0 and
    // DMX_CONNECTOR_DATA_TYPE_UINT64 gets 11.
    this.swigValue = SwigNext.next++;
  }

  private dmx_connector_DataType(int swigValue) {
    this.swigValue = swigValue;
    // Moves the counter past an explicit value, so a following no-argument constant continues from
    // it: a constant given 20 makes the next one 21.
    SwigNext.next = swigValue+1;
  }

  private dmx_connector_DataType(dmx_connector_DataType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * The counter lives in a nested class because enum constructors may not read the enum's own
   * static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
