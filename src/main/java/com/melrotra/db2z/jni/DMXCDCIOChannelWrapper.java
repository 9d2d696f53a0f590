/*
 * Java side of a native I/O channel, covering field description, I/O initialization from field
 * names and properties, message acknowledgement, a keep-alive and close. Every method forwards to
 * a native call with this wrapper's pointer and the pointers of its list arguments, returns the
 * native int result, and collects diagnostics in the caller's message list. Its only constructor
 * is protected, so instances come from a subclass or from code that already holds a native
 * pointer. DMXCDCInputChannelWrapper overrides every operation shown here.
 */
package com.melrotra.db2z.jni;

public class DMXCDCIOChannelWrapper {
    protected transient boolean swigCMemOwn;
    /**
     * The base-class view of the native object; a subclass passes an upcast address in here and
     * keeps its own address separately.
     */
    private transient long swigCPtr;

    protected DMXCDCIOChannelWrapper(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(DMXCDCIOChannelWrapper obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    protected void finalize() {
        this.delete();
    }

    /**
     * Frees only when owned. A subclass clears the shared ownership flag in its own delete before
     * calling this one, so the object is not freed twice.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                DB2ZConnectorModuleJNI.delete_DMXCDCIOChannelWrapper(this.swigCPtr);
            }

            this.swigCPtr = 0L;
        }

    }

    /**
     * A null list argument is sent as address 0 by its getCPtr.
     */
    public int getFields(DMXCDCFieldPropertiesList fieldProperties, DB2ConnectorMessageList messages) {
        return DB2ZConnectorModuleJNI.DMXCDCIOChannelWrapper_getFields__SWIG_0(this.swigCPtr, this, DMXCDCFieldPropertiesList.getCPtr(fieldProperties), fieldProperties, DB2ConnectorMessageList.getCPtr(messages), messages);
    }

    public int getFields(String objectName, DMXCDCFieldPropertiesList fieldProperties, DB2ConnectorMessageList messages) {
        return DB2ZConnectorModuleJNI.DMXCDCIOChannelWrapper_getFields__SWIG_1(this.swigCPtr, this, objectName, DMXCDCFieldPropertiesList.getCPtr(fieldProperties), fieldProperties, DB2ConnectorMessageList.getCPtr(messages), messages);
    }

    /**
     * Takes field names here; the input-channel subclass adds an overload that takes field
     * properties instead.
     */
    public int initializeIO(ConnectorStringList fieldNames, DB2ConnectorProperties properties, DB2ConnectorMessageList messages) {
        return DB2ZConnectorModuleJNI.DMXCDCIOChannelWrapper_initializeIO(this.swigCPtr, this, ConnectorStringList.getCPtr(fieldNames), fieldNames, DB2ConnectorProperties.getCPtr(properties), properties, DB2ConnectorMessageList.getCPtr(messages), messages);
    }

    public int acknoledgeMessage(DMXCDCDataMessage dataMessagePtr, DB2ConnectorMessageList messages) {
        return DB2ZConnectorModuleJNI.DMXCDCIOChannelWrapper_acknoledgeMessage(this.swigCPtr, this, DMXCDCDataMessage.getCPtr(dataMessagePtr), dataMessagePtr, DB2ConnectorMessageList.getCPtr(messages), messages);
    }

    public int sendSoftKeepAliveCDCMessage(DB2ConnectorMessageList messages) {
        return DB2ZConnectorModuleJNI.DMXCDCIOChannelWrapper_sendSoftKeepAliveCDCMessage(this.swigCPtr, this, DB2ConnectorMessageList.getCPtr(messages), messages);
    }

    public int close(DB2ConnectorMessageList messages) {
        return DB2ZConnectorModuleJNI.DMXCDCIOChannelWrapper_close(this.swigCPtr, this, DB2ConnectorMessageList.getCPtr(messages), messages);
    }
}
