/*
 * Holds a handle to a native list of data messages, with size, capacity, reserve, clear and
 * indexed get and set. Sizes and capacities are long, while indexes are int. add and set pass an
 * element's handle, and get returns a non-owning view, or null for handle 0. The list itself is
 * owned when built here and freed once by delete or finalization.
 */
package com.melrotra.db2z.jni;

public class DMXCDCDataMessageList {
  /**
   * Native list address; 0 after delete.
   */
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected DMXCDCDataMessageList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DMXCDCDataMessageList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the native free so finalize after an explicit delete does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        DB2ZConnectorModuleJNI.delete_DMXCDCDataMessageList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public DMXCDCDataMessageList() {
    this(DB2ZConnectorModuleJNI.new_DMXCDCDataMessageList__SWIG_0(), true);
  }

  public DMXCDCDataMessageList(long n) {
    // Passes n straight to native code for the initial size of the list.
    this(DB2ZConnectorModuleJNI.new_DMXCDCDataMessageList__SWIG_1(n), true);
  }

  public long size() {
    return DB2ZConnectorModuleJNI.DMXCDCDataMessageList_size(swigCPtr, this);
  }

  public long capacity() {
    return DB2ZConnectorModuleJNI.DMXCDCDataMessageList_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    DB2ZConnectorModuleJNI.DMXCDCDataMessageList_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return DB2ZConnectorModuleJNI.DMXCDCDataMessageList_isEmpty(swigCPtr, this);
  }

  public void clear() {
    DB2ZConnectorModuleJNI.DMXCDCDataMessageList_clear(swigCPtr, this);
  }

  public void add(DMXCDCDataMessage x) {
    // Passes the message handle, or 0 for null, with the message object kept reachable during the
    // call.
    DB2ZConnectorModuleJNI.DMXCDCDataMessageList_add(swigCPtr, this, DMXCDCDataMessage.getCPtr(x), x);
  }

  public DMXCDCDataMessage get(int i) {
    long cPtr = DB2ZConnectorModuleJNI.DMXCDCDataMessageList_get(swigCPtr, this, i);
    // The returned wrapper does not own the element, so deleting it leaves the list intact.
    return (cPtr == 0) ? null : new DMXCDCDataMessage(cPtr, false);
  }

  public void set(int i, DMXCDCDataMessage val) {
    DB2ZConnectorModuleJNI.DMXCDCDataMessageList_set(swigCPtr, this, i, DMXCDCDataMessage.getCPtr(val), val);
  }

}
