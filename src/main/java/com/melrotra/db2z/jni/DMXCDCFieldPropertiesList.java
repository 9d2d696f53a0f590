/*
 * Holds a handle to a native list of field-properties wrappers, with size, capacity, reserve,
 * clear, add, get and set. Indexes are int while sizes are long. add and set pass element handles
 * to native code. get wraps whatever handle comes back as a non-owning view. The list is owned
 * when built here and freed once by delete or finalization.
 */
package com.melrotra.db2z.jni;

public class DMXCDCFieldPropertiesList {
  /**
   * Native list address; 0 once deleted.
   */
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected DMXCDCFieldPropertiesList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DMXCDCFieldPropertiesList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Ownership is dropped before the native free and the handle zeroed after, so later calls and
   * finalize do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        DB2ZConnectorModuleJNI.delete_DMXCDCFieldPropertiesList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public DMXCDCFieldPropertiesList() {
    this(DB2ZConnectorModuleJNI.new_DMXCDCFieldPropertiesList__SWIG_0(), true);
  }

  public DMXCDCFieldPropertiesList(long n) {
    // n is forwarded unchanged to native code as the initial list size.
    this(DB2ZConnectorModuleJNI.new_DMXCDCFieldPropertiesList__SWIG_1(n), true);
  }

  public long size() {
    return DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesList_size(swigCPtr, this);
  }

  public long capacity() {
    return DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesList_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesList_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesList_isEmpty(swigCPtr, this);
  }

  public void clear() {
    DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesList_clear(swigCPtr, this);
  }

  public void add(DMXCDCFieldPropertiesWrapper x) {
    // Passes the element's handle, 0 for null, and keeps the Java element reachable during the
    // call.
    DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesList_add(swigCPtr, this, DMXCDCFieldPropertiesWrapper.getCPtr(x), x);
  }

  public DMXCDCFieldPropertiesWrapper get(int i) {
    // The returned handle is wrapped directly, with no zero check and ownership false, so the
    // wrapper's delete never frees the element.
    return new DMXCDCFieldPropertiesWrapper(DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesList_get(swigCPtr, this, i), false);
  }

  public void set(int i, DMXCDCFieldPropertiesWrapper val) {
    DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesList_set(swigCPtr, this, i, DMXCDCFieldPropertiesWrapper.getCPtr(val), val);
  }

}
