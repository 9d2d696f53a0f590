/*
 * Output-side table description built against a Hadoop job. The constructor registers the table as
 * the job's HCatalog output with no static partition values, then fetches the schema with
 * partition keys appended. Because no key has a static value, every partition column is appended,
 * so partition keys can be named in colNames and are counted in the record size.
 */
package com.melrotra.dmexpress.hcatalog;

import com.melrotra.dmexpress.generic.DMXHCatalogField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.mapreduce.Job;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatOutputFormat;
import org.apache.hive.hcatalog.mapreduce.OutputJobInfo;

public class HCatOutputInformation extends HCatIOInformation {
  private static final long serialVersionUID = -525728807969896048L;

  public HCatOutputInformation() {
    super();
  }

  public HCatOutputInformation(String dbName, String tblName, List<String> colNames, String filter, String dbType, Job job)
      throws IOException {

    // Null partition values leave the static map in getSchemaWithDynamicPartition empty, so all
    // partition keys are treated as dynamic.
    OutputJobInfo outputJobInfo = OutputJobInfo.create(dbName, tblName, null);
    HCatOutputFormat.setOutput(job, outputJobInfo);

    HCatSchema hcatSchema = HCatIOUtil.getSchemaWithDynamicPartition(job.getConfiguration(), outputJobInfo);

    ArrayList<DMXHCatalogField> dmxHCatalogFields = new ArrayList<DMXHCatalogField>();
    for(String columnName : colNames) {
      // Positions are taken from the extended schema, so a partition key gets an index after all
      // table columns.
      int colIndex = hcatSchema.getPosition(columnName);
      dmxHCatalogFields.add(new DMXHCatalogField(hcatSchema.get(colIndex).getTypeString(), colIndex));
    }

    set(dbName, tblName, dmxHCatalogFields, filter, dbType,hcatSchema.size());
  }

  /**
   * Registers the stored database and table as the output of the given job with no static
   * partition values, then returns the schema extended with every partition key.
   */
  public HCatSchema getSchemaWithPartition(Job job) throws IOException {
    OutputJobInfo outputJobInfo = OutputJobInfo.create(this.m_databaseName, this.m_tableName, null);
    HCatOutputFormat.setOutput(job, outputJobInfo);

    return HCatIOUtil.getSchemaWithDynamicPartition(job.getConfiguration(), outputJobInfo);
  }
}
