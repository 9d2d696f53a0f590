/*
 * Keeps table column lists and table properties in a process-wide in-memory map and can persist
 * each entry as one line in a cache file. Each line is a Java-serialized HiveColumnMetaData
 * encoded as Base64. A static initializer reads environment variables once to get the file path
 * and the invocation-mode flags. createInstance hands out one shared instance per URL and user
 * name; its initialize step decides whether the process may append to the file or may only read
 * it, then loads any entries already there. Cache lookups, writes and loads synchronize on one
 * process-wide lock.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.generic.common.JdbcUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JdbcHiveMetaStore {
	
	private static Logger logger = LogManager.getLogger(JdbcHiveMetaStore.class);
	/**
	 * Comes from HADOOP_METADATA_FILE first; METADATA_FILE is consulted only outside a Hadoop
	 * invocation and only when the first variable is unset.
	 */
	private static String metadataFilePath = null;
	private static boolean isHadoopInvocation = false;
	private static boolean isRunningSNEOnCluster = false;
	private static boolean isDBParallelIngestInvocation = false;
	private static boolean isCDCInvocation = false;
	private static final String HADOOP_METADATA_FILE = "DMX_HADOOP_JOB_CACHE_FILE_PATH";
	private static final String METADATA_FILE = "DMX_JOB_CACHE_FILE_PATH";
	private static final String HADOOP_INVOCATION = "DMX_HADOOP_INVOCATION";
	private static final String CDC_INVOCATION = "DMX_CDC_INVOCATION";
	/**
	 * Shared by all instances and guarded by lockPerProcess; every entry is stored twice, under
	 * "schema.table" and under its connection URL.
	 */
	private static Map<String, HiveColumnMetaData> cache = new HashMap<String, HiveColumnMetaData>();
	private static final Object lockPerProcess = new Object();
	/**
	 * Guarded by the synchronized getInstance; holds only non-GUI instances.
	 */
	private static Map<String, JdbcHiveMetaStore> metaStoreCache = new HashMap<String, JdbcHiveMetaStore>();
	private static final String HADOOP_CLUSTER_WRITE = "DMX_SHOULD_HANDLE_CLUSTER_WRITE";
	private static final String HADOOP_SNE_INVOCATION = "DMX_SNE_RUNNING_ON_CLUSTER";
	private static final String DBPARALLEL_INGEST_INVOCATION = "DMX_DBPARALLEL_INGEST_INVOCATION";
	private static boolean isHadoopClusterWrite = false;
	private static String hiveOptEnvVariable = null;
	private static String impalaOptEnvVariable = null;
	private static String snowflakeOptEnvVariable = null;
	/**
	 * Admits only classes under com.melrotra.dmx (any depth) and classes directly in java.lang,
	 * java.util and java.math. The trailing "!*" rejects every other class, so a cache line naming
	 * any other type fails to deserialize.
	 */
	private static final ObjectInputFilter METADATA_CLASS_FILTER = ObjectInputFilter.Config.createFilter(
			"com.melrotra.dmx.**;java.lang.*;java.util.*;java.math.*;!*");

	static {
	    // With HADOOP_INVOCATION set, the path can come only from HADOOP_METADATA_FILE; if that is
	    // unset the path stays null, and initialize then throws for every instance.
	    metadataFilePath = System.getenv(HADOOP_METADATA_FILE);
	    if (System.getenv(HADOOP_INVOCATION) != null) {
	        isHadoopInvocation = true;
	    }
	    else {
	        if (metadataFilePath == null) {
	            metadataFilePath = System.getenv(METADATA_FILE);
	        }
	    }
	    if (System.getenv(HADOOP_CLUSTER_WRITE) != null)   {
	    	isHadoopClusterWrite = true;
	    }
	    if (System.getenv(HADOOP_SNE_INVOCATION) != null)   {
		    isRunningSNEOnCluster = true;
		}
	   if (System.getenv(DBPARALLEL_INGEST_INVOCATION) != null)   {
		    isDBParallelIngestInvocation = true;
		}
	   if (System.getenv(CDC_INVOCATION) != null)  {
			isCDCInvocation = true;
	   }
	   // Raw option strings kept as read, null when unset, and returned unchanged by the
	   // get*ConfList methods.
	   hiveOptEnvVariable = System.getenv("HIVE_OPTS");
	   impalaOptEnvVariable = System.getenv("DMX_IMPALA_OPTS"); 
	   snowflakeOptEnvVariable = System.getenv("DMX_SNOWFLAKE_OPTS"); 
	   logger.debug("Static initialization: " + "isHadoopInvocation=" + isHadoopInvocation + ", metadataFilePath=" + metadataFilePath); 
	}

	private String userName = null;
	private String url = null;
	private String database = null;
	/**
	 * Set to true only outside the cluster, SNE and CDC modes, and cleared after the first failed
	 * append, so later writes then skip both the map and the file.
	 */
	private boolean isWriteToMetadataFile = false;
	private boolean isFromGUI = false;

	private JdbcHiveMetaStore(String url, String userName, boolean isFromGUI) {
		this.url = url;
		this.userName = userName;
		this.isFromGUI = isFromGUI;
	}

	/**
	 * The key is url followed directly by userName with no separator. A cached instance is
	 * returned as it is, so its isFromGUI flag and its database come from its first creation,
	 * whatever is passed later.
	 */
	private static synchronized JdbcHiveMetaStore getInstance(String url, String userName, boolean isFromGUI, List<ConnectorMessage> messages) throws Exception {
		JdbcHiveMetaStore jdbcMetaStore = null;
		String key = url + userName;
		if (metaStoreCache.containsKey(key)) {
			jdbcMetaStore = metaStoreCache.get(key);
		} 
		else {
			jdbcMetaStore = new JdbcHiveMetaStore(url, userName, isFromGUI);
			// initialize runs before the instance is cached; if it throws, nothing is stored and
			// the next call with the same key builds a new instance. GUI instances are rebuilt,
			// and the file reloaded, on every call.
			jdbcMetaStore.initialize(messages);
			// Instances created for the GUI are not cached.
			if (!isFromGUI) {
				metaStoreCache.put(key, jdbcMetaStore);
			}	
		}
		return jdbcMetaStore;
	}

	public static JdbcHiveMetaStore createInstance(String url, String userName, boolean isFromGUI, List<ConnectorMessage> messages) throws Exception {
		return getInstance(url, userName, isFromGUI, messages);
	}

	private void initialize(List<ConnectorMessage> messages) throws Exception {
		// The database parsed from the URL is the fallback schema used by getKey and by
		// writeMetadataToFile.
		database = JdbcUtility.getDbScopeSpecFromURL(url, "", "database");
		logger.debug("initialize(), metadataFilePath="+metadataFilePath+", url="+url+", userName="+userName+", database="+database);
		boolean canLoadMetadataFromFile = false;
	    // In these modes the file is loaded without checking it first, and writing stays off.
	    // Otherwise writing is enabled even with a null path, because writeMetadataToFile skips
	    // the file when the path is null or empty.
	    if (isHadoopInvocation || isRunningSNEOnCluster || isCDCInvocation) {
	        if (metadataFilePath == null) {
	            throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-135", metadataFilePath, "error"));
	        }
	        canLoadMetadataFromFile = true;
	    } 
	    else {
	        isWriteToMetadataFile = true;
	        canLoadMetadataFromFile = verifyMetadataFile(metadataFilePath);
	    }
	    
	    if (canLoadMetadataFromFile) {
	        try {
	            // Load failures are swallowed here, so the instance still initializes and lookups
	            // fall back to whatever the map already holds.
	            loadMetadataFromFile(metadataFilePath, messages);
	        } 
	        catch (Exception e) {
		    JdbcUtility.printStackTraceIfNeeded(e);
	        }
	    }
	}

	/**
	 * Returns the list object held in the map itself, so callers that change it change the cache.
	 * Returns null when the key is absent or the instance is for the GUI.
	 */
	public List<FieldProperties> getColumnList(String unqualifiedTableName, String schemaName, List<ConnectorMessage> messages) {
		List<FieldProperties> fieldProperties = null;
		if (!isFromGUI) {
			String key = getKey(unqualifiedTableName, schemaName);
			synchronized (lockPerProcess) {
			    if (cache.containsKey(key)) {
				fieldProperties = cache.get(key).columnList;
				logger.debug("getColumnList() from cache, key="+key);
			    }
			    else {
				logger.debug("getColumnList() not in cache, key="+key);
			    }
			}
		}
		return fieldProperties;
	}
	
	public HashMap<String, String> getTableProperty(String unqualifiedTableName, String schemaName, List<ConnectorMessage> messages) {
		HashMap<String, String> tableProperty = null;
		if (!isFromGUI) {
			String key = getKey(unqualifiedTableName, schemaName);
			synchronized (lockPerProcess) {
			    if (cache.containsKey(key)) {
					logger.debug("getTableProperty() from cache, key="+key);
					tableProperty = cache.get(key).tableProperty;
			    }
			    else {
					logger.debug("getTableProperty() not in cache, key="+key);
			    }
			}
		}
		return tableProperty;
	}
	
	/**
	 * The key is used as given rather than built by getKey; since entries are also stored by
	 * connection URL, a URL works here. The property name looked up includes a trailing colon.
	 */
	public String getDBProductNameFromCache (String key, List<ConnectorMessage> messages) {
		
		HashMap<String, String> tableProperty = null;
		String dbProductName = null;
		
		if (!isFromGUI) {
			synchronized (lockPerProcess) {
			    if (cache.containsKey(key)) {
					logger.debug("getDBProductNameFromCache() is in cache, key="+key);
					tableProperty = cache.get(key).tableProperty;
					if(tableProperty != null) {
					dbProductName = tableProperty.get("DatabaseProductName:");
					logger.debug("tableProperty is not null for key:"+key);
					}
					else {
						logger.debug("tableProperty is null for key:"+key);
					}
			    }
			    else {
					logger.debug("getDBProductNameFromCache() is not in cache, key="+key);
			    }
			}
		}
		return dbProductName;
		
	}

	/**
	 * When isWriteToMetadataFile is false, as in cluster, SNE or CDC mode, nothing is recorded,
	 * not even in the map.
	 */
	public void writeMetadata(String unqualifiedTableName, String schemaName, List<FieldProperties> fieldPropertyList, HashMap<String, String> tableProperty, List<ConnectorMessage> messages) throws Exception {
		if (!isFromGUI) {
			synchronized (lockPerProcess) {
			    if (isWriteToMetadataFile) {
				writeMetadataToFile(metadataFilePath, unqualifiedTableName, schemaName, fieldPropertyList, tableProperty, messages);
			    }
			}
		}	
	}
	/**
	 * This overload ignores isFromGUI and isWriteToMetadataFile: it always updates the map and
	 * appends to filePath when that is non-empty.
	 */
	public void writeMetadata(String filePath, String unqualifiedTableName, String schemaName, List<FieldProperties> fieldPropertyList, HashMap<String, String> tableProperty,List<ConnectorMessage> messages) throws Exception {
		getKey(unqualifiedTableName, schemaName);
		logger.debug("BEGIN writeMetadata");
		synchronized (lockPerProcess) {
			writeMetadataToFile(filePath, unqualifiedTableName, schemaName, fieldPropertyList, tableProperty, messages);
		}
	}
	
	private void writeMetadataToFile(String filePath,String unqualifiedTableName, String schemaName, List<FieldProperties> fieldPropertyList, HashMap<String, String> tableProperty, List<ConnectorMessage> messages) throws Exception {
		// databaseName gets the same fallback as getKey, so a reload rebuilds the same key; for
		// example, an empty schema, database "sales" and table "orders" give key "sales.orders"
		// and databaseName "sales".
		String key = getKey(unqualifiedTableName, schemaName);
		HiveColumnMetaData hiveMetaData = new HiveColumnMetaData();
		if(schemaName!=null && !schemaName.isEmpty()) {
			hiveMetaData.databaseName = schemaName;
		} else {
			hiveMetaData.databaseName = database;
		}
		hiveMetaData.connectionString = url;
		hiveMetaData.tableName = unqualifiedTableName;
		hiveMetaData.tableProperty = tableProperty;
		// Copies the elements into the entry's own list, so adding to or removing from the
		// caller's list later does not change the entry.
		hiveMetaData.columnList.addAll(fieldPropertyList);
		cache.put(key, hiveMetaData);
		// The URL key points at the most recently written table for that connection, replacing any
		// earlier one.
		cache.put(hiveMetaData.connectionString, hiveMetaData);
		if (filePath != null && !filePath.isEmpty())	{
			// A failed append turns off further file writes for this instance; the entry just
			// added stays in the map.
			if (!serializeMetadata(filePath,hiveMetaData, messages)) {
				disableCacheMetadataFile();
			}
		}
	}

	/**
	 * Serializes to memory, encodes as Base64 and appends the text plus a newline. Commons Codec's
	 * encodeBase64 emits no line breaks, so each entry fills exactly one line. Only an IOException
	 * yields false; errors raised while closing are reported but leave the result unchanged.
	 */
	private static boolean serializeMetadata(String metadataFilePath, HiveColumnMetaData hiveMetaData, List<ConnectorMessage> messages) throws Exception {
		logger.debug("serializeMetadata() metadataFilePath="+metadataFilePath);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		FileWriter output = null;
		BufferedWriter bufferedWriter = null;
		boolean isSuccess = true;
		try {
			ObjectOutputStream objWriter = new ObjectOutputStream(bout);
			objWriter.writeObject(hiveMetaData);			
			String encoded = JdbcHiveMetaStore.encodeBytes(bout.toByteArray());
			// Append mode lets lines accumulate, so a table written twice appears twice; on load
			// the later line replaces the earlier one in the map.
			output = new FileWriter(metadataFilePath, true);
			bufferedWriter = new BufferedWriter(output);
			bufferedWriter.write(encoded);
			bufferedWriter.newLine();
			bufferedWriter.flush();
			logger.debug("serializeMetadata() successfully");
		} 
		catch (IOException e) {
			JdbcUtility.printStackTraceIfNeeded(e);
		        JdbcUtility.addPropertyErrorMessage("SSJDBC-136", metadataFilePath, e.getLocalizedMessage(), messages);
			isSuccess = false;
		}
		finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					JdbcUtility.printStackTraceIfNeeded(e);
		        	JdbcUtility.addPropertyErrorMessage("SSJDBC-136", metadataFilePath, e.getLocalizedMessage(), messages);
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					JdbcUtility.printStackTraceIfNeeded(e);
		        	JdbcUtility.addPropertyErrorMessage("SSJDBC-136", metadataFilePath, e.getLocalizedMessage(), messages);
				}
			}
		}
		return isSuccess;
	}

	private void loadMetadataFromFile(String metadataFilePath, List<ConnectorMessage> messages) throws IOException, ClassNotFoundException {
	    synchronized (lockPerProcess) {
			List<HiveColumnMetaData> tableList = new ArrayList<HiveColumnMetaData>();
			deserializeMetadata(metadataFilePath,tableList, messages);
			for (HiveColumnMetaData t:tableList)	{
				// The key is rebuilt from the stored databaseName, matching the key getKey
				// produced when the entry was written.
				String key = t.databaseName + "." + t.tableName;
				cache.put(key, t);
				cache.put(t.connectionString, t);
				logger.debug("loadMetadataFromFile() this.database="+t.databaseName+"key="+key);
				logger.debug("loadMetadataFromFile() url as key="+t.connectionString);
			}
	    }
	}


	/**
	 * A missing, unreadable or empty file adds a message and returns with tableList untouched
	 * instead of throwing.
	 */
	private static void deserializeMetadata(String metadataFilePath, List<HiveColumnMetaData> tableList, List<ConnectorMessage> messages) throws IOException,	ClassNotFoundException {
		File f = new File(metadataFilePath);
		if(!f.exists()) {
		    JdbcUtility.addPropertyErrorMessage("SSJDBC-137", metadataFilePath, messages);
		    return;
		}
		if(!f.canRead()) {
		    JdbcUtility.addPropertyErrorMessage("SSJDBC-138", metadataFilePath, messages);
		    return;
		}
		// The whole file is read into one buffer of this size by a single channel read.
		int fileSize = (int)f.length();
		if(fileSize == 0) {
		    JdbcUtility.addPropertyErrorMessage("SSJDBC-139", metadataFilePath, messages);
		    return;
		}
		RandomAccessFile randomAccessFile = new RandomAccessFile(f, "r");
		FileChannel ch = randomAccessFile.getChannel();
		BufferedReader br = null;
		ByteBuffer buf = ByteBuffer.allocate(fileSize);    
		int bytesRead=0;
		try {
			bytesRead = ch.read(buf);
		} finally {
			randomAccessFile.close();
		}
		
		// Anything other than a full read is reported with the byte count actually read, and
		// nothing is parsed.
		if (bytesRead == 0 || bytesRead != fileSize) {
			JdbcUtility.addPropertyErrorMessage("SSJDBC-140", metadataFilePath, Integer.valueOf(bytesRead).toString(), messages);
			return;
		} else {
			  InputStream is = new ByteArrayInputStream(buf.array());
			  // Reads with the default charset; Base64 text is plain ASCII, so lines decode the
			  // same either way.
			  br = new BufferedReader(new InputStreamReader(is));
			  ObjectInputStream objReader = null;
			  ByteArrayInputStream bis = null;
        
			  try {
				  String line;
				  // Each line holds one Base64-encoded serialized HiveColumnMetaData
				  while ((line = br.readLine()) != null) {
					  // A blank or malformed line makes the ObjectInputStream constructor or
					  // readObject throw, which ends the load. Entries already parsed are then
					  // lost, because loadMetadataFromFile never reaches its loop.
					  bis = new ByteArrayInputStream(decodeBytes(line));
					  objReader = new ObjectInputStream(bis);
					  objReader.setObjectInputFilter(METADATA_CLASS_FILTER);
	      
					  Object obj = objReader.readObject();
					  // Objects of any other type that pass the filter are skipped without a
					  // message.
					  if (obj instanceof HiveColumnMetaData) {
						  tableList.add((HiveColumnMetaData) obj);
					  }
				  }
			  } finally {
				  	if (bis != null)	{
						try {
							bis.close();
						} catch (IOException e) {
							JdbcUtility.printStackTraceIfNeeded(e);
						    JdbcUtility.addPropertyErrorMessage("SSJDBC-141", metadataFilePath, e.getLocalizedMessage(), messages);
						}
					}
					if (objReader != null) {
						
						try {
							objReader.close();
						} catch (IOException e) {
							JdbcUtility.printStackTraceIfNeeded(e);
       					    JdbcUtility.addPropertyErrorMessage("SSJDBC-141", metadataFilePath, e.getLocalizedMessage(), messages);
						}
						
					}
			  }
		}
	}

        /**
         * Checks only that the file exists, is readable and is non-empty; any exception counts as
         * failure.
         */
        private static boolean verifyMetadataFile(String metadataFilePath) {
                boolean isSuccess = false;

                synchronized (lockPerProcess) {
                    try {
                        if (metadataFilePath != null) {
                            File f = new File(metadataFilePath);
                            if (f.exists() && f.canRead() && f.length() > 0) {
                                isSuccess = true;
                            }
                        }
                    }
                    catch(Exception e) {
			JdbcUtility.printStackTraceIfNeeded(e);
                        isSuccess = false;
                    }
                }
                return isSuccess;
        }

	private void disableCacheMetadataFile() {
		isWriteToMetadataFile = false;
	}

	public static String encodeBytes(String str) {
		return JdbcHiveMetaStore.encodeBytes(str
				.getBytes(StandardCharsets.UTF_8));
	}

	public static String encodeBytes(byte[] bytes) {
		String output = null;
		try {
			output = new String(Base64.encodeBase64(bytes), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			output = new String(Base64.encodeBase64(bytes));
		}
		return output;
	}

	public static byte[] decodeBytes(String str) {
		return Base64.decodeBase64(str.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeBytesAsString(String str) {
		String output = null;
		try {
			output = new String(JdbcHiveMetaStore.decodeBytes(str), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			output = new String(JdbcHiveMetaStore.decodeBytes(str));
		}
		return output;
	}

	public static boolean isHadoopInvocation() {
		return isHadoopInvocation;
	}
	
	public static boolean isCDCInvocation() {
		return isCDCInvocation;
	}

	/**
	 * Unlike the other flags, DMX_TASK_NAME is read from the environment on each call.
	 */
	public static boolean isCDCInvocationViaTask() {
		boolean isCDCInvocationViaTask = false;
		if (isCDCInvocation && System.getenv("DMX_TASK_NAME") != null)  {
			isCDCInvocationViaTask = true;
		}
		return isCDCInvocationViaTask;
	}
	
	public static boolean isHadoopClusterWrite() {
		return isHadoopClusterWrite;
	}
	
	public static boolean isRunningSNEOnCluster() {
		return isRunningSNEOnCluster;
	}

	/**
	 * The SNE and cluster-write flags play no part here; only the Hadoop and CDC flags decide it.
	 */
	public static boolean isEdgeNodeInvocation() {
		return (!isHadoopInvocation && !isCDCInvocation);
	}
	
	public static boolean isDBParallelIngestInvocation() {
		return isDBParallelIngestInvocation;
	}
	
	public static String getHiveConfList() {
		return hiveOptEnvVariable;
	}
	
	public static String getImpalaConfList() {
		return impalaOptEnvVariable;
	}
	
	public static String getSnowflakeConfList() {
		return snowflakeOptEnvVariable;
	}
	
	/**
	 * For example, schema "hr" and table "emp" give "hr.emp"; with an empty schema and a null
	 * database, string concatenation gives "null.emp".
	 */
	private String getKey(String unqualifiedTableName, String schemaName)  {
		String key=null;
		if(schemaName!=null && !schemaName.isEmpty()) {
			key=schemaName + "." +  unqualifiedTableName;
		} else {
			key=database + "." +  unqualifiedTableName;
		}
		logger.debug("key:"+key);
		return key;
	}
}
