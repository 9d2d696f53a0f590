/*
 * Input-side table description built against a Hadoop job. The constructor registers the table as
 * the job's HCatalog input and reads its schema. It then records a descriptor for each requested
 * column with that column's schema position, and stores the schema's total column count as the
 * record size.
 */
package com.melrotra.dmexpress.hcatalog;

import com.melrotra.dmexpress.generic.DMXHCatalogField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.mapreduce.Job;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;

public class HCatInputInformation extends HCatIOInformation{
  private static final long serialVersionUID = 6477793215955766097L;

  public HCatInputInformation() {
    // Once this constructor is used, the developer has to make sure all the variables are set.
    super();
  }

  public HCatInputInformation(String dbName, String tblName, List<String> colNames, String filter, String dbType, Job job)
      throws IOException {
    // setInput must come first, because getTableSchema reads the table information that setInput
    // stored in the job configuration.
    HCatInputFormat.setInput(job, dbName, tblName);
    HCatSchema hcatSchema = HCatInputFormat.getTableSchema(job.getConfiguration());

    ArrayList<DMXHCatalogField> dmxHCatalogFields = new ArrayList<DMXHCatalogField>();
    // Descriptors follow the order of colNames, not table order. Selecting 2 columns from a
    // 5-column table gives 2 descriptors and a record size of 5.
    for(String columnName : colNames) {
      int colIndex = hcatSchema.getPosition(columnName);
      dmxHCatalogFields.add(new DMXHCatalogField(hcatSchema.get(colIndex).getTypeString(), colIndex));
    }

    set(dbName, tblName,dmxHCatalogFields, filter, dbType,hcatSchema.size());

  }
}
