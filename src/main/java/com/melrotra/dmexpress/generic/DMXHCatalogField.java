/*
 * Describes one HCatalog column: its type, a size and a position, where -1 stands for unset, plus
 * a primary-key flag. Type strings are turned into the HCatalogTypes enum by convertToHCatType,
 * which the string constructors and getHCatFieldInfo both call. DATE is the one type that is given
 * a default size of 10.
 */
package com.melrotra.dmexpress.generic;

import java.io.Serializable;

public class DMXHCatalogField implements Serializable{

	private static final long serialVersionUID = -2114865627813454711L;

	/**
	 * The enum names double as the upper-case type names that convertToHCatType compares against.
	 * ERROR marks any string it does not recognise.
	 */
	public static enum HCatalogTypes{
		TINYINT, SMALLINT, INT,BIGINT, FLOAT, DOUBLE, 
		DECIMAL, TIMESTAMP, DATE, STRING, VARCHAR,
		CHAR, BOOLEAN, BINARY, ARRAY, 
		MAP, STRUCT, UNIONTYPE,ERROR};

		private HCatalogTypes m_hcatType;

		/**
		 * Holds -1 when unset. Only the size-taking constructors, the DATE cases and setFieldSize
		 * store another value.
		 */
		private int m_fieldSize;
		private int m_fieldIndex;
		// whether this field is part of the primary key.
		private boolean isPrimaryKey;


		/**
		 * @param strFieldType
		 * @return the converted HCatalogTypes
		 */
		public static HCatalogTypes convertToHCatType(String strFieldType){
			HCatalogTypes convertedType = null;
			// Matching ignores case, so "int" and "Int" both give INT. A null argument throws
			// NullPointerException here.
			String upStrFieldType = strFieldType.toUpperCase();

			if (upStrFieldType.equals(HCatalogTypes.INT.name())){
				convertedType = HCatalogTypes.INT;
			}else if (upStrFieldType.equals(HCatalogTypes.TINYINT.name())){
				convertedType = HCatalogTypes.TINYINT;
			}else if (upStrFieldType.equals(HCatalogTypes.SMALLINT.name())){
				convertedType = HCatalogTypes.SMALLINT;
			}else if (upStrFieldType.equals(HCatalogTypes.BIGINT.name())){
				convertedType = HCatalogTypes.BIGINT;
			}else if (upStrFieldType.equals(HCatalogTypes.FLOAT.name())){
				convertedType = HCatalogTypes.FLOAT;
			}else if (upStrFieldType.equals(HCatalogTypes.DOUBLE.name())){
				convertedType = HCatalogTypes.DOUBLE;
			}else if (upStrFieldType.equals(HCatalogTypes.BOOLEAN.name())){
				convertedType = HCatalogTypes.BOOLEAN;
			}else if (upStrFieldType.equals(HCatalogTypes.BINARY.name())){
				convertedType = HCatalogTypes.BINARY;
			}else if (upStrFieldType.contains(HCatalogTypes.CHAR.name()) &&
					!upStrFieldType.contains(HCatalogTypes.VARCHAR.name())){
				// Reached for strings that contain CHAR but not VARCHAR, such as CHAR(10).
				// VARCHAR(20) also contains CHAR, so the extra VARCHAR test keeps it out of this
				// branch.
				convertedType = HCatalogTypes.CHAR;
			}else if (upStrFieldType.contains(HCatalogTypes.VARCHAR.name())){
				convertedType = HCatalogTypes.VARCHAR;
			}else if (upStrFieldType.contains(HCatalogTypes.DECIMAL.name())){
				// DECIMAL is matched with contains, so a parameterised form such as DECIMAL(10,2)
				// still maps to DECIMAL.
				convertedType = HCatalogTypes.DECIMAL;
			}else if (upStrFieldType.equals(HCatalogTypes.DATE.name())){
				convertedType = HCatalogTypes.DATE;
			}else if (upStrFieldType.equals(HCatalogTypes.TIMESTAMP.name())){
				convertedType = HCatalogTypes.TIMESTAMP;
			}else if (upStrFieldType.equals(HCatalogTypes.STRING.name())){
				convertedType = HCatalogTypes.STRING;
			}else{
				// ARRAY, MAP, STRUCT and UNIONTYPE strings such as ARRAY<INT> match none of the
				// equality tests above, so they end up here as ERROR, as does any misspelt type.
				convertedType = HCatalogTypes.ERROR;
			}
			return convertedType;
		}

		/**
		 * Constructor class
		 * @param hcatTypeStr
		 * @param fieldIndex
		 */
		public DMXHCatalogField(String hcatTypeStr, int fieldIndex){
			this.m_fieldIndex = fieldIndex;
			// The size stays at -1 unless the parsed type is DATE.
			this.m_fieldSize = -1;
			m_hcatType = convertToHCatType(hcatTypeStr);
			if (HCatalogTypes.DATE == m_hcatType){
				m_fieldSize = 10;
			}
		}

		/**
		 * The index is set to -1, so a field built this way carries no position.
		 */
		public DMXHCatalogField(HCatalogTypes hcatType, int fieldSize){
			this.m_hcatType = hcatType;
			this.m_fieldSize = fieldSize;
			m_fieldIndex = -1;
		}

		/**
		 * Field size and field index are both set to -1
		 * @param hcatType
		 */
		public DMXHCatalogField(HCatalogTypes hcatType){
			this.m_hcatType = hcatType;
			this.m_fieldSize = -1;
			this.m_fieldIndex = -1;
		}

		/**
		 * @param hcatTypeStr
		 * @param fieldSize
		 * @param fieldIndex
		 */
		public DMXHCatalogField(String hcatTypeStr,int fieldSize, int fieldIndex){
			// Unlike the two-argument string constructor, this one keeps the given size even for
			// DATE. isPrimaryKey keeps its default of false.
			this.m_hcatType = convertToHCatType(hcatTypeStr);
			this.m_fieldSize = fieldSize;
			this.m_fieldIndex = fieldIndex;
		}

		/**
		 * Constructor
		 * Also stores if the field is part of the primary key
		 * @param hcatTypeStr
		 * @param fieldSize
		 * @param fieldIndex
		 * @param isPrimaryKey
		 */
		public DMXHCatalogField(String hcatTypeStr, int fieldSize, int fieldIndex, boolean isPrimaryKey){
			this.m_hcatType = convertToHCatType(hcatTypeStr);
			this.m_fieldSize = fieldSize;
			this.m_fieldIndex = fieldIndex;
			this.isPrimaryKey = isPrimaryKey;
		}

		/**
		 * @return the m_fieldSize
		 */
		public int getFieldSize() {
			return m_fieldSize;
		}

		/**
		 * @param m_fieldSize the m_fieldSize to set
		 */
		public void setFieldSize(int m_fieldSize) {
			this.m_fieldSize = m_fieldSize;
		}

		/**
		 * @return the m_hcatType
		 */
		public HCatalogTypes getHcatType() {
			return m_hcatType;
		}

		/**
		 * @param m_hcatType the m_hcatType to set
		 */
		public void setHcatType(HCatalogTypes m_hcatType) {
			this.m_hcatType = m_hcatType;
		}

		/**
		 * @return the position
		 */
		public int getFieldIndex() {
			return m_fieldIndex;
		}


		/**
		 * @return isPrimary key true if set
		 */
		public boolean isPrimaryKey() {
			return isPrimaryKey;
		}


		/**
		 * @param fieldType
		 * @return  the converted HCatFieldInfo
		 */
		public static DMXHCatalogField getHCatFieldInfo(String fieldType){
			// Mirrors the two-argument string constructor but leaves the index at -1. DATE gets
			// size 10 and every other type keeps size -1.
			HCatalogTypes hcatType = convertToHCatType(fieldType);
			DMXHCatalogField hcatFieldInfo = null;
			if (HCatalogTypes.DATE == hcatType){
				hcatFieldInfo = new DMXHCatalogField(hcatType, 10);
			}else{
				hcatFieldInfo = new DMXHCatalogField(hcatType);
			}

			return hcatFieldInfo;
		}

}
