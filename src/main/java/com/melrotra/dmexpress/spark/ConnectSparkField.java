/*
 * Describes one table column for Spark read/write: its name, a type from the SparkTypes set,
 * precision, scale, its slot in the converted row and primary-key, partition and mapped flags.
 * Type names given as text become enum values through convertToSparkType. DATE columns always get
 * precision 10, whatever is passed, and the record layout code uses that as the fixed byte width
 * of a date field. The class has no setters and is serializable, so it can travel inside
 * serialized table information.
 */
package com.melrotra.dmexpress.spark;

import java.io.Serializable;

public class ConnectSparkField implements Serializable {

	private static final long serialVersionUID = -4024865627813454678L;

	public enum SparkTypes {
		TINYINT, SMALLINT, INT, BIGINT, FLOAT, DOUBLE, DECIMAL, TIMESTAMP, DATE, STRING, VARCHAR, CHAR, BOOLEAN, BINARY, ARRAY, MAP, STRUCT, ERROR
	};

	private SparkTypes sparkType;
	private int precision;
	private int scale;
	/**
	 * Zero-based slot of this column in the converted row array; converters write the value at
	 * this position, not at the field's place in the list.
	 */
	private int index;
	private String name;
	boolean isPrimaryKey;
	boolean isPartition;
	/**
	 * False for columns that get no value from the input record; such columns are left out of the
	 * record layout and converted to null.
	 */
	boolean isMapped;

	/**
	 * The type string must be one convertToSparkType accepts, or construction throws; this
	 * constructor always marks the column as mapped.
	 */
	public ConnectSparkField(String name, String sparkTypeStr, int precision, int scale, int index,
			boolean isPrimaryKey, boolean isPartition) {
		sparkType = convertToSparkType(sparkTypeStr);
		if (SparkTypes.DATE == sparkType) {
			this.precision = 10;
		} else {
			this.precision = precision;
		}
		this.name = name;
		this.scale = scale;
		this.index = index;
		this.isPrimaryKey = isPrimaryKey;
		this.isPartition = isPartition;
		this.isMapped = true;
	}

	public ConnectSparkField(String name, SparkTypes sparkType, int precision, int scale, int index,
			boolean isPrimaryKey, boolean isPartition, boolean isMapped) {
		if (SparkTypes.DATE == sparkType) {
			this.precision = 10;
		} else {
			this.precision = precision;
		}
		this.name = name;
		this.sparkType = sparkType;
		this.scale = scale;
		this.index = index;
		this.isPrimaryKey = isPrimaryKey;
		this.isPartition = isPartition;
		this.isMapped = isMapped;
	}

	/**
	 * Matching ignores case. Numeric, boolean, binary, date, timestamp and string names must match
	 * exactly, while CHAR, VARCHAR, DECIMAL and NUMBER match as prefixes so that parameterized
	 * names work: "decimal(10,2)" and "NUMBER(5)" give DECIMAL, and "Char(20)" gives CHAR. ARRAY,
	 * MAP, STRUCT and ERROR are never returned, and any other name throws
	 * IllegalArgumentException.
	 */
	public static SparkTypes convertToSparkType(String sparkTypeStr) {
		String upStrFieldType = sparkTypeStr.toUpperCase();
		if (upStrFieldType.equals(SparkTypes.INT.name()))
			return SparkTypes.INT;
		else if (upStrFieldType.equals(SparkTypes.TINYINT.name()))
			return SparkTypes.TINYINT;
		else if (upStrFieldType.equals(SparkTypes.SMALLINT.name()))
			return SparkTypes.SMALLINT;
		else if (upStrFieldType.equals(SparkTypes.BIGINT.name()))
			return SparkTypes.BIGINT;
		else if (upStrFieldType.equals(SparkTypes.FLOAT.name()))
			return SparkTypes.FLOAT;
		else if (upStrFieldType.equals(SparkTypes.DOUBLE.name()))
			return SparkTypes.DOUBLE;
		else if (upStrFieldType.equals(SparkTypes.BOOLEAN.name()))
			return SparkTypes.BOOLEAN;
		else if (upStrFieldType.equals(SparkTypes.BINARY.name()))
			return SparkTypes.BINARY;
		else if (upStrFieldType.startsWith(SparkTypes.CHAR.name()))
			return SparkTypes.CHAR;
		else if (upStrFieldType.startsWith(SparkTypes.VARCHAR.name()))
			return SparkTypes.VARCHAR;
		else if (upStrFieldType.startsWith(SparkTypes.DECIMAL.name()) || upStrFieldType.startsWith("NUMBER"))
			return SparkTypes.DECIMAL;
		else if (upStrFieldType.equals(SparkTypes.DATE.name()))
			return SparkTypes.DATE;
		else if (upStrFieldType.equals(SparkTypes.TIMESTAMP.name()))
			return SparkTypes.TIMESTAMP;
		else if (upStrFieldType.equals(SparkTypes.STRING.name()))
			return SparkTypes.STRING;
		else
			throw new IllegalArgumentException("Unsupported spark type " + sparkTypeStr);
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public SparkTypes getSparkType() {
		return sparkType;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public boolean isPrimaryKey() {
		return isPrimaryKey;
	}

	public boolean isPartition() {
		return isPartition;
	}

	public boolean isMapped() {
		return isMapped;
	}

	@Override
	public String toString() {
		return name + " " + index + " " + sparkType;
	}
}
