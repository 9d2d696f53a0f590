/*
 * Walks every file under a path on a Hadoop file system, recursively, and serves the files'
 * contents as text lines, one file at a time. The constructor lists the files, builds a
 * compression codec factory from the given configuration and opens the first readable file.
 * hasNext reads the next line into nextRecord, moving on to later files when one runs out, and
 * next returns that cached line, so hasNext must come before each next. remove deletes the whole
 * input path.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.generic.common.JdbcUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * This class is used by DMX to read data, as possibly multiple, split files on HDFS as an iterator of
 * text records, one per line.
 *
 */

public class HDFSInputStreamRecordIterator implements Iterator<String> {
  private int fileIndex;
  FileSystem fileSystem;
  /**
   * This recursive listing is consumed forward only by getNextInputStream, so a file already
   * passed cannot be reopened.
   */
  private RemoteIterator<LocatedFileStatus> files;
  private CompressionCodecFactory factory = null;

  /**
   * Holds the line read by the latest hasNext. It is null once every file is exhausted, and next
   * then returns null.
   */
  private String nextRecord = null;
  private BufferedReader bufferedReader = null;
  private int bufferSize;
  /**
   * Guards remove so the path is deleted at most once, even when remove is called for every
   * record.
   */
  boolean isDeleted = false;
  private Path filePath;
  private static final Logger logger = LogManager.getLogger(HDFSInputStreamRecordIterator.class);

  public HDFSInputStreamRecordIterator(Path filePath, Configuration conf, int bufferSize) throws IOException {

    this.filePath = filePath;
    fileSystem = FileSystem.get(this.filePath.toUri(), conf);
    files = fileSystem.listFiles(this.filePath, true);

    // Temporarily raises this logger to DEBUG to dump the available codec classes and the process
    // environment, then restores the earlier level. The codec list comes from a fresh
    // Configuration, not from conf.
    if(logger.isDebugEnabled() || JdbcUtility.isDebugEnabled()){
      Level originalLevel = logger.getLevel();
      Configurator.setLevel(logger.getName(), Level.DEBUG);
      try{

        List<Class<? extends CompressionCodec>> codecClasses = CompressionCodecFactory.getCodecClasses(new Configuration());

        logger.debug("HDFSInputStreamRecordIterator get available codecs: ");
        for (Class<? extends CompressionCodec> clazz : codecClasses) {
          String codecInfo = "";
          String codecName = clazz.getSimpleName();

          // For a class named GzipCodec the suffix is stripped and the name lowercased to gzip. A
          // name without the suffix leaves codecInfo empty, so only the extension and class name
          // are printed.
          if (codecName.endsWith("Codec")) {
            codecName = codecName.substring(0, 
                codecName.length() - "Codec".length());
            codecInfo = codecName.toLowerCase();
          }

          String ext = clazz.newInstance().getDefaultExtension();     
          // An extra tab is added when the extension is shorter than eight characters, so the
          // class-name column lines up.
          codecInfo = codecInfo + "\t\t" + ext + "\t" + (ext.length() < 8 ? "\t" : "" ) + clazz.getName();

          logger.debug(codecInfo);
        }
        logger.debug("\n");
      }catch(Exception e){
        // A codec that fails to instantiate ends the codec listing but not the environment dump.
        logger.debug(e.toString());
      }    

      logger.debug("HDFSInputStreamRecordIterator get environment: ");
      Map<String,String> env = System.getenv();
      for (String envName : env.keySet()) {
        logger.debug(envName + "=" + env.get(envName));
      }

      Configurator.setLevel(logger.getName(), originalLevel);
    }

    try {
      factory = new CompressionCodecFactory(conf);
      logger.debug("CompressionCodecFactory: " + factory.toString());
    } catch (Exception e) {
      JdbcUtility.printStackTraceIfNeeded(e);
      // A factory failure becomes an unchecked error with message SSJDBC-198, so construction
      // never finishes without a factory.
      throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-198")); 
    }

    fileIndex = 0;
    this.bufferSize = bufferSize;
    // Opens the first file up front. If none qualifies, bufferedReader stays null and hasNext
    // returns false.
    getNextInputStream();
  }

  @Override
  public boolean hasNext() {   
    boolean isThereData = false;

    isThereData = fetchOneRecord();
    // Loops because a newly opened file may be empty. It stops when a line is read or no further
    // file exists.
    while(!isThereData){
      if(getNextInputStream()){
        isThereData = fetchOneRecord(); 
      }else{
        break;
      }
    }

    return isThereData;
  }

  private boolean fetchOneRecord(){
    // Cleared first, so that with no open reader hasNext reports false and next returns null.
    nextRecord = null;
    try{
      if(bufferedReader != null){
        nextRecord = bufferedReader.readLine();
      }      
    }catch (IOException e) {
      throw new RuntimeException(e);
    }
    return (nextRecord != null);
  }

  @Override
  public String next() {
    // Does not advance: two calls without hasNext return the same line, and a call before any
    // hasNext returns null.
    return nextRecord;
  }

  @Override
  public void remove() {
    try{
      // On remove we delete the HDFS folder given we opened it for input and it is now ready to be deleted.
      if(!isDeleted) {
        // The recursive delete removes everything under the input path, including files not yet
        // read.
        fileSystem.delete(filePath,true);
        isDeleted = true;
      }
    }catch (IOException e) {
      throw new RuntimeException(e);
    }    
  }

  private boolean getNextInputStream(){

    InputStream stream = null;
    boolean isValidFileFound = false;   

    // Closes the previous file's reader before moving on. A close failure is only logged, because
    // the reader is dropped anyway.
    if(bufferedReader != null){
      try{
        bufferedReader.close();
      }catch (IOException e) {
        JdbcUtility.printStackTraceIfNeeded(e);
      }
    }
    bufferedReader = null;
    try{
      // Each pass consumes one listing entry. The loop ends at the first file whose name does not
      // start with an underscore, so an entry such as _SUCCESS is skipped.
      while (files.hasNext() && !isValidFileFound) {
        FileStatus file = files.next();
        Path filePath = file.getPath();

        logger.debug("filePath: " + filePath.getName());

        //Skip files whose names start with "_"
        if(filePath.getName().startsWith("_")) {          
          continue;
        }

        CompressionCodec codec = null;
        try{
          // The codec is matched from the file name. If the lookup fails, the error is logged and
          // the file is read as plain bytes.
          codec = factory.getCodec(filePath);
        }catch (Exception e) {
          JdbcUtility.printStackTraceIfNeeded(e);
        }

        if (codec != null) {
          stream = codec.createInputStream(fileSystem.open(filePath));
          logger.debug("getNextInputStream codec: " + codec.toString() + " not null for file: " + filePath.getName());
        } else {
          stream = fileSystem.open(filePath);
          logger.debug("getNextInputStream codec is null for file: " + filePath.getName());
        }

        isValidFileFound = true;   
      }

      if(stream != null){
        // The text is decoded with the platform default charset, using the buffer size given to
        // the constructor.
        bufferedReader = new BufferedReader(new InputStreamReader(stream), bufferSize);
      }
    }catch (IOException e) {
      throw new RuntimeException(e);
    }

    // False means the listing is exhausted and bufferedReader is null.
    return isValidFileFound;

  }


}
