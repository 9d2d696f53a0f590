/*
 * Mirrors one native field-description object in Java and converts it to and from the connector's
 * Java FieldProperties model. Every getter and setter forwards to a native accessor with the held
 * pointer, so the values live only on the native side. getDataType and getJEncoding translate
 * native enum values into the Java DataType and Encoding enums case by case, while setDataType and
 * the Java-typed setEncoding go the other way through the Java ordinal. toFieldProperties reads
 * every accessor it needs and builds one Java object. Native memory is released by delete, called
 * directly or from finalize, and only when this wrapper owns it.
 */
package com.melrotra.db2z.jni;

import com.melrotra.dmx.connector.DataType;
import com.melrotra.dmx.connector.Encoding;
import com.melrotra.dmx.connector.FieldProperties;

public class DMXCDCFieldPropertiesWrapper {
    /**
     * Address of the native object; 0 means there is none, either after delete or, in getCPtr, for
     * a null wrapper.
     */
    private transient long swigCPtr;
    /**
     * When true, delete frees the native object; it is cleared before the free, so a later delete
     * or a finalize after an explicit delete cannot free the object again.
     */
    protected transient boolean swigCMemOwn;

    protected DMXCDCFieldPropertiesWrapper(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * Lets other wrappers hand this object's native address to JNI calls; a null wrapper maps to
     * address 0.
     */
    protected static long getCPtr(DMXCDCFieldPropertiesWrapper obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    @SuppressWarnings("deprecation")
	protected void finalize() {
        delete();
    }

    /**
     * Synchronized so an explicit call and the finalizer cannot race on the pointer. A non-owning
     * wrapper only forgets its pointer, an owning one frees the native object first, and any call
     * after the first does nothing because the pointer is then 0.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                DB2ZConnectorModuleJNI.delete_DMXCDCFieldPropertiesWrapper(this.swigCPtr);
            } 
            this.swigCPtr = 0;
        } 
    }

    /**
     * Creates a fresh native object and owns it, so delete will free it.
     */
    public DMXCDCFieldPropertiesWrapper() {
        this(DB2ZConnectorModuleJNI.new_DMXCDCFieldPropertiesWrapper__SWIG_0(), true);
    }

    /**
     * Both enums cross into native code as their swig values, so a null type or encoding throws
     * NullPointerException here before any native object is made.
     */
    public DMXCDCFieldPropertiesWrapper(String name, dmx_connector_DataType type, int size, int scale, boolean nullable, dmx_connector_Encoding encoding, String datetimeFormat, String nativeTypeName, int usageIndicator) {
        this(DB2ZConnectorModuleJNI.new_DMXCDCFieldPropertiesWrapper__SWIG_1(name, type.swigValue(), size, scale, nullable, encoding.swigValue(), datetimeFormat, nativeTypeName, usageIndicator), true);
    }

    public String getName() {
        // Like every accessor below, passes the wrapper along with its pointer, which keeps the
        // wrapper reachable for the length of the native call; after delete the pointer sent is 0.
        return DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_getName(this.swigCPtr, this);
    }

    public void setName(String name) {
        DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_setName(this.swigCPtr, this, name);
    }

    public dmx_connector_DataType getType() {
        return dmx_connector_DataType.swigToEnum(DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_getType(this.swigCPtr, this));
    }

    public void setType(dmx_connector_DataType type) {
        DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_setType(this.swigCPtr, this, type.swigValue());
    }

    public int getSize() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_getSize(this.swigCPtr, this);
    }

    public void setSize(int size) {
        DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_setSize(this.swigCPtr, this, size);
    }

    public int getScale() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_getScale(this.swigCPtr, this);
    }

    public void setScale(int scale) {
        DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_setScale(this.swigCPtr, this, scale);
    }

    public boolean isNullable() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_isNullable(this.swigCPtr, this);
    }

    public void setIsNullable(boolean isNullbale) {
        DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_setIsNullable(this.swigCPtr, this, isNullbale);
    }

    public dmx_connector_Encoding getEncoding() {
        return dmx_connector_Encoding.swigToEnum(DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_getEncoding(this.swigCPtr, this));
    }

    public void setEncoding(dmx_connector_Encoding encoding) {
        DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_setEncoding(this.swigCPtr, this, encoding.swigValue());
    }

    public String getDateTimeFormat() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_getDateTimeFormat(this.swigCPtr, this);
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_setDateTimeFormat(this.swigCPtr, this, dateTimeFormat);
    }

    public String getNativeTypeName() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_getNativeTypeName(this.swigCPtr, this);
    }

    public void setNativeTypeName(String nativeTypeName) {
        DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_setNativeTypeName(this.swigCPtr, this, nativeTypeName);
    }

    public int getUsageIndicator() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_getUsageIndicator(this.swigCPtr, this);
    }

    public void setUsageIndicator(int usageIndicator) {
        DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_setUsageIndicator(this.swigCPtr, this, usageIndicator);
    }

    /**
     * Read-only here: there is no matching setter, and toFieldProperties does not pass this value
     * on.
     */
    public boolean isPrimaryKey() {
        return DB2ZConnectorModuleJNI.DMXCDCFieldPropertiesWrapper_isPrimaryKey(this.swigCPtr, this);
    }
    
    public com.melrotra.dmx.connector.DataType getDataType() {
    	// Each native type maps to the Java type of the same name.
    	dmx_connector_DataType connectorType = this.getType();
    	// A native value with no case below goes through default and comes back as DATA_TYPE_TEXT.
    	DataType dataType = DataType.DATA_TYPE_TEXT; // dummy default
    	switch (connectorType) {
		case DMX_CONNECTOR_DATA_TYPE_INT:
			dataType = DataType.DATA_TYPE_INT;
			break;
		case DMX_CONNECTOR_DATA_TYPE_UINT:
			dataType = DataType.DATA_TYPE_UINT;
			break;
		case DMX_CONNECTOR_DATA_TYPE_FLOAT:
			dataType = DataType.DATA_TYPE_FLOAT;
			break;
		case DMX_CONNECTOR_DATA_TYPE_DOUBLE:
			dataType = DataType.DATA_TYPE_DOUBLE;
			break;
		case DMX_CONNECTOR_DATA_TYPE_TEXT:
			dataType = DataType.DATA_TYPE_TEXT;
			break;
		case DMX_CONNECTOR_DATA_TYPE_DATETIME:
			dataType = DataType.DATA_TYPE_DATETIME;
			break;
		case DMX_CONNECTOR_DATA_TYPE_DECIMAL:
			dataType = DataType.DATA_TYPE_DECIMAL;
			break;
		case DMX_CONNECTOR_DATA_TYPE_PACKED:
			dataType = DataType.DATA_TYPE_PACKED;
			break;
		case DMX_CONNECTOR_DATA_TYPE_BINARY:
			dataType = DataType.DATA_TYPE_BINARY;
			break;
		case DMX_CONNECTOR_DATA_TYPE_BLOB:
			dataType = DataType.DATA_TYPE_BLOB;
			break;
		case DMX_CONNECTOR_DATA_TYPE_INT64:
			dataType = DataType.DATA_TYPE_INT64;
			break;
		case DMX_CONNECTOR_DATA_TYPE_UINT64:
			dataType = DataType.DATA_TYPE_UINT64;
			break;
		default:
			break;
		}    	
    	return dataType;
    }
    
    public static dmx_connector_DataType toConnectorType(com.melrotra.dmx.connector.DataType dataType) {
    	// Relies on the native enum values matching the Java ordinals.
    	return dmx_connector_DataType.swigToEnum(dataType.ordinal());
    }
    
    public void setDataType(com.melrotra.dmx.connector.DataType dataType) {
    	// Relies on the native enum values matching the Java ordinals.
    	this.setDataType(dataType.ordinal());
    }
    
    /**
     * Takes a raw native enum value; the Java-typed overload above reaches this after turning its
     * argument into an ordinal.
     */
    public void setDataType(int dataType) {
    	this.setType(dmx_connector_DataType.swigToEnum(dataType));
    }
    
    public com.melrotra.dmx.connector.Encoding getJEncoding() {
    	   	
    	dmx_connector_Encoding nativeEncoding = this.getEncoding();
    	// A native encoding with no case below goes through default and comes back as
    	// ENCODING_UTF8.
    	com.melrotra.dmx.connector.Encoding encdoding = Encoding.ENCODING_UTF8; // dummy default

    	switch (nativeEncoding) {
		case DMX_CONNECTOR_ENCODING_ASCII:
			encdoding = Encoding.ENCODING_ASCII;
			break;
		case DMX_CONNECTOR_ENCODING_LOCALE:
			encdoding = Encoding.ENCODING_LOCALE;
			break;
		case DMX_CONNECTOR_ENCODING_EBCDIC:
			encdoding = Encoding.ENCODING_EBCDIC;
			break;
		case DMX_CONNECTOR_ENCODING_UTF8:
			encdoding = Encoding.ENCODING_UTF8;
			break;
		case DMX_CONNECTOR_ENCODING_UTF16:
			encdoding = Encoding.ENCODING_UTF16;
			break;
		case DMX_CONNECTOR_ENCODING_UTF16_BE:
			encdoding = Encoding.ENCODING_UTF16_BE;
			break;
		case DMX_CONNECTOR_ENCODING_UTF16_LE:
			encdoding = Encoding.ENCODING_UTF16_LE;
			break;
		case DMX_CONNECTOR_ENCODING_UTF32:
			encdoding = Encoding.ENCODING_UTF32;
			break;
		case DMX_CONNECTOR_ENCODING_UTF32_BE:
			encdoding = Encoding.ENCODING_UTF32_BE;
			break;
		case DMX_CONNECTOR_ENCODING_UTF32_LE:
			encdoding = Encoding.ENCODING_UTF32_LE;
			break;
		default:
			break;
		}  		
    	return encdoding;
    }

    public static dmx_connector_Encoding toConnectorEncoding(com.melrotra.dmx.connector.Encoding dmxEncoding) {
    	// Relies on the native enum values matching the Java ordinals.
    	return dmx_connector_Encoding.swigToEnum(dmxEncoding.ordinal());
    }
    
    /**
     * Turns a raw native value into the native enum and then calls the native-enum setter, which
     * writes through JNI.
     */
    public void setEncoding(int encodingValue) {
    	this.setEncoding(dmx_connector_Encoding.swigToEnum(encodingValue));
    }
    
    /**
     * Resolves to the int overload, so a Java Encoding goes from ordinal to native enum to the
     * native setter in three steps.
     */
    public void setEncoding(com.melrotra.dmx.connector.Encoding dmxEncoding) {
    	this.setEncoding(dmxEncoding.ordinal());
    }
    
    /**
     * FieldProperties takes its arguments in a different order from this class's constructor: size
     * is followed by nullable, and scale comes after the usage indicator. Because several of them
     * are plain ints, swapping them would compile and silently mix up the values.
     */
    public FieldProperties toFieldProperties() {
    	
    	DataType dataType = this.getDataType();
    	com.melrotra.dmx.connector.Encoding encoding = this.getJEncoding();
    	return new FieldProperties(this.getName(), 
    			dataType, this.getSize(), this.isNullable(), 
    			encoding, this.getDateTimeFormat(), 
    			null, null, this.getUsageIndicator(),
    			this.getScale(), false, this.getNativeTypeName());
    }
}
