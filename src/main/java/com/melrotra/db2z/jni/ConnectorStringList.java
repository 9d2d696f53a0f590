/*
 * SWIG proxy for a native list of strings. It stores the native pointer and a flag saying whether
 * this Java object owns the native memory, and every method forwards the pointer to
 * DB2ZConnectorModuleJNI.
 */
package com.melrotra.db2z.jni;

public class ConnectorStringList {
  private transient long swigCPtr;
	
protected transient boolean swigCMemOwn;

protected ConnectorStringList(long cPtr, boolean cMemoryOwn) {
  swigCMemOwn = cMemoryOwn;
  swigCPtr = cPtr;
}

/**
 * A null object maps to pointer 0, which is what native calls receive for a null argument.
 */
protected static long getCPtr(ConnectorStringList obj) {
  return (obj == null) ? 0 : obj.swigCPtr;
}

protected void finalize() {
  delete();
}

/**
 * Frees the native list only when this object owns it, and always zeroes the pointer, so a second
 * delete or the finalizer does nothing more. The method is synchronized so a concurrent delete and
 * finalize cannot free the list twice.
 */
public synchronized void delete() {
  if (swigCPtr != 0) {
    if (swigCMemOwn) {
      swigCMemOwn = false;
      DB2ZConnectorModuleJNI.delete_ConnectorStringList(swigCPtr);
    }
    swigCPtr = 0;
  }
}

/**
 * The public constructors create a new native list that this object owns and frees on delete.
 */
public ConnectorStringList() {
  this(DB2ZConnectorModuleJNI.new_ConnectorStringList__SWIG_0(), true);
}

public ConnectorStringList(long n) {
  this(DB2ZConnectorModuleJNI.new_ConnectorStringList__SWIG_1(n), true);
}

public long size() {
  return DB2ZConnectorModuleJNI.ConnectorStringList_size(swigCPtr, this);
}

public long capacity() {
  return DB2ZConnectorModuleJNI.ConnectorStringList_capacity(swigCPtr, this);
}

public void reserve(long n) {
  DB2ZConnectorModuleJNI.ConnectorStringList_reserve(swigCPtr, this, n);
}

public boolean isEmpty() {
  return DB2ZConnectorModuleJNI.ConnectorStringList_isEmpty(swigCPtr, this);
}

public void clear() {
  DB2ZConnectorModuleJNI.ConnectorStringList_clear(swigCPtr, this);
}

public void add(String x) {
  DB2ZConnectorModuleJNI.ConnectorStringList_add(swigCPtr, this, x);
}

public String get(int i) {
  return DB2ZConnectorModuleJNI.ConnectorStringList_get(swigCPtr, this, i);
}

public void set(int i, String val) {
  DB2ZConnectorModuleJNI.ConnectorStringList_set(swigCPtr, this, i, val);
}

}
