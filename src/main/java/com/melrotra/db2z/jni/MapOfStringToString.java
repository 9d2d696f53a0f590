/*
 * Wraps a native string-to-string map behind a numeric handle, forwarding every operation to a
 * static JNI function together with the handle and this wrapper. The native map is freed at most
 * once, through delete, which finalize also calls. Copies made with the copy constructor are owned
 * by their new wrapper.
 */
package com.melrotra.db2z.jni;

public class MapOfStringToString {
  /**
   * Native handle; zero means no map is attached, either because zero was passed in or because
   * delete already ran.
   */
  private transient long nativePtr;
  /**
   * True only while this wrapper must free the native map; it is cleared before the free so a
   * repeated delete skips the native call.
   */
  protected transient boolean ownsMemory;

  protected MapOfStringToString(long cPtr, boolean cMemoryOwn) {
    ownsMemory = cMemoryOwn;
    nativePtr = cPtr;
  }

  protected static long getCPtr(MapOfStringToString obj) {
    // A null wrapper yields handle 0 instead of throwing a NullPointerException.
    return obj == null ? 0 : obj.nativePtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (nativePtr != 0) {
      if (ownsMemory) {
        ownsMemory = false;
        DB2ZConnectorModuleJNI.delete_MapOfStringToString(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public MapOfStringToString() {
    this(DB2ZConnectorModuleJNI.new_MapOfStringToString__SWIG_0(), true);
  }

  public MapOfStringToString(MapOfStringToString arg0) {
    // The map built from arg0's handle is owned by the new wrapper.
    this(DB2ZConnectorModuleJNI.new_MapOfStringToString__SWIG_1(getCPtr(arg0), arg0), true);
  }

  public long size() {
    return DB2ZConnectorModuleJNI.MapOfStringToString_size(nativePtr, this);
  }

  public boolean empty() {
    return DB2ZConnectorModuleJNI.MapOfStringToString_empty(nativePtr, this);
  }

  public void clear() {
    DB2ZConnectorModuleJNI.MapOfStringToString_clear(nativePtr, this);
  }

  public String get(String key) {
    return DB2ZConnectorModuleJNI.MapOfStringToString_get(nativePtr, this, key);
  }

  public void set(String key, String x) {
    DB2ZConnectorModuleJNI.MapOfStringToString_set(nativePtr, this, key, x);
  }

  public void del(String key) {
    DB2ZConnectorModuleJNI.MapOfStringToString_del(nativePtr, this, key);
  }

  public boolean has_key(String key) {
    return DB2ZConnectorModuleJNI.MapOfStringToString_has_key(nativePtr, this, key);
  }

}
