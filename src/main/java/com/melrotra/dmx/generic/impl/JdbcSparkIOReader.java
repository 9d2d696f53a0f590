/*
 * Fills the inherited internal record layout from the Spark field list, then builds the record
 * deconstructor over it, so the layout must be complete first.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmexpress.generic.InternalRecordDeconstructor;
import com.melrotra.dmexpress.spark.ConnectSparkField;
import com.melrotra.dmexpress.spark.SparkIOUtil;

import java.util.ArrayList;

public class JdbcSparkIOReader extends JdbcClusterIOReader {

  public JdbcSparkIOReader(ArrayList<ConnectSparkField> sparkFieldArray) {
    SparkIOUtil.createInternalRecordLayout(sparkFieldArray, internalRecordLayout);
    internalRecordDeconstructor = new InternalRecordDeconstructor(internalRecordLayout);
  }


}
