/*
 * Holds a handle to a native connection object, and each method forwards to DB2ZConnectorModuleJNI
 * with that handle. Listing methods fill a caller-supplied properties or string list in place and
 * return an int status from native code. Every method takes a DB2ConnectorMessageList and passes
 * its handle along with it. Input channels created here are owned by the returned wrapper, and
 * delete or finalization frees the connection once.
 */
package com.melrotra.db2z.jni;

public class DMXCDCConnectionWrapper {
  /**
   * Native connection address; zeroed by delete.
   */
  private transient long swigCPtr;
  /**
   * True when delete must free the native connection.
   */
  protected transient boolean swigCMemOwn;

  protected DMXCDCConnectionWrapper(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DMXCDCConnectionWrapper obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Clears ownership before the native free and zeroes the handle afterwards, so repeated calls
   * and finalize cannot free twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        DB2ZConnectorModuleJNI.delete_DMXCDCConnectionWrapper(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public DMXCDCConnectionWrapper() {
    this(DB2ZConnectorModuleJNI.new_DMXCDCConnectionWrapper__SWIG_0(), true);
  }

  /**
   * A null properties argument is passed as handle 0.
   */
  public DMXCDCConnectionWrapper(DB2ConnectorProperties connectionProperties) {
    this(DB2ZConnectorModuleJNI.new_DMXCDCConnectionWrapper__SWIG_1(DB2ConnectorProperties.getCPtr(connectionProperties), connectionProperties), true);
  }

  public int listObjects(DB2ConnectorProperties objects, DB2ConnectorMessageList messages) {
    // Each Java argument is passed beside its handle so it stays reachable, and its finalizer
    // cannot free it, while native code uses it.
    return DB2ZConnectorModuleJNI.DMXCDCConnectionWrapper_listObjects__SWIG_0(swigCPtr, this, DB2ConnectorProperties.getCPtr(objects), objects, DB2ConnectorMessageList.getCPtr(messages), messages);
  }

  public int listObjects(ConnectorStringList objects, DB2ConnectorMessageList messages) {
    return DB2ZConnectorModuleJNI.DMXCDCConnectionWrapper_listObjects__SWIG_1(swigCPtr, this, ConnectorStringList.getCPtr(objects), objects, DB2ConnectorMessageList.getCPtr(messages), messages);
  }

  public DMXCDCInputChannelWrapper createInputChannel(DB2ConnectorMessageList messages) {
    long cPtr = DB2ZConnectorModuleJNI.DMXCDCConnectionWrapper_createInputChannel__SWIG_0(swigCPtr, this, DB2ConnectorMessageList.getCPtr(messages), messages);
    // A zero handle becomes null; otherwise the new wrapper owns the channel and frees it on its
    // own delete.
    return (cPtr == 0) ? null : new DMXCDCInputChannelWrapper(cPtr, true);
  }

  public DMXCDCInputChannelWrapper createInputChannel(String objectIdentifier, DB2ConnectorMessageList messages) {
    // Same as the other overload but passes the object identifier string through to native code.
    long cPtr = DB2ZConnectorModuleJNI.DMXCDCConnectionWrapper_createInputChannel__SWIG_1(swigCPtr, this, objectIdentifier, DB2ConnectorMessageList.getCPtr(messages), messages);
    return (cPtr == 0) ? null : new DMXCDCInputChannelWrapper(cPtr, true);
  }

  public int closeConnection(DB2ConnectorMessageList messages) {
    return DB2ZConnectorModuleJNI.DMXCDCConnectionWrapper_closeConnection(swigCPtr, this, DB2ConnectorMessageList.getCPtr(messages), messages);
  }

  public String getMetadataAsJson(DB2ConnectorMessageList messages) {
    return DB2ZConnectorModuleJNI.DMXCDCConnectionWrapper_getMetadataAsJson(swigCPtr, this, DB2ConnectorMessageList.getCPtr(messages), messages);
  }

}
