/*
 * Describes one column for a Kudu write: its Kudu type, a size, the column's index in the Kudu
 * table schema and whether it is part of the primary key. It can be built from a Kudu Type
 * directly or from an SQL-style type name that convertToKuduType maps. It is Serializable because
 * KuduIOInformation, which KuduIOUtil.getKuduInfo deserializes, holds a list of these.
 */
package com.melrotra.dmexpress.kudu;

import java.io.Serializable;

import org.apache.kudu.Type;

public class DMXKuduField implements Serializable
{
  private static final long serialVersionUID = -2114865627813454712L;
  private Type kuduType;
  private int fieldSize;
  private int fieldIndex;
  boolean isPrimaryKey;

  public DMXKuduField(Type kuduNativeType, int fieldSize, int fieldIndex, boolean isPrimaryKey) 
  {
    this.kuduType = kuduNativeType;
    this.fieldSize = fieldSize;
    this.fieldIndex = fieldIndex;
    this.isPrimaryKey = isPrimaryKey;
  }
  
  public DMXKuduField(String kuduTypeStr, int fieldSize, int fieldIndex, boolean isPrimaryKey) 
  {
    this.kuduType = convertToKuduType(kuduTypeStr);
    this.fieldSize = fieldSize;
    this.fieldIndex = fieldIndex;
    this.isPrimaryKey = isPrimaryKey;
  }
  
  /**
   * Matching ignores case and needs the whole name, except for decimal: any name starting with
   * "decimal", such as "DECIMAL(10,2)", maps to Type.DECIMAL and its precision and scale are
   * dropped. Any other name, such as "varchar", throws a RuntimeException, and a null argument
   * fails at toLowerCase.
   */
  public static Type convertToKuduType(String kuduTypeStr) 
  {
	 String lowerStrType = kuduTypeStr.toLowerCase();
	 
	 if(lowerStrType.equals("tinyint")) 
	 {
	   return Type.INT8;
	 } 
	 else if(lowerStrType.equals("smallint"))
	 {
	   return Type.INT16;
	 } 
	 else if(lowerStrType.equals("int"))
	 {
	   return Type.INT32;
	 } 
	 else if(lowerStrType.equals("bigint"))
	 {
	   return Type.INT64;
	 } 
	 else if(lowerStrType.equals("float"))
	 {
	   return Type.FLOAT;
	 } 
	 else if(lowerStrType.equals("double"))
	 {
	   return Type.DOUBLE;
	 } 
	 else if(lowerStrType.equals("boolean"))
	 {
	   return Type.BOOL;
	 } 
	 else if(lowerStrType.equals("string"))
	 {
	   return Type.STRING;
	 } 
	 else if(lowerStrType.equals("timestamp"))
	 {
	   return Type.UNIXTIME_MICROS;
	 } 
	 else if(lowerStrType.startsWith("decimal"))
	 {
	   return Type.DECIMAL;
	 }
	 else 
	 {
	   throw new RuntimeException("Unknown kudu type "+lowerStrType);
	 }
  }
  
  public int getFieldSize() 
  {
    return fieldSize;
  }
	
  public Type getKuduType() 
  {
    return kuduType;
  }

  public int getFieldIndex() 
  {
    return fieldIndex;
  }
  
  public boolean isPrimaryKey() 
  {
    return isPrimaryKey;
  }
}
