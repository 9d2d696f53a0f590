/*
 * Reads Hive table data for a connector input channel, using one of three paths. It reads through
 * the parent JDBC result iterator, or from text files of a staging table filled by an INSERT ...
 * SELECT, or directly from table records via HCatalog-style iterators. initializeIO must run
 * before readRecords, hasNext and next. It picks the path, decides whether the current input split
 * belongs to this object, and starts a background reader thread that fills a shared buffer
 * manager. hasNext polls that buffer, next hands out the polled record, and releaseRecord returns
 * it to the recycling factory. close joins or interrupts the reader threads before closing the
 * parent and dropping any staging table.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmexpress.generic.DMXHCatalogField;
import com.melrotra.dmexpress.generic.DMXRecordData;
import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataMessage;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.internal.InternalInputChannel;
import com.melrotra.dmx.connector.util.DynamicBufferManager;
import com.melrotra.dmx.connector.util.PropertiesHelper;
import com.melrotra.dmx.connector.util.RecyclingItemsFactory;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.streaming.impl.StreamingNativeIOReader;
import com.melrotra.streaming.impl.StreamingRecordImpl;

import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of the Java Connector Input Channel class for Hive MetaStore Integration.
 *
 */
public abstract class JdbcHiveMetaStoreInputChannelImpl extends JdbcInputChannelImpl implements InternalInputChannel {

	/** Hive's staging table name parameter */
	protected static final String stagingTableNameParameter = "_DMX_SOURCE_HIVE_STAGING_TABLE_NAME";
	/** Location of the Filesystem and table corresponding to the staging table */
	protected static final String stagingTableLocationParameter = "_DMX_SOURCE_HIVE_METADATA_FILE_LOCATION";
	/** Create Staging query parameter */
	protected static final String createTableParameter = "_DMX_SOURCE_HIVE_CREATE_QUERY";
	/** INSERT ... SELECT query parameter */
	protected static final String insertQueryParameter = "_DMX_SOURCE_HIVE_INSERT_QUERY";
	/** Maximum record length parameter */
	protected static final String maxRecordLengthParameter = "_DMX_MAX_RECORD_LENGTH";
	/** Internal query source lookup */
	protected static final String lookupSourceParameter = "_DMX_INTERNAL_SOURCE_TABLE_LOOKUP";
	/** Hive's source table name, used when no staging table is present */
	protected static final String sourceTableNameParameter = "_DMX_SOURCE_HIVE_TABLE_NAME";
	/** Hive's numRows property */
	protected static final String numRowsParameter = "_DMX_SOURCE_HIVE_NUM_ROWS";

	/** Poll timeout for streaming buffer manager, in seconds */
	private static final long STREAMING_BUFFER_MANAGER_POLL_TIMEOUT = 1;
	/**
	 * Initial and maximum capacities passed to each DynamicBufferManager that a reader thread
	 * fills and hasNext drains.
	 */
	private static final int STREAMING_BUFFER_MANAGER_START_CAPACITY = 1000;
	private static final int STREAMING_BUFFER_MANAGER_MAX_CAPACITY = 20000;
	private static final Logger logger = LogManager.getLogger(JdbcHiveMetaStoreInputChannelImpl.class);

	/** I/O Buffer size */
	private final int bufferSize = 1024 * 1024;
	/** Text record iterator (MRInputTextStream or HDFSInputStream) */
	protected java.util.Iterator<java.lang.String> textRecordIterator = null;
	/**
	 * Iterator feeding clusterIOReader; set by checkForCurrentSplit only for a direct read on the
	 * Hadoop client side.
	 */
	protected Iterator<DMXRecordData> clusterRecordIterator = null;
	/**
	 * When true, hasNext, next and releaseRecord defer to or skip the streaming path and use the
	 * parent JDBC result.
	 */
	private boolean isUsingJDBCDriverForIO = false;
	/**
	 * Set once the input split is known to belong to this object; while false on the streaming
	 * path no reader is started and hasNext returns false.
	 */
	private boolean isThisCurrentSplitForThisObject = false;
	/** List of error messages */
	private List<ConnectorMessage> errorMessages = new ArrayList<ConnectorMessage>();

	/**
	 * Field properties handed to JdbcHiveIOReader, either in requested field order or as the full
	 * column list when a lookup source is read.
	 */
	private ArrayList<FieldProperties> jdbcFieldArray;
	/**
	 * Maps each requested field name to its position in fieldNames.
	 */
	private HashMap<String, Integer> jdbcFieldNameIndexArray;

	/** Query to drop the staging table */
	private String dropTableQuery = null;
	/** Streaming I/0 reader for the JDBC-Hive MetaStore */
	private StreamingNativeIOReader<java.lang.String> hiveIOReader = null;
	/**
	 * Shared between the active reader thread, which takes items, and releaseRecord, which
	 * recycles them.
	 */
	private RecyclingItemsFactory<StreamingRecordImpl> itemsFactory = null;
	/**
	 * Queue the reader thread fills and hasNext polls.
	 */
	private DynamicBufferManager<StreamingRecordImpl> bufferManager = null;
	/** Current record during the processing */
	private StreamingRecordImpl currentRecord = null;
	/**
	 * Set from the end-of-record marker or by an interrupt; once true hasNext stops polling.
	 */
	private boolean isEORReached = false;

	/**
	 * True when records come from the table itself instead of a staging table's text files.
	 */
	private boolean isUsingClusterDirectRead = false;
	
	/**
	 * Built by createInputFields and consumed by both HCatalog-style readers.
	 */
	private ArrayList<DMXHCatalogField> referredHCatFieldInfos;
	protected StreamingNativeIOReader<DMXRecordData> clusterIOReader = null;
	private StreamingNativeIOReader<HCatRecord> hCatNativeIOReader = null;
	protected Iterator<HCatRecord> hCatInputStreamRecordIterator = null;

	/**
	 * Set from the "ExternalTable:" metadata entry; makes dropStagingTable also call remove() on
	 * the text iterator.
	 */
	boolean isExternalTable = false;

	/** Source Table name (origin table specified by user, if staging table used) */
	private String sourceTableName = null;

	/**
	 * Constructor
	 */
	public JdbcHiveMetaStoreInputChannelImpl(JdbcHiveMetaStore jdbcHiveMetaStore, JdbcConnectionImpl jdbcConnection, Properties connectionParameters, String sqlQuery,
			Connection.ObjectIdentifierType typeOfQuery, String objectIdentifierAlias, List<ConnectorMessage> messages) throws Exception {

		// The parent sets the flags and lists used here, such as isInternalSourceSQLText,
		// fieldNames and currentFieldPropertyList.
		super(jdbcHiveMetaStore, jdbcConnection, connectionParameters, sqlQuery, typeOfQuery, objectIdentifierAlias, messages);

		/** In case of source-SQL text, execute the query */
		if (isInternalSourceSQLText) {
			// An empty query text makes executeSQLQuery throw, so construction fails.
			executeSQLQuery(this.sqlQuery, messages);
		}
	}

	/**
	 * The method must be called before the calls to the data retrieval methods like readRecords().
	 */
	public int initializeIO(List<String> fieldNames, Map<String, String> parameters, List<ConnectorMessage> messages) {

		// Converts the map to Properties and delegates to the overload below.
		return initializeIO(fieldNames, PropertiesHelper.parametersToProperties(parameters), messages);
	}

	public int initializeIO(List<String> fieldNames, Properties parameters, List<ConnectorMessage> messages) {

		logger.debug("initializeIO - fieldNames: " + fieldNames);

		if (fieldNames == null || fieldNames.isEmpty()) {
			// An absent or empty field list fails at once, before any flag or reader is set up.
			JdbcUtility.addPropertyErrorMessage("SSJDBC-109", messages);
			return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}

		int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		// Requested names are appended, so they are kept in the caller's order for the readers.
		this.fieldNames.addAll(fieldNames);

		logger.debug("initializeIO - parameters: " + parameters);

		String databaseNameActual = getActualDbms(messages);

		try {

			/** COMMON ELEMENTS */
			String inputSplit = null;
			// Defaults: the split is not yet claimed and the JDBC driver path is used unless a
			// Hive table parameter is present.
			isThisCurrentSplitForThisObject = false;
			isUsingJDBCDriverForIO = true;

			String stagingTableName = null;

			// Checked first, so a non-SELECT statement goes through JDBC even if staging
			// parameters are also supplied.
			if (isNonSelectStatement) {
				isUsingJDBCDriverForIO = true;
			}
			else if (parameters.containsKey(stagingTableNameParameter)) {
				// The user's table is remembered as sourceTableName, then tableName and
				// objectAlias are switched to the staging table, so later metadata lookups and
				// messages name the staging table.
				isUsingJDBCDriverForIO = false;
				stagingTableName = parameters.getProperty(stagingTableNameParameter);
				this.sourceTableName = objectAlias;
				tableName = stagingTableName;
				objectAlias = stagingTableName;

				// Derives the schema and unqualified name that split matching below relies on.
				getSchemaAndUnqualifiedTableName(stagingTableName);

				logger.debug("stagingTableName: " + stagingTableName);
			}
			else if(parameters.containsKey(sourceTableNameParameter) ) {
				isUsingJDBCDriverForIO = false;
				tableName = parameters.getProperty(sourceTableNameParameter);
				getSchemaAndUnqualifiedTableName(tableName);
			}

			if (isUsingJDBCDriverForIO) {
				statusCode  = initializeJDBCDriverIO(messages);
			}
			else {
				String maxRecordLengthString = parameters.getProperty(maxRecordLengthParameter);
				// A missing or non-numeric value throws NumberFormatException, which the outer
				// catch turns into a failure status.
				int maxRecordLength = Integer.valueOf(maxRecordLengthString);
				logger.debug("max record length: " + maxRecordLength);

				// A lookup value of 1 makes the metastore column list replace
				// currentFieldPropertyList, and all of those columns are passed to the text
				// reader.
				int lookupSourceValue = 0;
				if (parameters.containsKey(lookupSourceParameter)) {
					String lookupSourceString = parameters.getProperty(lookupSourceParameter);
					lookupSourceValue = Integer.valueOf(lookupSourceString);
				}

				logger.debug("lookup source: " + lookupSourceValue);

				/**
				 * Determine where the data is read from
				 */
				boolean readFromStdin = false;
			    this.isUsingClusterDirectRead = false;
			    
				if (JdbcHiveMetaStore.isHadoopInvocation()) {

					// Staging reads match on the unqualified table name; direct client-side reads
					// override this below.
					String tableNameToMatchForInputSplit = unqualifiedTableName;
					if(stagingTableName == null)//Direct read
					{
						this.isUsingClusterDirectRead = true;
						// On the cluster this object owns its split without matching and reads the
						// table through HCatInputStreamRecordIterator.
						if(JdbcHiveMetaStore.isRunningSNEOnCluster())//Running on cluster
						{
							isThisCurrentSplitForThisObject=true;
							//Generate the itareator
							createHCatNativeIterator(parameters);
						}
						else//client side
						{
							// Client side: the split name must equal schema_table ignoring case,
							// for example schema "sales" and table "orders" give "sales_orders".
							inputSplit = System.getenv("DMX_HADOOP_INPUT_TABLE");
							readFromStdin = true;
							tableNameToMatchForInputSplit = schemaName + "_" + unqualifiedTableName;
							checkForCurrentSplit(inputSplit, tableNameToMatchForInputSplit, maxRecordLength, readFromStdin, isUsingClusterDirectRead);
						}
					}
					else {

						// The staging table location is read from the metastore when on the
						// cluster or when a lookup is needed; otherwise the split comes from the
						// environment and data from standard input.
						if (JdbcHiveMetaStore.isRunningSNEOnCluster() || lookupSourceValue == 1) {

							String key = getKeyForJDBCMetastore();

							if (lookupSourceValue == 1) {
								currentFieldPropertyList = jdbcHiveMetaStore.getColumnList(key, schemaName, messages);
							}

							HashMap<String, String> hiveMetadata = jdbcHiveMetaStore.getTableProperty(key, schemaName, messages);
							// The "Location:" entry becomes the split, which checkForCurrentSplit
							// matches by substring.
							inputSplit = hiveMetadata.get("Location:");

						}
						else {
							inputSplit = System.getenv("DMX_HADOOP_INPUT_FILE");
							readFromStdin = true;
						}
						checkForCurrentSplit(inputSplit, tableNameToMatchForInputSplit, maxRecordLength, readFromStdin, isUsingClusterDirectRead);
					}
				}
				else {
					if (stagingTableName != null) {

						// The drop query is stored and registered with a shutdown hook before the
						// table is created, so the table can still be dropped if the process exits
						// early.
						this.dropTableQuery = parameters.getProperty("_DMX_SOURCE_HIVE_DROP_QUERY");
						JdbcHiveMetaStoreIOChannelHelper.addShutdownHookForDropTable(dropTableQuery, connectionParameters);
						statusCode = createStagingTable(parameters.getProperty(createTableParameter), messages);

						if (statusCode == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {

							HashMap<String, String> hiveMetadata = new HashMap<String, String>();
							// Collects table metadata, including "Location:" and "ExternalTable:",
							// into hiveMetadata.
							getAdditionalInformationForColumns(databaseNameInUrl, databaseNameActual, hiveMetadata, messages);

							if(hiveMetadata.get("ExternalTable:")!=null)
								isExternalTable = true;

							// Filling the staging table runs only after its creation succeeded.
							statusCode = extractDataUsingInsertSelectQuery(parameters.getProperty(insertQueryParameter), messages);

							if (statusCode == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
								// readFromStdin is still false here, so a matching location is
								// read through the HDFS iterator.
								inputSplit = hiveMetadata.get("Location:");

								checkForCurrentSplit(inputSplit, unqualifiedTableName, maxRecordLength, readFromStdin, isUsingClusterDirectRead );
							}
						}
					}
					else {
						// Outside Hadoop with no staging table, the table is read directly and
						// this object always owns the split.
						this.isUsingClusterDirectRead = true;
						isThisCurrentSplitForThisObject = true;
						//Generate the itareator
						createHCatNativeIterator(parameters);
					}
				}

				if (isThisCurrentSplitForThisObject) {
					/** Add the hive fields */
					if(this.isUsingClusterDirectRead)
					{
						// Builds referredHCatFieldInfos, which both direct readers below need.
						createInputFields();
						// Standard input means the Hadoop client side, read through
						// clusterIOReader; otherwise the HCatalog native iterator is used. The
						// null checks keep a repeated call from starting a second reader thread.
						if (readFromStdin) {
							if (this.clusterIOReader == null) {
								initializeClusterReader();
								this.itemsFactory = new RecyclingItemsFactory<StreamingRecordImpl>();
								this.bufferManager = new DynamicBufferManager<StreamingRecordImpl>(STREAMING_BUFFER_MANAGER_START_CAPACITY, STREAMING_BUFFER_MANAGER_MAX_CAPACITY);
								this.clusterIOReader.initializeForRead(this.itemsFactory, this.bufferManager, this.clusterRecordIterator, this.fieldNames);
								this.clusterIOReader.start();
							}
						}
						else {
							if (this.hCatNativeIOReader == null) {
								this.hCatNativeIOReader = new JdbcHiveHCatNativeIOReader(this.referredHCatFieldInfos, this.currentFieldPropertyList);
								this.itemsFactory = new RecyclingItemsFactory<StreamingRecordImpl>();
								this.bufferManager = new DynamicBufferManager<StreamingRecordImpl>(STREAMING_BUFFER_MANAGER_START_CAPACITY, STREAMING_BUFFER_MANAGER_MAX_CAPACITY);
								this.hCatNativeIOReader.initializeForRead(this.itemsFactory, this.bufferManager, this.hCatInputStreamRecordIterator, this.fieldNames);
								this.hCatNativeIOReader.start();
							}
						}
					}
					else {
						// Text path: for fieldNames [id, name] the index map becomes {id:0,
						// name:1}.
						jdbcFieldArray = new ArrayList<FieldProperties>();
						jdbcFieldNameIndexArray = new HashMap<String, Integer>();
						int numOfFields = fieldNames.size();

						for (int i = 0; i < numOfFields; i++) {
							jdbcFieldNameIndexArray.put(fieldNames.get(i), i);
						}

						/** If looking up a source table, get all fields */
						if (lookupSourceValue == 1) {
							jdbcFieldArray.addAll(currentFieldPropertyList);
						}
						else {
							for (int i = 0; i < numOfFields; i++) {
								// Looks up each requested field in the full column list, so
								// jdbcFieldArray follows the requested order.
								jdbcFieldArray.add(currentFieldPropertyList.get(getCurrentFieldIndex(fieldNames.get(i))));
							}
						}

						if (hiveIOReader == null) {
							hiveIOReader = new JdbcHiveIOReader(jdbcFieldArray, jdbcFieldNameIndexArray);
							this.itemsFactory = new RecyclingItemsFactory<StreamingRecordImpl>();
							this.bufferManager = new DynamicBufferManager<StreamingRecordImpl>(STREAMING_BUFFER_MANAGER_START_CAPACITY, STREAMING_BUFFER_MANAGER_MAX_CAPACITY);
							hiveIOReader.initializeForRead(this.itemsFactory, this.bufferManager, textRecordIterator, fieldNames);

							/** Just before basically returning an iterator, initialize it and push */
							hiveIOReader.start();
						}

					}
					/** END INITIALIZATION OF HIVE READER */
				}
			}
		}
		catch (Exception e) {
			// Any exception, including a failed split match or reader setup, becomes an error
			// message and a failure status.
			e.printStackTrace();
			JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
			statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}

		if (statusCode == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode()) {
			// On failure a staging table made by this call is dropped at once; with no drop query
			// set this does nothing.
			dropStagingTable(messages);
		}

		return statusCode;
	}


	private void createHCatNativeIterator(Properties parameters) throws Exception
	{
		String tableNameOnly = tableName;
		// Splits at the first dot only, so "sales.orders" gives "orders", and a name without a dot
		// is used as is.
		String[] schemaAndTable = tableName.split("\\.", 2);

		if (schemaAndTable.length > 1) 
		{
			tableNameOnly = schemaAndTable[1];
		}
		// The optional "FILTER" parameter goes to the iterator unchanged and may be null.
		this.hCatInputStreamRecordIterator = new HCatInputStreamRecordIterator(schemaName, tableNameOnly, parameters.getProperty("FILTER"));
	}

	
	private void checkForCurrentSplit(String inputSplit, String tableNameToMatchForInputSplit, int maxRecordLength, boolean readFromStdin, boolean isUsingClusterDirectRead) throws Exception {

		logger.debug("inputSplit:" + inputSplit);

		// With no split name the object never claims the split, and hasNext on the streaming path
		// then returns false.
		if (inputSplit != null) {
			
			if(isUsingClusterDirectRead)
			{
				// Direct reads need an exact match ignoring case, for example "Sales_Orders"
				// matches "sales_orders"; a record iterator is made only when reading standard
				// input.
				if (inputSplit.compareToIgnoreCase(tableNameToMatchForInputSplit) == 0) {

					isThisCurrentSplitForThisObject = true;
					logger.debug("inputSplit matches");
					if (readFromStdin) {
						clusterRecordIterator = new MRInputStreamRecordIterator(maxRecordLength, bufferSize);
					}
				}
			}
			else if (inputSplit.contains(tableNameToMatchForInputSplit)) {
				
				isThisCurrentSplitForThisObject = true;
				logger.debug("inputSplit matches");

				if (readFromStdin) {
					textRecordIterator = new MRInputTextStreamRecordIterator(maxRecordLength, bufferSize);
				}
				else {
					// The HDFS iterator needs the configuration from getLoadedConfiguration.
					textRecordIterator = new HDFSInputStreamRecordIterator(new Path(new URI(inputSplit)), getLoadedConfiguration(), bufferSize);
				}
			}
		}
	}

	/**
	 * {link Input Channel Interface}
	 */
	public java.util.Iterator<Record> readRecords() {

		// The channel is its own iterator, so callers use this object's hasNext, next and
		// releaseRecord.
		return this;
	}

    /**
     * {link Input Channel Interface}
     */
	public int receiveMessages(List<DataMessage> dataMessages, int timeOut, List<ConnectorMessage> errorMessages) {
		return 0;
	}

	/**
	 * {link Iterator}
	 */
	public boolean hasNext() {

		boolean isThereData = false;

		if (isUsingJDBCDriverForIO) {
			isThereData = super.hasNext();
		}
		else if(isThisCurrentSplitForThisObject && !this.isEORReached) {

			String error = null;
			try {

                /** Retrieve buffer to read from */
            	StreamingRecordImpl record = null;
	            // Keeps polling with a one-second timeout until the reader supplies a record; only
	            // an interrupt leaves the loop without one.
	            while ((record = this.bufferManager.poll(STREAMING_BUFFER_MANAGER_POLL_TIMEOUT,TimeUnit.SECONDS))==null){
	            }
	            currentRecord = record;
	            // The reader ends the stream with a marker record, which is kept as currentRecord
	            // but reported as no data.
	            this.isEORReached = this.currentRecord.isEOR();
	            error = this.currentRecord.getErrorMessage();
			}
			catch(InterruptedException ie) {
				ie.printStackTrace();
				error = ie.getLocalizedMessage();
				// An interrupt ends the stream and clears the record, so a following next throws
				// NoSuchElementException.
				this.isEORReached = true;
				currentRecord = null;
			}

			isThereData = !this.isEORReached;

            // The error is thrown only after the end state is recorded, so a later hasNext after
            // an end marker returns false without polling.
            if (error != null) {
            	throw new RuntimeException(error);
            }
		}
		return isThereData;
	}

	/**
	 * {link Iterator}
	 */
	public Record next() {

		if (isUsingJDBCDriverForIO) {
			return super.next();
		}
		else {
	        // Null when hasNext was never called or was interrupted.
	        if (currentRecord == null) {
	        	throw new NoSuchElementException();
	        }
	        return currentRecord;
		}
	}

	public void releaseRecord(Record record) {

		if (!isUsingJDBCDriverForIO) {
			try {
				// The cast assumes the record came from next on the streaming path; recycling lets
				// the reader reuse the item instead of allocating a new one.
				StreamingRecordImpl streamingRecord = (StreamingRecordImpl) record;
				this.itemsFactory.recycleItem(streamingRecord);
	        } catch (InterruptedException e) {
	            // Collected here and copied into the caller's messages by close.
	            JdbcUtility.addErrorMessage(e.getLocalizedMessage(), errorMessages);
	        }
		}
	}

	/**
	 * Not supported; use close(boolean, List) instead.
	 */
	public int close(List<ConnectorMessage> messages) {
		// Callers must say whether the read succeeded, because that decides between joining and
		// interrupting the readers.
		throw new UnsupportedOperationException();
	}

	public int close(boolean isSuccessful, List<ConnectorMessage> messages) {

		int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

		try {

			//Join with (or interrupt) the reader thread before closing (and drop)
			if (hiveIOReader != null) {
				// Each reader is stopped before the parent closes and the staging table is
				// dropped, so no thread still reads from it.
				closeIOReader(isSuccessful, hiveIOReader, messages);
			}
			//Join with (or interrupt) the reader thread before closing (and drop)
			if (clusterIOReader != null) {
				closeIOReader(isSuccessful, clusterIOReader, messages);
			}
			//Join with (or interrupt) the reader thread before closing (and drop)
			if (hCatNativeIOReader != null) {
				closeIOReader(isSuccessful, hCatNativeIOReader, messages);
			}
			
			// Adds the errors collected by releaseRecord.
			messages.addAll(errorMessages);
			statusCode = super.close(messages);
		}
		catch (Exception e) {
			JdbcUtility.printStackTraceIfNeeded(e);
			// Any exception while stopping readers or closing the parent makes the final status a
			// failure.
			isSuccessful = false;
			JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
		}

		/** Dropping tables must absolutely be handled though */
		dropStagingTable(messages);

		if (!isSuccessful) {
			statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}

		return statusCode;
	}

	private void closeIOReader(boolean isSuccessful, Thread ioReader, List<ConnectorMessage> messages) throws Exception {

		if (isSuccessful) {
			// On success it waits for the reader to finish; otherwise an interrupt stops it, and
			// hasNext sees that as the end of data.
			ioReader.join();
		}
		else {
			ioReader.interrupt();
		}
	}

	private int createStagingTable(String createTableQuery, List<ConnectorMessage> messages) {

		int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		try {
			executeSQLQuery(createTableQuery, messages);
		}
		catch(Exception sqlException){
			JdbcUtility.printStackTraceIfNeeded(sqlException);
			// A creation failure, including an empty query, is reported against the current table
			// name and returns a failure status.
			JdbcUtility.addPropertyErrorMessage("SSJDBC-126", getTableNameOrAlias(), sqlException.getLocalizedMessage(), messages);
			statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
		return statusCode;
	}

	/**
	 * Called when using Hive staging table
	 */
	private int extractDataUsingInsertSelectQuery(String insertTableQuery, List<ConnectorMessage> messages) {

		int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		try {

			// Info messages before and after the INSERT ... SELECT name both the source and
			// staging tables.
			addPropertyInfoMessageIfNeeded("SSJDBC-195", sourceTableName, tableName, messages);
			executeSQLQuery(insertTableQuery, messages);
			addPropertyInfoMessageIfNeeded("SSJDBC-196", sourceTableName, tableName, messages);
		}
		catch(Exception sqlException){
			JdbcUtility.printStackTraceIfNeeded(sqlException);
			JdbcUtility.addPropertyErrorMessage("SSJDBC-159", sourceTableName, sqlException.getLocalizedMessage(), messages);
			statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
		return statusCode;
	}

	private void dropStagingTable(List<ConnectorMessage> messages) {

		try {

			if (dropTableQuery != null) {
				this.executeSQLQuery(dropTableQuery, messages);
				// Cleared only after a successful drop, so a drop run by a failed initializeIO is
				// not repeated by close, while a failed drop is retried.
				dropTableQuery = null;
			}
		}
		catch(Exception e) {
			JdbcUtility.printStackTraceIfNeeded(e);
			JdbcUtility.addPropertyWarningMessage("SSJDBC-128", getTableNameOrAlias(), e.getLocalizedMessage(), messages);
		}

		// In its own try, so a failure here only adds a warning and does not affect the drop
		// result.
		try  {
			if(isExternalTable && textRecordIterator!=null){
				textRecordIterator.remove();
			}
		}catch (Exception e) {
			JdbcUtility.printStackTraceIfNeeded(e);
			JdbcUtility.addPropertyWarningMessage("SSJDBC-188", getTableNameOrAlias(), e.getLocalizedMessage(), messages);
		}
	}

	@Override
	protected void executeSQLQuery(String sqlQuery, List<ConnectorMessage> messages) throws SQLException {

		// A null or empty query throws SQLException instead of running.
		if (sqlQuery != null && !sqlQuery.isEmpty()) {

			logger.debug("executeSQLQuery =" + sqlQuery);

			java.sql.Connection sqlConnection = this.jdbcConnection.getSQLConnection(messages);
			if (sqlConnection != null) {

				Statement statement = sqlConnection.createStatement();
				// The statement is prepared for Hive before the text is split into separate
				// statements and each is run on it.
				prepareEnvironmentForExecutingQuery(statement);
				JdbcHiveMetaStoreIOChannelHelper.parseMultipleStatementsAndExecute(sqlQuery, statement, connectionParameters);
				statement.close();
			}
			else {
				// A missing connection is a runtime failure rather than an SQLException.
				throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-102"));
			}
		}
		else {
			throw new SQLException("Failure");
		}
	}

	protected Configuration getLoadedConfiguration() throws java.io.IOException {

		// This version asserts and returns null.
		assert false: "Unreacheable code";
		return null;
	}

	protected void createInputFields() throws Exception {

		this.referredHCatFieldInfos = new ArrayList<DMXHCatalogField>();
		for (int i = 0; i<this.fieldNames.size(); i++) {
			// columnIndex is the position in the full column list, not in fieldNames, and is what
			// DMXHCatalogField records.
			int columnIndex = getCurrentFieldIndex(this.fieldNames.get(i));
			FieldProperties referredField = currentFieldPropertyList.get(columnIndex);
			boolean isPrimaryKey = false;
			/* The lowest bit of the usage indicator marks a key field */
			if ((referredField.getUsageIndicator() & 0x001) != 0) {
				isPrimaryKey = true;
			}
			DMXHCatalogField hCatFieldInfo = new DMXHCatalogField(referredField.getNativeTypeName(), referredField.getSize(), columnIndex, isPrimaryKey);
			this.referredHCatFieldInfos.add(hCatFieldInfo);
		}
	}
	
	
	protected void initializeClusterReader() {
		// Built from referredHCatFieldInfos, so createInputFields must run first.
		this.clusterIOReader = new JdbcHiveHCatIOReader(this.referredHCatFieldInfos);
	}
    
	private void printRecord(StreamingRecordImpl record) {
		logger.debug("***printing record = " + record);
    	if (record != null) {
    		ArrayList<Field> fields = record.get();
    		if(fields.size() > 0) {
    			int fieldNumber = 1;
    			logger.debug("***fields = "+ fields.toString());
    			for(Field field : fields) { 
    				// Decodes each field buffer with the platform's default charset for debug
    				// output.
    				String fieldValue = new String(field.getField().getBuffer());
    				logger.debug("field# " + fieldNumber++ + " = " + fieldValue);
    			}
    		}
    	}
	}

}
