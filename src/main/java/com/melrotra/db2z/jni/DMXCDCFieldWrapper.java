/*
 * Gives Java read access to one native field value: its raw bytes and their size, a formatted byte
 * form and its size, a text rendering, a CCSID and a set of type tests. Each of these is read
 * through a native call that takes the held pointer. The wrapper owns its native object only when
 * it is built with the public constructor, and delete frees that object at most once, whether
 * called directly or from finalize.
 */
package com.melrotra.db2z.jni;

public class DMXCDCFieldWrapper {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected DMXCDCFieldWrapper(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(DMXCDCFieldWrapper obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    @SuppressWarnings("deprecation")
	protected void finalize() {
        delete();
    }

    /**
     * Synchronized and safe to repeat: the ownership flag is cleared before the free and the
     * pointer is zeroed afterwards, so a second call or the finalizer does nothing.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                DB2ZConnectorModuleJNI.delete_DMXCDCFieldWrapper(this.swigCPtr);
            } 
            this.swigCPtr = 0;
        } 
    }

    /**
     * Creates and owns a fresh native field object.
     */
    public DMXCDCFieldWrapper() {
        this(DB2ZConnectorModuleJNI.new_DMXCDCFieldWrapper(), true);
    }

    /**
     * The size comes from a separate native call, getDataSize, and is not derived from this array.
     */
    public byte[] getData() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldWrapper_getData(this.swigCPtr, this);
    }

    
    public int getDataSize() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldWrapper_getDataSize(this.swigCPtr, this);
    }

    /**
     * The formatted bytes and their size are read separately from the raw form above.
     */
    public byte[] getFormatedData() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldWrapper_getFormatedData(this.swigCPtr, this);
    }

    public int getFormatedDataSize() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldWrapper_getFormatedDataSize(this.swigCPtr, this);
    }
    
    public String getFieldAsText() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldWrapper_getFieldAsText(this.swigCPtr, this);
    }

    public int getCCSID() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldWrapper_getCCSID(this.swigCPtr, this);
    }

    public boolean isNull() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldWrapper_isNull(this.swigCPtr, this);
    }

    public boolean isNumeric() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldWrapper_isNumeric(this.swigCPtr, this);
    }

    public boolean isInteger() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldWrapper_isInteger(this.swigCPtr, this);
    }

    public boolean isFloat() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldWrapper_isFloat(this.swigCPtr, this);
    }

    public boolean isPackedDecimal() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldWrapper_isPackedDecimal(this.swigCPtr, this);
    }
    
    public boolean isDateTime() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldWrapper_isDateTime(this.swigCPtr, this);
    }

    public boolean isBinary() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldWrapper_isBinary(this.swigCPtr, this);
    }

    public boolean isText() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldWrapper_isText(this.swigCPtr, this);
    }

    /**
     * Returns the native enum, unlike DMXCDCFieldPropertiesWrapper.getDataType, which returns the
     * Java DataType.
     */
    public dmx_connector_DataType getDataType() {
        return dmx_connector_DataType.swigToEnum(DB2ZConnectorModuleJNI.DMXCDCFieldWrapper_getDataType(this.swigCPtr, this));
    }
}
