/*
 * Holds a handle to a native list of field wrappers, with size, capacity, reserve, clear and
 * indexed access. Elements go in through add and set by handle. Elements come out of get as
 * non-owning views, or null when native code returns handle 0. The list is owned when constructed
 * here and freed once by delete or finalization.
 */
package com.melrotra.db2z.jni;

public class DMXCDCFieldList {
  /**
   * Native list address; zeroed by delete.
   */
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected DMXCDCFieldList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DMXCDCFieldList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Clears ownership before the native free, so repeated calls are harmless.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        DB2ZConnectorModuleJNI.delete_DMXCDCFieldList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public DMXCDCFieldList() {
    this(DB2ZConnectorModuleJNI.new_DMXCDCFieldList__SWIG_0(), true);
  }

  public DMXCDCFieldList(long n) {
    // n is forwarded unchanged to native code as the initial list size.
    this(DB2ZConnectorModuleJNI.new_DMXCDCFieldList__SWIG_1(n), true);
  }

  public long size() {
    return DB2ZConnectorModuleJNI.DMXCDCFieldList_size(swigCPtr, this);
  }

  public long capacity() {
    return DB2ZConnectorModuleJNI.DMXCDCFieldList_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    DB2ZConnectorModuleJNI.DMXCDCFieldList_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return DB2ZConnectorModuleJNI.DMXCDCFieldList_isEmpty(swigCPtr, this);
  }

  public void clear() {
    DB2ZConnectorModuleJNI.DMXCDCFieldList_clear(swigCPtr, this);
  }

  public void add(DMXCDCFieldWrapper x) {
    // Sends the field's handle, 0 for null, and keeps the field object reachable during the call.
    DB2ZConnectorModuleJNI.DMXCDCFieldList_add(swigCPtr, this, DMXCDCFieldWrapper.getCPtr(x), x);
  }

  public DMXCDCFieldWrapper get(int i) {
    long cPtr = DB2ZConnectorModuleJNI.DMXCDCFieldList_get(swigCPtr, this, i);
    // A zero handle yields null; otherwise the view is non-owning and its delete never frees the
    // element.
    return (cPtr == 0) ? null : new DMXCDCFieldWrapper(cPtr, false);
  }

  public void set(int i, DMXCDCFieldWrapper val) {
    DB2ZConnectorModuleJNI.DMXCDCFieldList_set(swigCPtr, this, i, DMXCDCFieldWrapper.getCPtr(val), val);
  }

}
