/*
 * Serializable record describing one HCatalog table used for input or output: the database and
 * table names, a database type string, a partition filter, the selected field descriptors and a
 * record size. Subclasses fill it from a Hadoop job, and HCatIOUtil reads lists of these back from
 * a serialized property. Only set(HCatIOInformation) assigns m_columnNames; both constructors and
 * the six-argument set leave it as it was.
 */
package com.melrotra.dmexpress.hcatalog;

import com.melrotra.dmexpress.generic.DMXHCatalogField;

import java.io.Serializable;
import java.util.List;

public class HCatIOInformation implements Serializable {
  private static final long serialVersionUID = -1463316403708205516L;

  protected String m_databaseName;
  protected String dbType;
  protected String m_tableName;
  protected List<String> m_columnNames;
  protected String m_partitionFilter;
  protected List<DMXHCatalogField> m_dmxHCatalogFields;
  /**
   * Boxed from an int argument, so these constructors never leave it null. The no-argument
   * constructor stores -1.
   */
  protected Integer m_recordSize;

  public HCatIOInformation() {
    this(null, null, null, null, null, -1);
  }

  public HCatIOInformation(String dbName, String tblName, List<DMXHCatalogField> dmxHCatalogFields,
                           String filter, String dbType, int recordSize) {
    m_databaseName = dbName;
    m_tableName = tblName;
    m_dmxHCatalogFields = dmxHCatalogFields;
    m_partitionFilter = filter;
    m_recordSize = recordSize;
    this.dbType = dbType;
  }

  public String getDatabaseName() {
    return m_databaseName;
  }

  public String getTableName() {
    return m_tableName;
  }

  public List<String> getColumnNames() {
    return m_columnNames;
  }

  public String getPartitionFilter() {
    return m_partitionFilter;
  }

  public List<DMXHCatalogField> getDMXHCatalogFields() {
    return m_dmxHCatalogFields;
  }

  public int getRecordSize() {
    return m_recordSize;
  }

  public String getDatabaseType() {
    return dbType;
  }

  /**
   * Returns null whenever m_columnNames is null, which is the state either constructor leaves.
   * With names set, the output reads like
   * "DatabaseName=d;TableName=tDatabaseType=x;Columns=a,b;PartitionFilter=null".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append("DatabaseName=").append(m_databaseName)
            .append(";TableName=").append(m_tableName)
            .append("DatabaseType=").append(dbType).append(";Columns=");
    int index = 1;

    if (null == m_columnNames) {
      return null;
    }

    for (String col : m_columnNames) {
      sb.append(col);
      // Commas go between names only: for ["a","b"], index 1 differs from size 2 so a comma
      // follows "a", and index 2 equals 2 so none follows "b".
      if (index != this.m_columnNames.size()) {
        sb.append(',');
      }
      index++;
    }
    sb.append(";PartitionFilter=").append(m_partitionFilter);

    return sb.toString();
  }

  /**
   * Entries whose toString returns null print as "null".
   */
  public static void printObjects(List<HCatIOInformation> inputs) {
    for (HCatIOInformation input : inputs) {
      System.out.println(input);
    }
  }

  /**
   * Copies references, so the lists become shared with the source object rather than duplicated.
   */
  public void set(HCatIOInformation hCatIOInformation) {
    m_databaseName = hCatIOInformation.getDatabaseName();
    m_tableName = hCatIOInformation.getTableName();
    m_columnNames = hCatIOInformation.getColumnNames();
    m_partitionFilter = hCatIOInformation.getPartitionFilter();
    m_dmxHCatalogFields = hCatIOInformation.getDMXHCatalogFields();
    m_recordSize = hCatIOInformation.getRecordSize();
    dbType = hCatIOInformation.getDatabaseType();
  }

  /**
   * Unlike set(HCatIOInformation), this leaves m_columnNames unchanged.
   */
  public void set(String dbName, String tblName, List<DMXHCatalogField> dmxHCatalogFields, String filter,
                  String dbType, int recordSize) {
    m_databaseName = dbName;
    m_tableName = tblName;
    m_dmxHCatalogFields = dmxHCatalogFields;
    m_partitionFilter = filter;
    m_recordSize = recordSize;
    this.dbType = dbType;
  }
}
