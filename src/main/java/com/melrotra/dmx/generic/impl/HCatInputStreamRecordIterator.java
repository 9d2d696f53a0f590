package com.melrotra.dmx.generic.impl;

import java.util.Iterator;
import java.util.Map;

import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.transfer.DataTransferFactory;
import org.apache.hive.hcatalog.data.transfer.HCatReader;
import org.apache.hive.hcatalog.data.transfer.ReadEntity;
import org.apache.hive.hcatalog.data.transfer.ReaderContext;

/**
 * This class is used by DMX to read data, as possibly multiple splits, into an iterator of
 * records (HCatRecord).
 *
 */
public class HCatInputStreamRecordIterator implements Iterator<HCatRecord> {

  private ReaderContext readerContext;
  private HCatReader hCatReaderMaster;
  private HCatReader hCatReaderSlave;
  private int numSplits=0;
  private int currentSplit=0;

  Iterator<HCatRecord> splitItr = null;

  /**
   * Only prepares the read and counts splits. No split is opened until hasNext is first called.
   */
  public HCatInputStreamRecordIterator(String schemaName, String tableName, String filter) throws Exception {

    ReadEntity.Builder readBuilder = new ReadEntity.Builder();
    ReadEntity readEntity = readBuilder.withDatabase(schemaName).
        withTable(tableName).withFilter(filter).build();
    Map<String, String> hCatConfig = JdbcHiveHCatNativeIOWriter.loadConfiguration();

    hCatReaderMaster = DataTransferFactory.getHCatReader(readEntity, hCatConfig);
    readerContext = hCatReaderMaster.prepareRead();
    // With zero splits, hasNext always returns false.
    numSplits = readerContext.numSplits();
  }

  /* (non-Javadoc)
   * @see java.util.Iterator#hasNext()
   */
  @Override
  public boolean hasNext() {
    boolean isThereData = false;

    try {
      if(splitItr != null){
        isThereData = splitItr.hasNext();
      }
      //find the first "next" split which has data   
      while (!isThereData && currentSplit < numSplits) {
        // Splits are opened lazily, in order, and empty ones are skipped. currentSplit advances
        // before reading, so a split whose read fails is not tried again.
        hCatReaderSlave = DataTransferFactory.getHCatReader(readerContext, currentSplit);
        currentSplit++;
        splitItr = hCatReaderSlave.read();
        isThereData = splitItr.hasNext();
      }
    } catch (Exception e) {
      //Encapsulating the exception from checked exception to RunTimeException as 
      //'Iterator' interface does not throw checked exceptions
      throw new RuntimeException(e);
    }

    return isThereData;
  }

  /* (non-Javadoc)
   * @see java.util.Iterator#next()
   */
  @Override
  public HCatRecord next() {
    // Callers must call hasNext first. Before the first hasNext, splitItr is null, and hasNext is
    // what moves to the split holding the next record.
    return splitItr.next();
  }

  /* (non-Javadoc)
   * @see java.util.Iterator#remove()
   */
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

}
