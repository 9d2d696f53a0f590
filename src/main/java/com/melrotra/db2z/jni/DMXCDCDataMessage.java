/*
 * Holds a handle to one native change-data message and reads its fields through
 * DB2ZConnectorModuleJNI. The boolean tests report the message kind and the source kind. The
 * string getters return identifiers and timestamps formatted by native code. The first and second
 * records come back as non-owning wrappers. Only a message built with the public constructor is
 * owned here; messages taken from a DMXCDCDataMessageList are not.
 */
package com.melrotra.db2z.jni;

public class DMXCDCDataMessage {
  /**
   * Native message address; 0 after delete.
   */
  private transient long swigCPtr;
  /**
   * False for messages obtained from a list, so deleting those wrappers never frees list elements.
   */
  protected transient boolean swigCMemOwn;

  protected DMXCDCDataMessage(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DMXCDCDataMessage obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Frees only owned messages and zeroes the handle in every case, so a second call or finalize is
   * a no-op.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        DB2ZConnectorModuleJNI.delete_DMXCDCDataMessage(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Allocates a new native message that this wrapper owns.
   */
  public DMXCDCDataMessage() {
    this(DB2ZConnectorModuleJNI.new_DMXCDCDataMessage(), true);
  }

  /**
   * Each is* method forwards to native code; no state is cached on the Java side.
   */
  public boolean isRecordMessage() {
    return DB2ZConnectorModuleJNI.DMXCDCDataMessage_isRecordMessage(swigCPtr, this);
  }

  public boolean isMetadataMessage() {
    return DB2ZConnectorModuleJNI.DMXCDCDataMessage_isMetadataMessage(swigCPtr, this);
  }

  public boolean isCommitMessage() {
    return DB2ZConnectorModuleJNI.DMXCDCDataMessage_isCommitMessage(swigCPtr, this);
  }

  public boolean isDB2ZOSMessage() {
    return DB2ZConnectorModuleJNI.DMXCDCDataMessage_isDB2ZOSMessage(swigCPtr, this);
  }

  public boolean isVSAMMessage() {
    return DB2ZConnectorModuleJNI.DMXCDCDataMessage_isVSAMMessage(swigCPtr, this);
  }

  public boolean isUpdateRecordMessage() {
    return DB2ZConnectorModuleJNI.DMXCDCDataMessage_isUpdateRecordMessage(swigCPtr, this);
  }

  public boolean isInsertRecordMessage() {
    return DB2ZConnectorModuleJNI.DMXCDCDataMessage_isInsertRecordMessage(swigCPtr, this);
  }

  public boolean isDeleteRecordMessage() {
    return DB2ZConnectorModuleJNI.DMXCDCDataMessage_isDeleteRecordMessage(swigCPtr, this);
  }

  public String getUniqueOfWorkHex() {
    // The hex getters return strings already formatted by native code.
    return DB2ZConnectorModuleJNI.DMXCDCDataMessage_getUniqueOfWorkHex(swigCPtr, this);
  }

  public String getLogSequenceNumberInHex() {
    return DB2ZConnectorModuleJNI.DMXCDCDataMessage_getLogSequenceNumberInHex(swigCPtr, this);
  }

  public String getCommitLogSequenceNumberInHex() {
    return DB2ZConnectorModuleJNI.DMXCDCDataMessage_getCommitLogSequenceNumberInHex(swigCPtr, this);
  }

  public String getTransactionDateTime() {
    return DB2ZConnectorModuleJNI.DMXCDCDataMessage_getTransactionDateTime(swigCPtr, this);
  }

  public String getRecordActionIndicator(boolean isFirstRecord) {
    // The flag is forwarded unchanged to native code.
    return DB2ZConnectorModuleJNI.DMXCDCDataMessage_getRecordActionIndicator(swigCPtr, this, isFirstRecord);
  }

  public String getObjectName() {
    return DB2ZConnectorModuleJNI.DMXCDCDataMessage_getObjectName(swigCPtr, this);
  }

  public String getAuthenticaionId() {
    return DB2ZConnectorModuleJNI.DMXCDCDataMessage_getAuthenticaionId(swigCPtr, this);
  }

  public DMXCDCRecordWrapper getFirstRecord() {
    long cPtr = DB2ZConnectorModuleJNI.DMXCDCDataMessage_getFirstRecord(swigCPtr, this);
    // Returns null for handle 0; otherwise the wrapper does not own the record, so its delete only
    // clears the handle and never frees it.
    return (cPtr == 0) ? null : new DMXCDCRecordWrapper(cPtr, false);
  }

  public DMXCDCRecordWrapper getSecondRecord() {
    long cPtr = DB2ZConnectorModuleJNI.DMXCDCDataMessage_getSecondRecord(swigCPtr, this);
    return (cPtr == 0) ? null : new DMXCDCRecordWrapper(cPtr, false);
  }

}
