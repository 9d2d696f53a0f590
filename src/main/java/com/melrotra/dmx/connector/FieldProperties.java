/*
 * Holds one field's description as a channel reports it. The three shorter constructors all
 * delegate to the twelve-argument one, filling usageIndicator and scale with 0 and nativeTypeName
 * with null when they are not given. After construction only nativeTypeName and usageIndicator can
 * change; the rest have getters only, and defaultValue and description have none.
 */
package com.melrotra.dmx.connector;

import java.io.Serializable;

/**
 * Description of one field of a channel. The usage indicator is a set of bits (1 primary key,
 * 2 partition column, 16 default value, 32 identity, 0x100 fixed-length native type).
 */
public class FieldProperties implements Serializable {

	/**
	 * Fixes the serialized form's version, so stored instances stay readable while the fields stay
	 * the same.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private DataType dataType;
	private int size;
	private boolean nullable;
	private Encoding encoding;
	private String dateTimeFormat;
	private String defaultValue;
	private String description;
	private int usageIndicator;
	private int scale;
	private boolean isVariableLength;
	private String nativeTypeName;

	public FieldProperties(String name, DataType dataType, int size, boolean nullable, Encoding encoding,
			String dateTimeFormat, String defaultValue, String description, boolean isVariableLength) {
		// Shortest form: no usage bits, scale 0 and no native type name.
		this(name, dataType, size, nullable, encoding, dateTimeFormat, defaultValue, description, 0, 0,
				isVariableLength, null);
	}

	public FieldProperties(String name, DataType dataType, int size, boolean nullable, Encoding encoding,
			String dateTimeFormat, String defaultValue, String description, int usageIndicator,
			boolean isVariableLength) {
		this(name, dataType, size, nullable, encoding, dateTimeFormat, defaultValue, description, usageIndicator, 0,
				isVariableLength, null);
	}

	public FieldProperties(String name, DataType dataType, int size, boolean nullable, Encoding encoding,
			String dateTimeFormat, String defaultValue, String description, int usageIndicator, int scale,
			boolean isVariableLength) {
		this(name, dataType, size, nullable, encoding, dateTimeFormat, defaultValue, description, usageIndicator,
				scale, isVariableLength, null);
	}

	public FieldProperties(String name, DataType dataType, int size, boolean nullable, Encoding encoding,
			String dateTimeFormat, String defaultValue, String description, int usageIndicator, int scale,
			boolean isVariableLength, String nativeTypeName) {
		this.name = name;
		this.dataType = dataType;
		this.size = size;
		this.nullable = nullable;
		this.encoding = encoding;
		this.dateTimeFormat = dateTimeFormat;
		this.defaultValue = defaultValue;
		this.description = description;
		this.usageIndicator = usageIndicator;
		this.scale = scale;
		this.isVariableLength = isVariableLength;
		this.nativeTypeName = nativeTypeName;
	}

	public String getName() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

	public int getSize() {
		return size;
	}

	public int getScale() {
		return scale;
	}

	public boolean isNullable() {
		return nullable;
	}

	public Encoding getEncoding() {
		return encoding;
	}

	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	public boolean isVariableLength() {
		return isVariableLength;
	}

	public String getNativeTypeName() {
		return nativeTypeName;
	}

	/**
	 * Lets the description gain its native type name after it is built; null leaves the name out
	 * of toString.
	 */
	public void setNativeTypeName(String nativeTypeName) {
		this.nativeTypeName = nativeTypeName;
	}

	public int getUsageIndicator() {
		return usageIndicator;
	}

	/**
	 * Replaces the whole bit set; to add one bit, OR it into getUsageIndicator, for example
	 * current | 1 to mark a primary key column.
	 */
	public void setUsageIndicator(int usageIndicator) {
		this.usageIndicator = usageIndicator;
	}

	@Override
	public String toString() {
		// Scale and native name appear only when set: PRICE, DATA_TYPE_DECIMAL, size 10, scale 2,
		// native NUMBER, nullable gives PRICE DATA_TYPE_DECIMAL(10,2) NUMBER NULL, while scale 0
		// and no native name give PRICE DATA_TYPE_DECIMAL(10) NULL.
		return name + " " + dataType + "(" + size + (scale != 0 ? "," + scale : "") + ")"
				+ (nativeTypeName != null ? " " + nativeTypeName : "") + (nullable ? " NULL" : " NOT NULL");
	}
}
