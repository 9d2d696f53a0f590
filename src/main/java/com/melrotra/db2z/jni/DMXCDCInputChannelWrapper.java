/*
 * Input-side channel that adds receiving data messages and initializing I/O from a field-property
 * list to the base channel operations. It keeps its own native pointer and gives the base an
 * upcast one, and every override calls an input-specific native entry point with its own pointer.
 * Ownership is held in the base class's flag, which both delete methods check. Diagnostics from
 * each call go into the caller's message list, and each call returns the native int result.
 */
package com.melrotra.db2z.jni;

public class DMXCDCInputChannelWrapper extends DMXCDCIOChannelWrapper {
    /**
     * This shadows the base's private pointer: it holds the input-channel address, while the base
     * holds the upcast address of the same native object.
     */
    private transient long swigCPtr;

    protected DMXCDCInputChannelWrapper(long cPtr, boolean cMemoryOwn) {
        // The upcast has to happen inside the super call, since super must run before this class's
        // pointer can be set.
        super(DB2ZConnectorModuleJNI.DMXCDCInputChannelWrapper_SWIGUpcast(cPtr), cMemoryOwn);
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(DMXCDCInputChannelWrapper obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    protected void finalize() {
        this.delete();
    }

    /**
     * Order matters: freeing through the input-channel entry point clears the shared swigCMemOwn
     * first, so super.delete() then only zeroes the base pointer and does not free the object a
     * second time.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                DB2ZConnectorModuleJNI.delete_DMXCDCInputChannelWrapper(this.swigCPtr);
            }

            this.swigCPtr = 0L;
        }

        super.delete();
    }

    /**
     * Creates and owns a fresh native input channel.
     */
    public DMXCDCInputChannelWrapper() {
        this(DB2ZConnectorModuleJNI.new_DMXCDCInputChannelWrapper__SWIG_0(), true);
    }

    /**
     * Sends the connection's address through getCPtr, so a null connection is passed as 0.
     */
    public DMXCDCInputChannelWrapper(DMXCDCConnectionWrapper connectionWrapperPtr, String objectIdentifier) {
        this(DB2ZConnectorModuleJNI.new_DMXCDCInputChannelWrapper__SWIG_1(DMXCDCConnectionWrapper.getCPtr(connectionWrapperPtr), connectionWrapperPtr, objectIdentifier), true);
    }

    /**
     * Overrides the base version so the call uses this class's pointer and the input-specific
     * native function, not the upcast base pointer.
     */
    public int getFields(DMXCDCFieldPropertiesList fieldProperties, DB2ConnectorMessageList messages) {
        return DB2ZConnectorModuleJNI.DMXCDCInputChannelWrapper_getFields__SWIG_0(this.swigCPtr, this, DMXCDCFieldPropertiesList.getCPtr(fieldProperties), fieldProperties, DB2ConnectorMessageList.getCPtr(messages), messages);
    }

    public int getFields(String objectName, DMXCDCFieldPropertiesList fieldProperties, DB2ConnectorMessageList messages) {
        return DB2ZConnectorModuleJNI.DMXCDCInputChannelWrapper_getFields__SWIG_1(this.swigCPtr, this, objectName, DMXCDCFieldPropertiesList.getCPtr(fieldProperties), fieldProperties, DB2ConnectorMessageList.getCPtr(messages), messages);
    }

    public int initializeIO(ConnectorStringList fieldNames, DB2ConnectorProperties properties, DB2ConnectorMessageList messages) {
        return DB2ZConnectorModuleJNI.DMXCDCInputChannelWrapper_initializeIO__SWIG_0(this.swigCPtr, this, ConnectorStringList.getCPtr(fieldNames), fieldNames, DB2ConnectorProperties.getCPtr(properties), properties, DB2ConnectorMessageList.getCPtr(messages), messages);
    }

    /**
     * Describes the fields by their properties list rather than by names.
     */
    public int initializeIO(DMXCDCFieldPropertiesList fieldProperties, DB2ConnectorProperties properties, DB2ConnectorMessageList messages) {
        return DB2ZConnectorModuleJNI.DMXCDCInputChannelWrapper_initializeIO__SWIG_1(this.swigCPtr, this, DMXCDCFieldPropertiesList.getCPtr(fieldProperties), fieldProperties, DB2ConnectorProperties.getCPtr(properties), properties, DB2ConnectorMessageList.getCPtr(messages), messages);
    }

    /**
     * Fills the caller's list with received messages; the timeout is passed to native code
     * unchanged.
     */
    public int receiveMessages(DMXCDCDataMessageList receivedDataMessages, int timeout, DB2ConnectorMessageList messages) {
        return DB2ZConnectorModuleJNI.DMXCDCInputChannelWrapper_receiveMessages(this.swigCPtr, this, DMXCDCDataMessageList.getCPtr(receivedDataMessages), receivedDataMessages, timeout, DB2ConnectorMessageList.getCPtr(messages), messages);
    }

    public int acknoledgeMessage(DMXCDCDataMessage dataMessagePtr, DB2ConnectorMessageList messages) {
        return DB2ZConnectorModuleJNI.DMXCDCInputChannelWrapper_acknoledgeMessage(this.swigCPtr, this, DMXCDCDataMessage.getCPtr(dataMessagePtr), dataMessagePtr, DB2ConnectorMessageList.getCPtr(messages), messages);
    }

    public int sendSoftKeepAliveCDCMessage(DB2ConnectorMessageList messages) {
        return DB2ZConnectorModuleJNI.DMXCDCInputChannelWrapper_sendSoftKeepAliveCDCMessage(this.swigCPtr, this, DB2ConnectorMessageList.getCPtr(messages), messages);
    }

    public int close(DB2ConnectorMessageList messages) {
        return DB2ZConnectorModuleJNI.DMXCDCInputChannelWrapper_close(this.swigCPtr, this, DB2ConnectorMessageList.getCPtr(messages), messages);
    }
}
