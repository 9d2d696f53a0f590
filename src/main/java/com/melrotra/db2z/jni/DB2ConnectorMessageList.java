/*
 * SWIG proxy for a native list of DB2ConnectorMessage, using the same pointer and ownership scheme
 * as ConnectorStringList. The list owns its elements, and get hands out views into it.
 */
package com.melrotra.db2z.jni;

public class DB2ConnectorMessageList {
  private transient long swigCPtr;

  protected transient boolean swigCMemOwn;

  protected DB2ConnectorMessageList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DB2ConnectorMessageList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        DB2ZConnectorModuleJNI.delete_DB2ConnectorMessageList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public DB2ConnectorMessageList() {
    this(DB2ZConnectorModuleJNI.new_DB2ConnectorMessageList__SWIG_0(), true);
  }

  public DB2ConnectorMessageList(long n) {
    this(DB2ZConnectorModuleJNI.new_DB2ConnectorMessageList__SWIG_1(n), true);
  }

  public long size() {
    return DB2ZConnectorModuleJNI.DB2ConnectorMessageList_size(swigCPtr, this);
  }

  public long capacity() {
    return DB2ZConnectorModuleJNI.DB2ConnectorMessageList_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    DB2ZConnectorModuleJNI.DB2ConnectorMessageList_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return DB2ZConnectorModuleJNI.DB2ConnectorMessageList_isEmpty(swigCPtr, this);
  }

  public void clear() {
    DB2ZConnectorModuleJNI.DB2ConnectorMessageList_clear(swigCPtr, this);
  }

  public void add(DB2ConnectorMessage x) {
    // Passes the element's pointer, which is 0 for null, along with the Java object.
    DB2ZConnectorModuleJNI.DB2ConnectorMessageList_add(swigCPtr, this, DB2ConnectorMessage.getCPtr(x), x);
  }

  public DB2ConnectorMessage get(int i) {
    // The returned wrapper does not own the element, so deleting it leaves the list intact, and it
    // refers to memory the list still owns.
    return new DB2ConnectorMessage(DB2ZConnectorModuleJNI.DB2ConnectorMessageList_get(swigCPtr, this, i), false);
  }

  public void set(int i, DB2ConnectorMessage val) {
    DB2ZConnectorModuleJNI.DB2ConnectorMessageList_set(swigCPtr, this, i, DB2ConnectorMessage.getCPtr(val), val);
  }

}
