package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.connector.FieldProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Table metadata representation that is captured at runtime, and used by the connector
 *
 */
public final class HiveColumnMetaData implements Serializable {
  /**
   * Fields are concrete HashMap and ArrayList, which are Serializable. Serializing this object
   * also requires FieldProperties to be serializable.
   */
  private static final long serialVersionUID = 8119983700996666001L;
  public String connectionString;
  public String databaseName;
  public String tableName;
  public HashMap<String, String> tableProperty = new HashMap<String, String>();
  public ArrayList<FieldProperties> columnList = new ArrayList<FieldProperties>();

}
