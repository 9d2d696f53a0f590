/*
 * Holds a handle to the top-level native connector object. It exposes version queries, list
 * queries and the factory for connection wrappers. Properties can be supplied at construction or
 * later through setProperties, and both routes pass only the DB2ConnectorProperties handle to
 * native code. List queries fill a caller-supplied ConnectorStringList and return an int from
 * native code; each also takes a DB2ConnectorMessageList by handle. getConnection hands back an
 * owning DMXCDCConnectionWrapper, or null when native code returns handle 0. delete or
 * finalization frees the connector once.
 */
package com.melrotra.db2z.jni;

public class DMXCDCConnectorWrapper {
  /**
   * Native connector address; 0 after delete.
   */
  private transient long swigCPtr;
  /**
   * True when this wrapper must free the native connector.
   */
  protected transient boolean swigCMemOwn;

  protected DMXCDCConnectorWrapper(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DMXCDCConnectorWrapper obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the native free and the handle zeroed afterwards, so the finalize
   * that follows an explicit delete does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        DB2ZConnectorModuleJNI.delete_DMXCDCConnectorWrapper(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public DMXCDCConnectorWrapper() {
    this(DB2ZConnectorModuleJNI.new_DMXCDCConnectorWrapper__SWIG_0(), true);
  }

  /**
   * The properties wrapper is passed with its handle; a null argument becomes handle 0.
   */
  public DMXCDCConnectorWrapper(DB2ConnectorProperties connectorProperties) {
    this(DB2ZConnectorModuleJNI.new_DMXCDCConnectorWrapper__SWIG_1(DB2ConnectorProperties.getCPtr(connectorProperties), connectorProperties), true);
  }

  /**
   * Sends the properties handle to the existing native connector instead of allocating a new one.
   */
  public void setProperties(DB2ConnectorProperties connectorProperties) {
    DB2ZConnectorModuleJNI.DMXCDCConnectorWrapper_setProperties(swigCPtr, this, DB2ConnectorProperties.getCPtr(connectorProperties), connectorProperties);
  }

  public String getAPIVersion() {
    // The three version getters return strings produced entirely by native code.
    return DB2ZConnectorModuleJNI.DMXCDCConnectorWrapper_getAPIVersion(swigCPtr, this);
  }

  public String getVersion() {
    return DB2ZConnectorModuleJNI.DMXCDCConnectorWrapper_getVersion(swigCPtr, this);
  }

  public String getLowestSupportedAPIVersion() {
    return DB2ZConnectorModuleJNI.DMXCDCConnectorWrapper_getLowestSupportedAPIVersion(swigCPtr, this);
  }

  public int getDataSources(ConnectorStringList dataSources, DB2ConnectorMessageList messages) {
    // The caller owns dataSources and messages; native code works on them through their handles
    // and the int result is returned unchanged.
    return DB2ZConnectorModuleJNI.DMXCDCConnectorWrapper_getDataSources(swigCPtr, this, ConnectorStringList.getCPtr(dataSources), dataSources, DB2ConnectorMessageList.getCPtr(messages), messages);
  }
  public DMXCDCConnectionWrapper getConnection(DB2ConnectorProperties properties, DB2ConnectorMessageList messages) {
    // Connection properties go to native code by handle, and the Java object is passed too so it
    // stays reachable during the call.
    long cPtr = DB2ZConnectorModuleJNI.DMXCDCConnectorWrapper_getConnection(swigCPtr, this, DB2ConnectorProperties.getCPtr(properties), properties, DB2ConnectorMessageList.getCPtr(messages), messages);
    // A zero handle becomes null; otherwise the returned wrapper owns the connection and frees it
    // on delete.
    return (cPtr == 0) ? null : new DMXCDCConnectionWrapper(cPtr, true);
  }

  /**
   * The connectorProperties argument here is separate from the properties held by the connector;
   * both its handle and the output list handle are passed.
   */
  public int getAgentList(DB2ConnectorProperties connectorProperties, ConnectorStringList dataSources, DB2ConnectorMessageList messages) {
    return DB2ZConnectorModuleJNI.DMXCDCConnectorWrapper_getAgentList(swigCPtr, this, DB2ConnectorProperties.getCPtr(connectorProperties), connectorProperties, ConnectorStringList.getCPtr(dataSources), dataSources, DB2ConnectorMessageList.getCPtr(messages), messages);
  }

  /**
   * Returns a string instead of filling a list; messages is still passed by handle.
   */
  public String getAgentInfo(DB2ConnectorProperties connectorProperties, DB2ConnectorMessageList messages) {
    return DB2ZConnectorModuleJNI.DMXCDCConnectorWrapper_getAgentInfo(swigCPtr, this, DB2ConnectorProperties.getCPtr(connectorProperties), connectorProperties, DB2ConnectorMessageList.getCPtr(messages), messages);
  }

  /**
   * The publisher, publisher-source and capture-source queries share one shape: properties in, a
   * caller-owned string list filled, and an int back.
   */
  public int getPublisherList(DB2ConnectorProperties connectorProperties, ConnectorStringList publishers, DB2ConnectorMessageList messages) {
    return DB2ZConnectorModuleJNI.DMXCDCConnectorWrapper_getPublisherList(swigCPtr, this, DB2ConnectorProperties.getCPtr(connectorProperties), connectorProperties, ConnectorStringList.getCPtr(publishers), publishers, DB2ConnectorMessageList.getCPtr(messages), messages);
  }

  public int getPublisherSourceList(DB2ConnectorProperties connectorProperties, ConnectorStringList sources, DB2ConnectorMessageList messages) {
    return DB2ZConnectorModuleJNI.DMXCDCConnectorWrapper_getPublisherSourceList(swigCPtr, this, DB2ConnectorProperties.getCPtr(connectorProperties), connectorProperties, ConnectorStringList.getCPtr(sources), sources, DB2ConnectorMessageList.getCPtr(messages), messages);
  }

  public int getCaptureSourceList(DB2ConnectorProperties connectorProperties, ConnectorStringList sources, DB2ConnectorMessageList messages) {
    return DB2ZConnectorModuleJNI.DMXCDCConnectorWrapper_getCaptureSourceList(swigCPtr, this, DB2ConnectorProperties.getCPtr(connectorProperties), connectorProperties, ConnectorStringList.getCPtr(sources), sources, DB2ConnectorMessageList.getCPtr(messages), messages);
  }

}
