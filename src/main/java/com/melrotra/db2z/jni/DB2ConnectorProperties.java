/*
 * Holds string key/value pairs in a native object that this class reaches through a handle. The
 * constructors allocate that object and own it. Each accessor forwards to DB2ZConnectorModuleJNI
 * with the handle, and delete or finalization frees the object at most once. A
 * java.util.Properties can be copied in entry by entry through setProperties, which the Properties
 * constructor calls right after allocation.
 */
package com.melrotra.db2z.jni;

import java.util.Enumeration;
import java.util.Properties;

/**
 * String key/value properties held by the native connector.
 */
public class DB2ConnectorProperties {
  /**
   * Address of the native object; 0 after delete, and every later call then passes 0 to native
   * code.
   */
  private transient long swigCPtr;
  /**
   * True only when this wrapper must free the native object itself.
   */
  protected transient boolean swigCMemOwn;

  protected DB2ConnectorProperties(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Maps a null wrapper to handle 0 so it can be passed to native calls.
   */
  protected static long getCPtr(DB2ConnectorProperties obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Frees at most once: the ownership flag is cleared before the native free and the handle is
   * zeroed even for non-owning wrappers, so a second call or the later finalize does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        DB2ZConnectorModuleJNI.delete_DB2ConnectorProperties(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public DB2ConnectorProperties() {
    this(DB2ZConnectorModuleJNI.new_DB2ConnectorProperties(), true);
  }

  public String getProperty(String key) {
    return DB2ZConnectorModuleJNI.DB2ConnectorProperties_getProperty__SWIG_0(swigCPtr, this, key);
  }

  public String getProperty(String key, String defaultValue) {
    return DB2ZConnectorModuleJNI.DB2ConnectorProperties_getProperty__SWIG_1(swigCPtr, this, key, defaultValue);
  }

  public void setProperty(String key, String value) {
    DB2ZConnectorModuleJNI.DB2ConnectorProperties_setProperty(swigCPtr, this, key, value);
  }

  public void getAllKeys(ConnectorStringList keys) {
    DB2ZConnectorModuleJNI.DB2ConnectorProperties_getAllKeys(swigCPtr, this, ConnectorStringList.getCPtr(keys), keys);
  }

  /**
   * Wrapped with ownership false, so deleting the returned map never frees its native memory.
   */
  public MapOfStringToString getAllProperties() {
    return new MapOfStringToString(DB2ZConnectorModuleJNI.DB2ConnectorProperties_getAllProperties(swigCPtr, this), false);
  }

  public DB2ConnectorProperties(Properties prop)
  {
	  // this() allocates the owned native store before any key is copied into it.
	  this();
	  setProperties(prop);
  }
  
  public void setProperties(Properties prop)
  {
	  Enumeration<?> elementKeys = prop.keys();
	  while (elementKeys.hasMoreElements()) {
		  // Each key is cast to String, so a non-String key throws ClassCastException; a
		  // non-String value comes back from getProperty as null.
		  String key=(String)elementKeys.nextElement();
		  this.setProperty(key, prop.getProperty(key));		  
	  }
  }

}
