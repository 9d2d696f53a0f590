/*
 * Gives Java read access to one native change record: its raw bytes and their size, its fields,
 * whether it is a before or after image, and its action indicator. Each read is a native call on
 * the held pointer. The record owns its native object only when it is built with the public
 * constructor, and delete frees that object at most once.
 */
package com.melrotra.db2z.jni;

public class DMXCDCRecordWrapper {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected DMXCDCRecordWrapper(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(DMXCDCRecordWrapper obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    @SuppressWarnings("deprecation")
	protected void finalize() {
        this.delete();
    }

    /**
     * Synchronized and safe to repeat: ownership is cleared before the free and the pointer is
     * zeroed after it, so later calls and the finalizer do nothing.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                DB2ZConnectorModuleJNI.delete_DMXCDCRecordWrapper(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    /**
     * Creates and owns a fresh native record object.
     */
    public DMXCDCRecordWrapper() {
        this(DB2ZConnectorModuleJNI.new_DMXCDCRecordWrapper(), true);
    }

    public byte[] getData() {
        return DB2ZConnectorModuleJNI.DMXCDCRecordWrapper_getData(this.swigCPtr, this);
    }

    public int getDataSize() {
        return DB2ZConnectorModuleJNI.DMXCDCRecordWrapper_getDataSize(this.swigCPtr, this);
    }

    /**
     * Fills the caller-supplied list instead of returning a new one and returns the native int
     * result; a null list is sent as address 0.
     */
    public int getFieldList(DMXCDCFieldList fieldList) {
        return DB2ZConnectorModuleJNI.DMXCDCRecordWrapper_getFieldList(this.swigCPtr, this, DMXCDCFieldList.getCPtr(fieldList), fieldList);
    }

    public boolean isBeforeRecordImage() {
        return DB2ZConnectorModuleJNI.DMXCDCRecordWrapper_isBeforeRecordImage(this.swigCPtr, this);
    }

    public boolean isAfterRecordImage() {
        return DB2ZConnectorModuleJNI.DMXCDCRecordWrapper_isAfterRecordImage(this.swigCPtr, this);
    }

    public String getRecordActionIndicator() {
        return DB2ZConnectorModuleJNI.DMXCDCRecordWrapper_getRecordActionIndicator(this.swigCPtr, this);
    }
}
