package com.melrotra.db2z.jni;

/**
 * Enum whose constants take their integer codes from native getters when the enum class
 * initializes. swigValue exposes a code, and swigToEnum maps a code back to its constant. The
 * nested counter lets a constant declared without a value follow the previous one.
 */
public enum SQDMessageCode {
  SQDMESSAGECODE_UNKNNOWN(DB2ZConnectorModuleJNI.SQDMESSAGECODE_UNKNNOWN_get()),
  SQDMESSAGECODE_SQDLIB_MEMORY_ERROR(DB2ZConnectorModuleJNI.SQDMESSAGECODE_SQDLIB_MEMORY_ERROR_get()),
  SQDMESSAGECODE_SQDLIB_INVALID_URL_ERROR(DB2ZConnectorModuleJNI.SQDMESSAGECODE_SQDLIB_INVALID_URL_ERROR_get()),
  SQDMESSAGECODE_SQDLIB_TARGET_ERROR(DB2ZConnectorModuleJNI.SQDMESSAGECODE_SQDLIB_TARGET_ERROR_get()),
  SQDMESSAGECODE_SQDLIB_CANNOT_CONNECT(DB2ZConnectorModuleJNI.SQDMESSAGECODE_SQDLIB_CANNOT_CONNECT_get()),
  SQDMESSAGECODE_SQDLIB_NOT_AUTHORIZED(DB2ZConnectorModuleJNI.SQDMESSAGECODE_SQDLIB_NOT_AUTHORIZED_get()),
  SQDMESSAGECODE_SQDLIB_TRANSFER_ERROR(DB2ZConnectorModuleJNI.SQDMESSAGECODE_SQDLIB_TRANSFER_ERROR_get()),
  SQDMESSAGECODE_SQDLIB_TIMED_OUT(DB2ZConnectorModuleJNI.SQDMESSAGECODE_SQDLIB_TIMED_OUT_get()),
  SQDMESSAGECODE_SQDLIB_CLOSED(DB2ZConnectorModuleJNI.SQDMESSAGECODE_SQDLIB_CLOSED_get()),
  SQDMESSAGECODE_SQDLIB_NET_ERROR(DB2ZConnectorModuleJNI.SQDMESSAGECODE_SQDLIB_NET_ERROR_get()),
  SQDMESSAGECODE_SQDLIB_NACL_SETUP_ERROR(DB2ZConnectorModuleJNI.SQDMESSAGECODE_SQDLIB_NACL_SETUP_ERROR_get());

  public final int swigValue() { return code; }

  public static SQDMessageCode swigToEnum(int code) {
    SQDMessageCode[] values = SQDMessageCode.class.getEnumConstants();
    // Fast path when codes match declaration positions, for example code 3 returning values[3] if
    // its code is 3. Any other code falls through to a linear scan.
    if ((code < values.length) && (code >= 0) && (values[code].code == code)) {
      return values[code];
    }
    for (SQDMessageCode value : SQDMessageCode.class.getEnumConstants())
      if (value.code == code)
        return value;
    // Reached only when no constant carries the code.
    throw new IllegalArgumentException("No enum " + SQDMessageCode.class + " with value " + code);
  }

  @SuppressWarnings("unused")
  private SQDMessageCode(int code) {
    this.code = code;
    // Advances the counter past this code, so native value 7 makes the next implicit code 8.
    ValueCounter.next = code + 1;
  }

  @SuppressWarnings("unused")
  private SQDMessageCode(SQDMessageCode prev) {
    // Shares prev's code, and the counter continues after it.
    code = prev.code;
    ValueCounter.next = code + 1;
  }

  @SuppressWarnings("unused")
  private SQDMessageCode() {
    // Takes the counter's value, then increments it for the next constant.
    code = ValueCounter.next++;
  }

  private final int code;

  @SuppressWarnings("unused")
  private static class ValueCounter {
    private static int next = 0;
  }
}
