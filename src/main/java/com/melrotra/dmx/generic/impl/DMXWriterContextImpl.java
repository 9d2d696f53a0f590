/*
 * Wraps a Hadoop Configuration as an HCatalog writer context. Serialization is delegated to the
 * Configuration's own write and readFields, so the settings can be rebuilt on the receiving side.
 * setConf replaces the held instance rather than merging into it.
 */
package com.melrotra.dmx.generic.impl;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hive.hcatalog.data.transfer.WriterContext;

public class DMXWriterContextImpl implements WriterContext, Configurable {
  private static final long serialVersionUID = 4589713783710995909L;
  private Configuration conf = new Configuration();

  @Override
  public Configuration getConf() {
    return conf;
  }

  @Override
  public void setConf(Configuration config) {
    this.conf = config;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    conf.write(out);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException {
    // This fills whichever Configuration conf currently points to.
    conf.readFields(in);
  }

}
