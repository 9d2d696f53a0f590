/*
 * Extends the JDBC cluster writer for Spark fields: after the base constructor takes the record
 * length and field names, the inherited internal record layout is filled from the Spark field list
 * and the record constructor is built over that layout.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmexpress.generic.InternalRecordConstructor;
import com.melrotra.dmexpress.spark.ConnectSparkField;
import com.melrotra.dmexpress.spark.SparkIOUtil;

import java.util.ArrayList;
import java.util.List;

public class JdbcSparkIOWriter extends JdbcClusterIOWriter {

  @SuppressWarnings("unused")
  private ArrayList<ConnectSparkField> sparkFieldArray = null;

  public JdbcSparkIOWriter(int maxRecordLen, List<String> fieldNames,
      ArrayList<ConnectSparkField> sparkFieldArray) {
    super(maxRecordLen, fieldNames);
    this.sparkFieldArray = sparkFieldArray;
    SparkIOUtil.createInternalRecordLayout(sparkFieldArray, internalRecordLayout);
    internalRecordConstructor = new InternalRecordConstructor(internalRecordLayout);
  }
}
