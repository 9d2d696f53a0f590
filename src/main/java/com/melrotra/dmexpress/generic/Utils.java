/*
 * Static helpers for the rest of the package: choosing a record format from a record's length
 * limits, moving logs and files between the local and Hadoop file systems, parsing statistics out
 * of a text log, turning objects into compressed Base64 strings and back, parsing date and time
 * strings, and running tar as a child process. The statistics helpers work as a chain.
 * processDMXTextLog fills a key-to-values map, one value per occurrence in file order, and
 * calcSpilledRecords and parseWorkSpaceBytes then read that map. Most methods keep no state;
 * processDMXTextLog is synchronized on the class.
 */
package com.melrotra.dmexpress.generic;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;

public class Utils {
  public static final Log LOG = LogFactory.getLog(Utils.class.getName()); 
   
  /**
   * Keeps calling read until len bytes sit at b[off..] or the stream returns zero or end of stream
   * (-1). It returns the number of bytes that arrived, which is below len only when the stream
   * ends early; e.g. asking for 100 with 60 left gives 60.
   */
  public static int readFullyFromInput(InputStream in, byte[] b,
      int off, int len) throws IOException {
    int numRead = 0;
    do {
      int n = in.read(b, off + numRead, len - numRead);
      if (n <= 0)
        break;
      numRead += n;
    } while (numRead < len);
    return numRead;
  }
  
  /**
   * Picks a format from the data length range. Equal minimum and maximum mean fixed-length
   * records, unless that length exceeds 65535 and the allowed record length covers it; then the
   * 4-byte-header variable format is used. Unequal lengths with an allowed record length above
   * 65535 also get the wide variable format; otherwise stream text when flagged, else the default
   * 2-byte variable format. E.g. min=max=100 gives fixed 100, min=max=70000 with 80000 allowed
   * gives variable 70000. truncateRecord is inverted into the abort flag.
   */
  public static RecordFormat createRecordFormat(RecordData recordData, boolean truncateRecord) {
    RecordFormat recordFormat = null;
    if (recordData.getMinimumDataLength() == recordData.getMaximumDataLength()) {
      if (recordData.getMaximumDataLength() > 65535
          && recordData.getMaximumRecordLengthAllowed() >= recordData.getMaximumDataLength()) {
        recordFormat = new VariableLengthRecordFormat(
            recordData.getMaximumDataLength(), !truncateRecord);
      } else {
        recordFormat = new FixedLengthRecordFormat(recordData.getMaximumDataLength());
        ((FixedLengthRecordFormat)recordFormat).setMaximumDataLengthSupported(recordData.getMaximumRecordLengthAllowed());
      }
    } else if (recordData.getMaximumRecordLengthAllowed() > 65535) {
      recordFormat = new VariableLengthRecordFormat(
          recordData.getMaximumDataLength(), !truncateRecord);
    }  else if(recordData.isStreamFormat()) {
      recordFormat = new StreamTextRecordFormat();
    } else {
      recordFormat = new VariableLengthRecordFormat();
    }
    return recordFormat ;
  }
  
  /**
   * Fail silently.
   * @param logFileName
   * @param jobWorkDirectory
   * @param jobIDSuffix
   * @param conf
   */
  
  public static boolean copyJobLog(String logFileName, String jobWorkDirectory, String jobIDSuffix, Configuration conf) {
    // A null logFileName counts as success because there is nothing to copy; any failure during
    // the copy is logged as a warning and returned as false, never thrown.
    boolean isSuccess = true;
    if (logFileName != null) { 
      // Built by plain concatenation, so jobWorkDirectory must end with its own separator; e.g.
      // "/work/" and "job_7" give "/work/job_7.log".
      String remoteLogFile = jobWorkDirectory + jobIDSuffix + ".log"; 
      try {
        FileSystem fs = FileSystem.get(new URI(jobWorkDirectory), conf);
        // The first true deletes the local log once copied, the second overwrites an existing
        // remote file.
        fs.copyFromLocalFile(true, true, new Path(logFileName), new Path(remoteLogFile));
      } catch (Exception e) {
        isSuccess = false;
        LOG.warn("Fail to copy " + logFileName + " to " + remoteLogFile + " due to error:" + e.getMessage()); 
      }

    }
    return isSuccess;
  }
  
  public static void copyRemoteFile(FileSystem fs,
      String remoteFileName, String localFileName) {
    try {
      // false keeps the remote source; the final true uses the raw local file system, so no
      // checksum file is written beside the copy. Errors are only logged, so callers cannot tell
      // whether the copy happened.
      fs.copyToLocalFile(false, new Path(remoteFileName), new Path(localFileName), true);
    } catch (Exception e) {
      e.printStackTrace();
      LOG.error("Fail to copy remote file " + remoteFileName + " due to error:" + e.getMessage());
    }

  }
  
  /**
   * Lines between a "SS$E_H_1" marker and the next "SS$E_H_2" are key=value statistics appended to
   * the map under their key, so a key seen once per task builds a list in file order; every other
   * line is echoed to standard error. Calls through this method run one at a time. Errors are
   * printed, not thrown, so the map may be left partly filled.
   */
  public static synchronized void processDMXTextLog(String fileName, HashMap<String, ArrayList<String>> dmxStatMap) {
    if (fileName != null) {
      BufferedReader br = null;
      try {
        br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
            HadoopMessageResource.getDMXLogEncoding()));
        String line;
        while ((line = br.readLine()) != null) {
          if(line.compareTo("SS$E_H_1") == 0) {
            while ((line = br.readLine()) != null) {
              if(line.compareTo("SS$E_H_2") == 0) {
                break;
              } else {
                // With assertions off, a line without '=' makes kv[1] throw, which the catch below
                // reports and which stops reading the rest of the file; "a=b=c" stores "b".
                String[] kv = line.split("=");
                assert(kv.length == 2);
                String key = kv[0];
                String value = kv[1];
                ArrayList<String> valueList;
                if(dmxStatMap.containsKey(key)) {
                  valueList =  dmxStatMap.get(key);
                } else {
                  valueList = new ArrayList<String>();
                }
                valueList.add(value);
                dmxStatMap.put(key, valueList);  
              }
            }
          } else {
            System.err.println(line);
          }
        }
      } catch (Exception e) {
        System.err.println("Cannot dump file " + fileName + "to log:" + e);
      } finally {
        if (br != null)
          try {
            br.close();
          } catch (Exception e1) {
            System.err.println("Cannot close " + fileName + ":" + e1);
          }
      }
    }
  }
  
  /**
   * Pairs the i-th work-space value with the i-th records-read value, which processDMXTextLog
   * appended in the same order. A task's records read are added only when its work space is
   * non-zero. E.g. work space [0, 4096] with records read [10, 25] gives 25. A missing work-space
   * key gives 0, and an unparsable pair is skipped with a message.
   */
  public static long calcSpilledRecords(HashMap<String, ArrayList<String>> dmxStatMap) {
    long spilledRecords = 0;
    String workSpaceStatName = "Work_space_used_(bytes)";
    String totalRecordsReadName = "Total_records_read";
    if (dmxStatMap.containsKey(workSpaceStatName)) {
      assert(dmxStatMap.containsKey(totalRecordsReadName));
      ArrayList<String> workSpaceBytesList = dmxStatMap.get(workSpaceStatName);
      ArrayList<String> totalRecordsReadList = dmxStatMap.get(totalRecordsReadName);
      assert(workSpaceBytesList.size() == totalRecordsReadList.size());
      
      for (int i =0; i < workSpaceBytesList.size(); ++i) {
        try {
          long workSpaceBytes = Long.valueOf(workSpaceBytesList.get(i));
          long totalRecordsRead = Long.valueOf(totalRecordsReadList.get(i));
          long spilledRecordsForOneTask = (workSpaceBytes == 0) ? 0: totalRecordsRead;
          spilledRecords += spilledRecordsForOneTask;
        } catch (NumberFormatException e) {
          System.err.println("Cannot process counter " + e);
        }
      }
    }
    return spilledRecords;
  }
  
  /**
   * Sums the work-space values; the first unparsable one ends the loop, so only earlier values
   * count, e.g. ["100", "x", "50"] gives 100.
   */
  public static long parseWorkSpaceBytes(HashMap<String, ArrayList<String>> dmxStatMap) {
    long workSpaceBytes = 0;
    String counterName = "Work_space_used_(bytes)";
    if (dmxStatMap.containsKey(counterName)) {
      ArrayList<String> valueList =  dmxStatMap.get(counterName);
      try {
        for (String valueString: valueList) {
          workSpaceBytes += Long.valueOf(valueString);
        }
      } catch (NumberFormatException e) {
        System.err.println("Cannot process " + counterName + " : " + e);
      }
    }
    return workSpaceBytes;
  } 
  
  public static FileSystem.Statistics getFileSystemStatistics(LocalFileSystem localFileSystem) {
    // Hadoop keeps statistics per scheme and file system class; this looks them up for "file"
    // under the class of the raw file system wrapped by the local one.
    return LocalFileSystem.getStatistics(
        "file", 
        localFileSystem.getRaw().getClass());
  }
  
  /**
   * The buffer will be allocated with length if the buffer is null or length of buffer is less than requested length 
   */
  public static byte[] ensureBufferCapacity(byte buffer[], int length) {
    // Old contents are not carried into a new array, so callers must treat the buffer as empty
    // afterwards; e.g. a 16-byte buffer asked for 20 becomes a fresh 20-byte array.
    if (buffer == null || buffer.length < length) {
      buffer = new byte[length];
    }
    return buffer;
  }

  /**
   * The buffer will be extended if length of buffer is less than requested length.
   * The new buffer array can have more length than requested 
   */
  
  public static byte[] ensureBufferCapacityForNonNullBuffer(byte buffer[], int length) {
    if (buffer.length < length) {
      // Doubles the size, or jumps straight to length when doubling falls short: a 16-byte buffer
      // asked for 20 becomes 32, asked for 100 becomes 100. Old contents are not copied, and a
      // null buffer throws NullPointerException.
      buffer = new byte[Math.max(buffer.length << 1, length)];
    }
    return buffer;
  }
  
  public static String encodeBytes(String str) {
    return encodeBytes(str.getBytes(StandardCharsets.UTF_8));
  }
  /**
   * Single-line output (no chunking) in the standard alphabet, not the URL variant. The fallback
   * branch runs only if UTF-8 is unsupported, which the Java platform requires it to be.
   */
  public static String encodeBytes(byte[] bytes) {
    String output = null;
    try {
      output = new String(Base64.encodeBase64(bytes, false, false), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      output = new String(Base64.encodeBase64(bytes, false, false));
    } 
    return output;
  }
  
  public static byte[] decodeBytes(String str) {
    return Base64.decodeBase64(str.getBytes(StandardCharsets.UTF_8));
  } 
  
  /**
   * Inverse of encodeBytes(String): encodeBytes("hi") gives "aGk=", and this turns "aGk=" back
   * into "hi".
   */
  public static String decodeBytesAsString(String str) {
    String output = null;
    try {
      output = new String(decodeBytes(str), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      output = new String(decodeBytes(str));
    } 
    return output;    
  }
  /**
   * Serialize the given object. The data after serialized will be converted to string
   * @param obj
   * @return
   * @throws IOException
   */
  public static String serialize(Serializable obj) throws IOException {
    // A null object gives an empty string, which deserialize maps back to null. The object is
    // written through a best-compression deflate stream and the bytes are then Base64 encoded as
    // text.
    String result = "" ;
    if (null != obj) {
      try {
        ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
        Deflater def = new Deflater(Deflater.BEST_COMPRESSION) ;
        ObjectOutputStream objStream = new ObjectOutputStream(new DeflaterOutputStream(serialObj, def)) ;
        objStream.writeObject(obj);
        // Closing finishes the deflater and flushes its last block into serialObj; taking the
        // bytes before close would give a truncated stream.
        objStream.close();
        result = encodeBytes(serialObj.toByteArray()) ;
      } catch (Exception e) {
        throw new IOException("Serialization error: " + e.getMessage(), e);
      }
    }
    return result;
  }

  /**
   * Deserialize the object from an encoded String (serialized object)
   * @param str
   * @return
   * @throws IOException 
   */
  public static Object deserialize(String str) throws IOException {
    // Reverses serialize: Base64 decode, inflate, then read one object. Null or empty input gives
    // null, and any failure, such as an unknown class, becomes an IOException that keeps the
    // cause.
    Object result = null;
    if (null != str && 0 != str.length()) {
      try {
        ByteArrayInputStream serialObj = new ByteArrayInputStream(decodeBytes(str));
        ObjectInputStream objStream = new ObjectInputStream(new InflaterInputStream(serialObj));
        result = objStream.readObject();
      } catch (Exception e) {
        throw new IOException("Deserialization error: " + e.getMessage(), e);
      }
    }
    return result;
  } 
  
  public static void validateStringArray(String[] strArray,
      int minSize, int maxSize, String stringName) throws IOException {
    // Bounds are inclusive: min 2 and max 3 accept lengths 2 and 3 only.
    if (strArray == null)
      throw new IOException("Invalid string, " + stringName + " is null");
      
    if (strArray.length < minSize || strArray.length > maxSize)
      throw new IOException("The components of " + stringName + 
          " shoud not be less than " + minSize + " or larger than " + maxSize) ;
  }
  
  /**
   * Depth-first walk that adds every non-directory entry whose name matches exactly. An unreadable
   * entry is skipped, and for a directory that means its whole subtree.
   */
  public static void searchFile(File file, String fileNameToSearch, ArrayList<File> findFiles){
    if(file.canRead()) { 
      if (file.isDirectory()) {
          for(File child : file.listFiles()){
              searchFile(child, fileNameToSearch, findFiles);
          }           
      }else{
          if(file.getName().equals(fileNameToSearch)){
              findFiles.add(file); 
          }
      } 
  }
  }
  /**
   * Return libjvm.so library location as env var LD_LIBRARY_PATH=dir 
   * Example: LD_LIBRARY_PATH=/usr/java/default/jre/lib/amd64/server
   * @return Empty if libjvm.so is not found
   */
  public static String getMAPRLibPath(Log LOG){
    String LIB_PATH_ENV = "LD_LIBRARY_PATH";
    File javaHome = new File(System.getProperty("java.home")); //jre
    ArrayList<File> findFiles = new ArrayList<File>();
    // The whole java.home tree is searched, so several libjvm.so files can match, and every
    // match's directory is added.
    searchFile(javaHome, "libjvm.so", findFiles) ;
    if(findFiles.size()==0){
    LOG.warn("libjvm.so" + " is not found in " + javaHome.getAbsolutePath());
      return "";
    }
    // add path to existing LD_LIBRARY_PATH
    String libPath = System.getenv(LIB_PATH_ENV);
    // Each matching directory is appended after any existing value with ':' separators: existing
    // "/opt/lib" plus a match in "/jre/lib/server" gives
    // "LD_LIBRARY_PATH=/opt/lib:/jre/lib/server". With no existing value, the first match starts
    // the list.
    for (File file : findFiles) {
      libPath = (libPath == null || libPath.isEmpty()) ? file.getParent() : libPath + ":" + file.getParent();
    }
    return LIB_PATH_ENV + "=" + libPath;
  }
  
  /**
   * Get the environment variable value from the given map, or from the local
   * environment when no map is given.
   * 
   * @param envVar the environment variable
   * 
   * @return the value of environment variable
   */
  public static String getEnvVarValue(String envVar, HashMap<String, String> envHashMap) {
    
    String value = null;
    // A given map is used on its own: a key missing from it returns null even if the process
    // environment has that variable.
    if (envHashMap != null) {
        value = envHashMap.get(envVar);
      } else {
        value = System.getenv(envVar);
      }
    return value;    
  }
  
  
  /**
   * Accepts "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", or the latter with a fraction. A string of at
   * most 10 characters is taken as a bare date at midnight. An empty timeZone keeps the JVM
   * default zone, a null string returns null, and any failure is rethrown as RuntimeException.
   */
  public static Timestamp convertDateTimeInStringToTimestamp(String dateTimeInString, String timeZone) throws RuntimeException {
    Timestamp ts = null;

    try {
      if (dateTimeInString != null) {

        int nanosecond = 0;
        SimpleDateFormat sdf = null;

        if (dateTimeInString.length() <= 10) {
          dateTimeInString = dateTimeInString + " 00:00:00";
        } else if (dateTimeInString.indexOf(".") > 0) {
          String dateTimeParts[] = dateTimeInString.split(Pattern.quote("."));
          dateTimeInString = dateTimeParts[0];
          int nanosecondLen = dateTimeParts[1].length();
          nanosecond = Integer.parseInt(dateTimeParts[1]);
          // Pads the fraction to nine digits by multiplying by ten once per missing digit: ".5"
          // becomes 500000000 and ".123" becomes 123000000.
          for (int i = 9; i > nanosecondLen; i--) {
            nanosecond = nanosecond * 10;
          }
        }

        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (!timeZone.isEmpty()) {
          sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
        // failing; e.g. month 13 becomes January of the next year.
        ts = new Timestamp((sdf.parse(dateTimeInString)).getTime());

        ts.setNanos(nanosecond);
      }
    } catch (Exception e) {
      throw new RuntimeException("Error converting " + dateTimeInString + " to timestamp", e);
    }
   
    return ts;

  }
  
  /**
   * Parses in the JVM default zone; parsing stops after the date pattern, so any trailing text
   * such as a time is ignored.
   */
  public static java.sql.Date convertDateTimeInStringToDate(String dateTimeInString) throws RuntimeException {
    java.sql.Date dt = null;

    try {
      if (dateTimeInString != null) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        dt = new java.sql.Date(format.parse(dateTimeInString).getTime());
      }
    } catch (Exception e) {
      throw new RuntimeException("Error converting " + dateTimeInString + " to date", e);
    }

    return dt;
  }
  
  /**
   * getTime already includes the whole milliseconds of the nanos, so after scaling to microseconds
   * only the sub-millisecond part is added. E.g. fraction ".001234" gives nanos 1234000: getTime
   * ends in 1 ms, times 1000 adds 1000 µs, and 1234000 % 1000000 / 1000 adds 234.
   */
  public static long timestampToMicros(String timestamp) throws Exception {
    Timestamp t = Utils.convertDateTimeInStringToTimestamp(timestamp, "UTC");
    long millis = t.getTime() * 1000;
    long micros = t.getNanos() % 1000000 / 1000;
    if (micros >= 0) {
      return millis + micros;
    }
    return millis + 1000000 + micros;
  }
  
  public static boolean isColumnInColumnList(String columnName, List<String> columnNames) {
    boolean found = false;
    for(String columnInList : columnNames) {
      // Case-insensitive comparison; with a non-empty list, a null columnName throws
      // NullPointerException.
      if(columnName.equalsIgnoreCase(columnInList)) {
        found = true;
        break;
      }
    }
    return found;
  }
  /*
  * Returns a UTC timestamp followed by five random digits.
  */
  public static String getUniqueRandomString() {
    
    // Yields 22 digits: 17 for the timestamp down to milliseconds plus five random ones, so two
    // calls in the same millisecond match with odds of one in 100,000.
    SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    dt.setTimeZone(TimeZone.getTimeZone("UTC"));
    String timestamp = dt.format(new java.util.Date());
    StringBuilder randomNumber = new StringBuilder();
    for (int digit = 0; digit < 5; digit++) {
      randomNumber.append(ThreadLocalRandom.current().nextInt(10));
    }
    
    return timestamp + randomNumber.toString();
  }
  
  private static void readFromStreamAndWriteToStream(InputStream inStream, OutputStream outStream) throws IOException{
    // Copies until end of stream in 1 KB chunks and neither flushes nor closes either stream.
    int BUF_SIZE = 1024;
    byte[] buffer = new byte[BUF_SIZE];
    int bytesRead = inStream.read(buffer , 0, BUF_SIZE);
    while(bytesRead != -1) {
      outStream.write(buffer, 0, bytesRead);
      bytesRead = inStream.read(buffer , 0, BUF_SIZE);
    }
  }
  
  public static void untar(String tarFileName) throws IOException,
      InterruptedException { 
    untar(tarFileName, null);
  }
      
  /**
   * Runs tar from an argument list with no shell, extracting into extractDirectory when given,
   * otherwise into the working directory. --no-same-owner makes the current user own the extracted
   * files, and --skip-old-files leaves existing files untouched. A non-zero exit status is logged
   * and thrown as IOException.
   */
  public static void untar (String tarFileName, String extractDirectory) throws IOException, InterruptedException{
    LOG.info("Going to untar file: " + tarFileName);
    ArrayList<String> allOptionsArrayList = new ArrayList<String>();
    allOptionsArrayList.add("tar");
    allOptionsArrayList.add("-xf");
    allOptionsArrayList.add(tarFileName);
    if (extractDirectory != null) {
      allOptionsArrayList.add("-C");
      allOptionsArrayList.add(extractDirectory);
    }
    allOptionsArrayList.add("--no-same-owner");
    allOptionsArrayList.add("--skip-old-files");
    ProcessBuilder pb = new ProcessBuilder(allOptionsArrayList);
    Process untarProcess = pb.start();
    // Draining stderr before waitFor keeps tar from blocking on a full error pipe.
    readFromStreamAndWriteToStream(untarProcess.getErrorStream(), System.err);
    int tarExitStatus = untarProcess.waitFor();
    if(tarExitStatus != 0) {
      LOG.error("Untarring " + tarFileName + " failed with status : " + tarExitStatus);
      throw new IOException("Untarring " + tarFileName + " failed with status : " + tarExitStatus);
    }
  }

}
