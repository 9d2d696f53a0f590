/*
 * Gives each native text encoding code a Java constant. Each constant takes its code from the
 * SwigNext counter as it is built, so codes follow declaration order. swigValue yields a
 * constant's code, and swigToEnum maps a native code back.
 */
package com.melrotra.db2z.jni;

/**
 * Native text encodings. The constants take the values 0, 1, 2, ... in
 * declaration order, which are the ordinals of the Java API enum of the same name.
 */
public enum dmx_connector_Encoding {
  DMX_CONNECTOR_ENCODING_ASCII,
  DMX_CONNECTOR_ENCODING_LOCALE,
  DMX_CONNECTOR_ENCODING_EBCDIC,
  DMX_CONNECTOR_ENCODING_UTF8,
  DMX_CONNECTOR_ENCODING_UTF16,
  DMX_CONNECTOR_ENCODING_UTF16_BE,
  DMX_CONNECTOR_ENCODING_UTF16_LE,
  DMX_CONNECTOR_ENCODING_UTF32,
  DMX_CONNECTOR_ENCODING_UTF32_BE,
  DMX_CONNECTOR_ENCODING_UTF32_LE;

  public final int swigValue() {
    return swigValue;
  }

  public static dmx_connector_Encoding swigToEnum(int swigValue) {
    // getEnumConstants lists the constants in declaration order, so with the default codes index n
    // holds the constant whose code is n, and the fast path below always hits for 0 through 9.
    dmx_connector_Encoding[] swigValues = dmx_connector_Encoding.class.getEnumConstants();
    // Fast path when the value equals the ordinal. Otherwise a linear scan runs, and an unknown
    // value throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (dmx_connector_Encoding swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + dmx_connector_Encoding.class + " with value " + swigValue);
  }

  private dmx_connector_Encoding() {
    // Takes the counter and advances it, so DMX_CONNECTOR_ENCODING_ASCII gets 0 and
    // DMX_CONNECTOR_ENCODING_UTF32_LE gets 9.
    this.swigValue = SwigNext.next++;
  }

  private dmx_connector_Encoding(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private dmx_connector_Encoding(dmx_connector_Encoding swigEnum) {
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
