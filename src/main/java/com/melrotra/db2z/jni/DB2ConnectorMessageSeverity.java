/*
 * Maps native severity integers to enum constants and back. Each constant carries its own
 * swigValue.
 */
package com.melrotra.db2z.jni;

public enum DB2ConnectorMessageSeverity {
  DB2CONNECTORMESSAGESEVERITY_INFORMATIONAL,
  DB2CONNECTORMESSAGESEVERITY_WARNING,
  DB2CONNECTORMESSAGESEVERITY_ERROR;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * The fast path indexes the array directly when the constant at that position has the same
   * value. For example, 2 selects swigValues[2], ERROR, whose value is 2. Otherwise a linear
   * search runs, and a value that no constant has throws IllegalArgumentException.
   */
  public static DB2ConnectorMessageSeverity swigToEnum(int swigValue) {
    DB2ConnectorMessageSeverity[] swigValues = DB2ConnectorMessageSeverity.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (DB2ConnectorMessageSeverity swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + DB2ConnectorMessageSeverity.class + " with value " + swigValue);
  }

  private DB2ConnectorMessageSeverity() {
    // The counter lives in a nested class because enum constructors may not read the enum's own
    // non-constant static fields. With this constructor the constants are numbered in declaration
    // order: INFORMATIONAL 0, WARNING 1, ERROR 2.
    this.swigValue = SwigNext.next++;
  }

  private DB2ConnectorMessageSeverity(int swigValue) {
    this.swigValue = swigValue;
    // An explicit value resets the counter, so later constants continue numbering from it.
    SwigNext.next = swigValue+1;
  }

  private DB2ConnectorMessageSeverity(DB2ConnectorMessageSeverity swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
