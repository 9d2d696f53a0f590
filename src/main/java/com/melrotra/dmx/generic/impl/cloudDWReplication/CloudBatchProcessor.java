/*
 * Base class for batch processing toward a cloud data warehouse. The static factory picks a
 * subclass by request type, and the constructor reads the working directory, batch size and
 * duration, then writes the JDBC ini file; subclasses supply writeRecordsWait. Records are staged
 * into a staging batch context, which rotateForNextApplyBatch promotes to the apply context as
 * apply-ready while it creates a fresh staging context. Batched records are unpacked field by
 * field through getRecordProperties. runDMXJob launches an external dmxjobinternal process with
 * variables from getEnvironmentVariablesToRunCDC, and processErrorJobStatus maps that process's
 * exit code to a connector status.
 */
package com.melrotra.dmx.generic.impl.cloudDWReplication;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.MemorySegment;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.internal.ConnectorEvenNotifierImpl;
import com.melrotra.dmx.connector.internal.InternalCDCCompletionInfo;
import com.melrotra.dmx.connector.internal.InternalTableMetadata;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.connector.util.MessageUtility;
import com.melrotra.dmx.connector.util.writeRecord.WriteRecordHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *BatchProcessor
 *
 */
public abstract class CloudBatchProcessor extends ConnectorEvenNotifierImpl
{
	/**
	 * Processor State
	 *
	 */
	enum BatchProcessorState
	{
		/**
		 * The numeric values give the order that upgradeProcessorState relies on: a state may only
		 * move to a higher value, NEW(0) to RUNNING(1) to PENDING_STOP(2) to TERMINATED(3), never
		 * back.
		 */
		BATCH_PROCESSOR_STATE_NEW(0),
		BATCH_PROCESSOR_STATE_RUNNING(1),
		BATCH_PROCESSOR_STATE_PENDING_STOP(2),
		BATCH_PROCESSOR_STATE_TERMINATED(3);

		private int value = 0;

		private BatchProcessorState(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	};

	/**
	 * DMX Job status
	 *
	 */
	enum DMXExitStatus
	{
		/**
		 * processErrorJobStatus treats 0 as success and 100 as a warning that still returns
		 * connector success; any other code, 111 included, is a failure.
		 */
		DMX_EXIT_STATUS_SUCCESS(0),
		DMX_EXIT_STATUS_WARNING(100),
		DMX_EXIT_STATUS_FAILURE(111);

		private int value = 0;

		private DMXExitStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	};


	/**
	 * Defines record properties, used when unpacking
	 * batched records into individual records
	 *
	 */
	class RecordProperties
	{
		/**
		 * An instance is reused across successive getRecordProperties calls: tableName,
		 * transactionId and recordData are overwritten per record, while numberOfRecords,
		 * numberOfTransactions, originalDataSize and recordSizeInBytes accumulate.
		 */
		public String tableName;
		/**
		 * A transaction is counted only when the id differs from this one, so ids A, A, B, A count
		 * as 3 transactions.
		 */
		public String prevTransactionId;
        public String transactionId;
        long numberOfRecords = 0;
        public int numberOfTransactions;
        public long originalDataSize;
        public byte[] recordData;
        public long recordSizeInBytes;
	};

	private static final Logger logger = LogManager.getLogger(CloudBatchProcessor.class);
	/**
	 * Read across threads, and moved forward through upgradeProcessorState.
	 */
	protected volatile BatchProcessorState processorState = BatchProcessorState.BATCH_PROCESSOR_STATE_NEW;
	protected CloudReplicationRequestType replicationRequestType;
	protected CloudBatchContext stagingBatchContext; //created on the fly after each apply is submitted, ensure to check for null before using
	protected CloudBatchContext applyBatchContext; //batch context that is ready for apply
	/**
	 * Guards the lazy creation of stagingBatchContext in getBatchContextForStaging.
	 */
	protected Object contextAccessLock = new Object();
	CloudReplicationProperties m_cloudReplicationProperties = null;
	CloudDMXJobAndTaskGenerator m_cloudDMXJobAndTaskGenerator = null;
	protected long applyBatchSize = 0;
	protected long applyBatchDuration = 0;
	String workingDirectory;
	String metadataCacheFile;
	/**
	 * Shared by every processor; getNextThreadName pre-increments it, so the first name produced
	 * ends in -1.
	 */
	static volatile int threadId = 0;

	/**
	 * initialize runs here, so the properties object must be non-null, and the working directory
	 * and ini file are ready before any subclass constructor body runs.
	 */
	protected CloudBatchProcessor(
		CloudReplicationRequestType replicationRequestType,
		CloudReplicationProperties cloudReplicationProperties,
		CloudDMXJobAndTaskGenerator cloudDMXJobAndTaskGenerator)
	{
		this.replicationRequestType = replicationRequestType;
		m_cloudReplicationProperties = cloudReplicationProperties;
		m_cloudDMXJobAndTaskGenerator = cloudDMXJobAndTaskGenerator;

		initialize();
	}


	/**
	 * Create Batch Processor
	 * @param replicationRequestType
	 * @param cloudReplicationProperties
	 * @param cloudDMXJobAndTaskGenerator
	 * @return
	 */
	public static CloudBatchProcessor createBatchProcess(
		CloudReplicationRequestType replicationRequestType,
		CloudReplicationProperties cloudReplicationProperties,
		CloudDMXJobAndTaskGenerator cloudDMXJobAndTaskGenerator)
	{
		// Stays null for any request type without a case below, so callers must check the result.
		CloudBatchProcessor batchProcessor = null;
		switch(replicationRequestType)
		{
			case REP_REQUEST:
				batchProcessor = new ReplicationCloudBatchProcessor(cloudReplicationProperties, cloudDMXJobAndTaskGenerator);
				break;
			case COPY_REQUEST:
				batchProcessor = new CopyCloudBatchProcessor(cloudReplicationProperties, cloudDMXJobAndTaskGenerator);
				break;

			case SYNC_REQUEST:
				batchProcessor = new SyncCloudBatchProcessor(cloudReplicationProperties, cloudDMXJobAndTaskGenerator);
				break;

			default:
				//do nothing
		}

		return batchProcessor;
	}

	private void initialize()
	{
		workingDirectory = m_cloudReplicationProperties.getWorkingDirectory();
		applyBatchSize = m_cloudReplicationProperties.getApplyBatchSize();
		applyBatchDuration = m_cloudReplicationProperties.getApplyBatchDuration();
		// The parts are joined with no separator added, so '/work/' and label 'T1' give
		// '/work/T1_job_metadata_cache_file.dat'; the file lands inside the directory only when
		// the directory value ends with a separator.
		metadataCacheFile = workingDirectory + m_cloudReplicationProperties.getConnectCDCTargetServerLabel() + "_job_metadata_cache_file.dat";

		createDirectoryIfNotExist(workingDirectory);

		//env var setup
		m_cloudReplicationProperties.generateJdbcIniFile(m_cloudReplicationProperties.getJdbcIniFileForReplication());

		//log all the settings
		logger.info("Model name: " + m_cloudReplicationProperties.getModelName());
		logger.info("Model version: " + m_cloudReplicationProperties.getModelVerion());
		logger.info("Model Distribution: " + m_cloudReplicationProperties.getModelDistributionName());
		logger.info("Model Request Name: " + m_cloudReplicationProperties.getModelDistributionRequestName());
		logger.info("Model Target Server: " + m_cloudReplicationProperties.getConnectCDCTargetServerLabel());
		logger.info("JDBC URL: " + m_cloudReplicationProperties.getTargetConnectionJdbcURL());
		logger.info("Apply Batch Size: " + applyBatchSize);
		logger.info("Apply Batch Duration: " + applyBatchDuration);
		logger.info("Work Directory: " + workingDirectory);
		logger.info("Metadata Cache File: " + metadataCacheFile);
	}

	protected static String getNextThreadName(String prefix)
	{
		// For prefix 'apply' with the counter at 2, this returns 'apply-3'.
		return String.format("%s-%d", prefix, ++threadId);
	}

	private boolean createDirectoryIfNotExist(String directoryName)
	{
		return CloudReplicationProperties.createDirectory(directoryName, false);
	}

	public CloudReplicationRequestType getReplicationRequestType()
	{
		return replicationRequestType;
	}

	public CloudBatchContext getBatchContextForStaging()
	{
		synchronized(contextAccessLock)
		{
			// Unlike rotateForNextApplyBatch, this uses the two-argument constructor with no
			// explicit state, and sets no batch size or duration on the new context.
			if (stagingBatchContext == null)
			{
				//determine new log file name
				String stagingTablePrefix = m_cloudReplicationProperties.getNewStagingPrefix();
				stagingBatchContext = new CloudBatchContext(stagingTablePrefix, m_cloudReplicationProperties.getWorkingDirectory());
			}
		}
		return stagingBatchContext;
	}

	public CloudBatchContext getApplyBatchContext()
	{
		return applyBatchContext;
	}

	public String getMetadataCacheFile()
	{
		return metadataCacheFile;
	}

	public String getWorkingDirectory()
	{
		return workingDirectory;
	}


	protected WriteRecordHandler getWriteRecordHandler(
		OutputStream outputStream,
		List<ConnectorMessage> messages)
	{
		return new WriteRecordHandler(outputStream, messages);
	}


	//abstract methods to be overridden by derived classes
	public abstract int writeRecordsWait(
		List<Record> records,
		ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus,
		List<ConnectorMessage> messages);



	public int startTableCopy(
		InternalTableMetadata tableMetadata,
		List<ConnectorMessage> messages)
	{
		// This default hook reports success without doing anything; endTableCopy below does the
		// same.
		return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
	}

	public int endTableCopy(
		String tableName,
		ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus,
		List<ConnectorMessage> messages)
	{
		return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
	}

	/**
	 * Shutdown batch existing processing
	 */
	public void shutdownProcessing()
	{
		logger.info("Shutting Batch Processor...");
		// In debug mode the generated JDBC ini file is left on disk; repository aliases are
		// removed in either mode.
		if (m_cloudReplicationProperties.isDebugMode() == false)
		{
			String jdbcIniFile = m_cloudReplicationProperties.getJdbcIniFileForReplication();
			if (jdbcIniFile != null && !jdbcIniFile.isEmpty())
			{
				m_cloudReplicationProperties.deleteFile(jdbcIniFile, new ArrayList<>());
			}
		}
		m_cloudReplicationProperties.removeAllRepoAliases();
		logger.info("Batch Processor finished");
	}

	/**
	 * Set the batch processor state  to new state. A batch processor
	 * can only perform state upgrade.
	 * @param newState new state to be set
	 */
	void upgradeProcessorState(BatchProcessorState newState)
	{
		synchronized(processorState)
		{
			// Equal or lower states are ignored without error: asking for RUNNING while
			// PENDING_STOP is set leaves PENDING_STOP.
			if (newState.getValue() > processorState.getValue())
			{
				logger.info("Upgrading batch processor state from " + processorState + " to " + newState);
				processorState = newState;
			}
		}
	}


	/**
	 * Rotate the batch context used for staging and applying.
	 * Generate new staging file for the next batch
	 */
	protected void rotateForNextApplyBatch()
	{
		// Only a context still in the staging state is promoted to apply; otherwise the previous
		// apply context is kept. In both cases the old staging context is replaced below.
		logger.info("Rotating Batch Context");
		if (stagingBatchContext != null)
		{
			if (stagingBatchContext.isStaging())
			{
				//set the current staging context as apply batch content
				applyBatchContext = stagingBatchContext;
				if (applyBatchContext != null && applyBatchContext.isStaging())
				{
					applyBatchContext.upgradeBatchContextState(CloudBatchContext.CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_APPLY_READY);
				}
			}
			else
			{
				logger.info("Nothing to to rotate from: " + stagingBatchContext);
			}
		}
		//determine new log file name
		String newStagingTablePrefix = m_cloudReplicationProperties.getNewStagingPrefix();
		//create new staging batch context
		stagingBatchContext = new CloudBatchContext(newStagingTablePrefix, m_cloudReplicationProperties.getWorkingDirectory(),
			CloudBatchContext.CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_STAGING);

		// Size and duration are read again from the properties rather than taken from the
		// applyBatchSize and applyBatchDuration fields set in initialize.
		stagingBatchContext.setApplyBatchSize(m_cloudReplicationProperties.getApplyBatchSize());
		stagingBatchContext.setApplyBatchDuration(m_cloudReplicationProperties.getApplyBatchDuration());

		logger.info("New Stage Context Created: " + stagingBatchContext.getContextId());
		logger.info("New Batch Size: " + stagingBatchContext.getApplyBatchSize());
		logger.info("New Batch Duration: " + stagingBatchContext.getApplyBatchDuration());
		logger.info("New Batch Duration Start time: " + stagingBatchContext.getStartBatchTime());
	}

	String getContextStagingLocation()
	{
		// For staging directory 'stage' and context id 'ctx1' this gives 'stage/ctx1'; the call
		// creates the staging context if none exists yet.
		return String.format("%s/%s",m_cloudReplicationProperties.getStagingWorkDirectory(), getContextStagingPrefix());
	}

	String getContextStagingPrefix()
	{
		return getBatchContextForStaging().getContextId();
	}

	/**
	 * Scan through the current record list, return a list
	 * of unique table names
	 *
	 * @param records
	 * @param messages
	 * @return a list of unique table name
	 */
	protected List<String> getListOfRecordTablesToProcess(
		List<Record> records,
		List<ConnectorMessage> messages
	)
	{
		// The HashSet removes duplicate names, so the order of the returned list does not follow
		// the order of the records.
		Set<String> tableNames = new HashSet<String>();
		for(Record record : records)
		{
			// Every record must have a non-empty first field here, because a null key from
			// getRecordKey cannot be decoded into a name.
			String tableName = new String(getRecordKey(record, messages), Charset.forName("UTF-8"));
			tableNames.add(tableName);
		}

		return new ArrayList<String>(tableNames);
	}


	protected byte[] getRecordKey(Record individualRecord, List<ConnectorMessage> messages)
	{
		// The key is a copy of the first field's bytes; the result is null when the record has no
		// fields or the first field has length 0.
		Iterator<Field> fieldsIterator = individualRecord.getFields(messages);
		byte[] key = null;
		if (fieldsIterator != null && fieldsIterator.hasNext() == true)
		{
			MemorySegment fieldBytesMemSeg = fieldsIterator.next().getField();
			if (fieldBytesMemSeg.getLength() != 0)
			{
				key = Arrays.copyOfRange(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(),
					fieldBytesMemSeg.getOffset() + fieldBytesMemSeg.getLength());
			}
		}

		return key;
	}


	/**
	 * Get enviornment variables to run DMXJob
	 * with different mode of CDC
	 *
	 * @param stagingPrefix
	 * @return
	 */
	protected Map<String,String> getEnvironmentVariablesToRunCDC(String stagingPrefix)
	{
		Map<String,String> envVarForDMXProcess = m_cloudReplicationProperties.getEnvironmentVariablesForDMX();
		// Values put here replace entries of the same name in the map that the properties supply.
		envVarForDMXProcess.put("DMX_JOB_CDC", "1");

		if (metadataCacheFile != null && !metadataCacheFile.isEmpty())
		{
			envVarForDMXProcess.put("DMX_JOB_CACHE_FILE_PATH", metadataCacheFile);
		}

		envVarForDMXProcess.put("STAGING_TABLE_PREFIX", stagingPrefix);

		return envVarForDMXProcess;
	}


	/**
	 * Get information about a batched record
	 * @param individualRecord
	 * @param recordProperties
	 * @param messages
	 */
	protected void getRecordProperties(Record individualRecord, RecordProperties recordProperties,
			List<ConnectorMessage> messages)
	{
		// The field layout expected is table name, then operation code, then either two fields
		// that are skipped for 'B' or a transaction id and a size, and finally the record data.
		Iterator<Field> itr = individualRecord.getFields(messages);
		assert(itr.hasNext());
		MemorySegment memSegment = itr.next().getField();
		recordProperties.tableName = new String(memSegment.getBuffer(), memSegment.getOffset(), memSegment.getLength(), StandardCharsets.UTF_8);

		memSegment = itr.next().getField();
		String recordManipulation = new String(memSegment.getBuffer(), memSegment.getOffset(), memSegment.getLength(), StandardCharsets.UTF_8);
		// 'B' records add only their table name and data, so they are not counted in
		// numberOfRecords, numberOfTransactions or originalDataSize.
		if ("B".equals(recordManipulation))
		{
			//skip change sequence
			itr.next().getField();

			//skip original size of record data
			itr.next().getField();
		}
		else
		{
			memSegment = itr.next().getField();
			recordProperties.transactionId = new String(memSegment.getBuffer(), memSegment.getOffset(), memSegment.getLength(), StandardCharsets.UTF_8);

			//count the number of records and transactions
			recordProperties.numberOfRecords++;
			if(recordProperties.transactionId != null && !recordProperties.transactionId.equals(recordProperties.prevTransactionId)) {
				recordProperties.numberOfTransactions++;
				recordProperties.prevTransactionId = recordProperties.transactionId;
			}

			// get size of individual record data
			memSegment = itr.next().getField();
			// The size is read as a big-endian long from the first 8 bytes of the field, which
			// ByteBuffer uses by default, so the field must hold at least 8 bytes; bytes 00 00 00
			// 00 00 00 04 00 add 1024.
			recordProperties.originalDataSize += ByteBuffer.wrap(memSegment.getBuffer(), memSegment.getOffset(), memSegment.getLength()).getLong();
		}

		memSegment = itr.next().getField();
		// The data is copied into a new array, and its length is added to recordSizeInBytes just
		// below.
		recordProperties.recordData = Arrays.copyOfRange(memSegment.getBuffer(), memSegment.getOffset(), memSegment.getOffset() + memSegment.getLength());

		if(recordProperties.recordData != null) {
			recordProperties.recordSizeInBytes += recordProperties.recordData.length;
		}
	}


	/**
	 * Run a DMXJob with the given job file
	 * @param envVarForDMXProcess
	 * @param jobFile
	 * @param jobLogFile
	 * @return
	 * @throws IOException
	 */
	protected Process runDMXJob(Map<String,String> envVarForDMXProcess, String jobFile, String jobLogFile) throws IOException
	{
		// The child process gets the current process environment with envVarForDMXProcess laid
		// over it, and runs in the working directory; the caller owns the returned Process.
		Map<String, String> sysEnvVars = System.getenv();
		ProcessBuilder pb = null;

		//check to determine if /MEMLIMIT is set
		String dmxjobMemoryLimitInMB = m_cloudReplicationProperties.getMaxMemoryLimitForDMXJob();

		String memoryLimitOption = "";
		// The limit is passed only when it parses as a number, such as '2048' or '1.5'; otherwise
		// the job runs without /MEMLIMIT.
		if (dmxjobMemoryLimitInMB != null && dmxjobMemoryLimitInMB.isEmpty() == false)
		{
			try
			{
				Double.parseDouble(dmxjobMemoryLimitInMB);
				memoryLimitOption = "/MEMLIMIT " + dmxjobMemoryLimitInMB;
			}
			catch(NumberFormatException nfe)
			{
				//not a valid double number
			}
		}

		String cmdToRun;
		// On Windows the command runs through cmd /C, and the shell sends both stdout and stderr
		// to the log. On other systems the arguments are passed directly, only stderr goes to the
		// log, and cmdToRun is used only for the debug log.
		if(System.getProperty("os.name").contains("Windows")) {
			cmdToRun = "dmxjobinternal " + memoryLimitOption +
	            		" /LOG FORMAT XML /run \"" + jobFile + "\" > \"" + jobLogFile + "\" 2>&1 ";
	            pb = new ProcessBuilder("cmd", "/C", cmdToRun);
		} else {
			 cmdToRun = "/LOG FORMAT XML " +
		              		"/run " + jobFile + " 2> " + jobLogFile;
			 if (!memoryLimitOption.isEmpty()) {
				 pb = new ProcessBuilder("dmxjobinternal", "/MEMLIMIT", dmxjobMemoryLimitInMB, "/LOG", "FORMAT", "XML", "/RUN", jobFile);
			 } else {
				 pb = new ProcessBuilder("dmxjobinternal", "/LOG", "FORMAT", "XML", "/RUN", jobFile);
			 }
			 pb.redirectError(ProcessBuilder.Redirect.to(new File(jobLogFile)));
		}

		Map<String, String> pbEnv = pb.environment();
		// The system environment goes in first so that the supplied variables replace any
		// inherited ones with the same name.
		pbEnv.putAll(sysEnvVars);
		pbEnv.putAll(envVarForDMXProcess);
		pb.directory(new File(m_cloudReplicationProperties.getWorkingDirectory()).getAbsoluteFile());

		if (m_cloudReplicationProperties.isDebugMode())
		{
			for(Map.Entry<String,String> entry : envVarForDMXProcess.entrySet())
			{
				logger.info(entry.getKey() + "=" + entry.getValue());
			}
			logger.info("Running command: " + cmdToRun);
		}

		return pb.start();
	}


	/**
	 * Parse XML log for the job status, and return them
	 *
	 * @param exitCode
	 * @param batchJobLogPath
	 * @param completionStatus
	 * @param messages
	 * @return
	 * @throws Exception
	 */
	int processErrorJobStatus(int exitCode, String batchJobLogPath,
		ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus,
		List<ConnectorMessage> messages)
		throws Exception
	{
		int status = exitCode;
		// The raw exit code is recorded whether the job succeeded or not.
		completionStatus.put(InternalCDCCompletionInfo.ReturnCode, Integer.toString(status));
		logger.info("dmxjob return code: " + exitCode);
		if (exitCode != DMXExitStatus.DMX_EXIT_STATUS_SUCCESS.getValue())
		{
			status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();

			String dmxErrorMessage = DMXXMLLogParser.getErrorMessagesFromDMXLog(batchJobLogPath, m_cloudReplicationProperties.isDebugMode());
			completionStatus.put(InternalCDCCompletionInfo.ErrorMessage, dmxErrorMessage);
			completionStatus.put(InternalCDCCompletionInfo.DMXJobLogFilePath, batchJobLogPath);

			// A warning exit still records the error text and the log path, but the method returns
			// success and reports the text as warnings.
			if (exitCode == DMXExitStatus.DMX_EXIT_STATUS_WARNING.getValue())
			{
				status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
				logger.warn("dmxjob warning message in file: " + batchJobLogPath);
				logger.warn(dmxErrorMessage);
				MessageUtility.addWarningMessage("dmxjob warning message in file: " + batchJobLogPath, messages);
				MessageUtility.addWarningMessage(dmxErrorMessage, messages);
			}
			else
			{
				logger.error("dmxjob error message in file: " + batchJobLogPath);
				logger.error(dmxErrorMessage);
				MessageUtility.addErrorMessage("dmxjob error message in file: " + batchJobLogPath, messages);
				MessageUtility.addErrorMessage(dmxErrorMessage, messages);
			}
		}
		return status;
	}


	String createLocalStagingFolder(String tableName, String stagingTablePrefix)
	{
		String localStaging = null;
		CloudStorageStagingType storageType = m_cloudReplicationProperties.getStorageStagingType();
		// A local folder is resolved and created only for this staging type; for every other type
		// the method returns null.
		if (storageType == CloudStorageStagingType.CLOUD_STAGING_TYPE_SNOWFLAKE_STORAGE)
		{
			//replication apply
			localStaging = m_cloudReplicationProperties.getReplicationStagingFileLocation(tableName, stagingTablePrefix);
			if (localStaging != null && localStaging.isEmpty() == false)
			{
				CloudReplicationProperties.createDirectory(localStaging, true);
			}
		}
		return localStaging;
	}

	/**
	 * Keys in repProperties overwrite matching keys in the existing parameters, other keys are
	 * kept, and a null argument changes nothing. Values that initialize already copied into
	 * fields, such as the working directory and batch size, are not refreshed.
	 */
	public void updateReplicationProperties(Properties repProperties)
	{
		if (repProperties != null)
		{
			if (m_cloudReplicationProperties == null)
			{
				m_cloudReplicationProperties = new CloudReplicationProperties(repProperties);
			}
			else
			{
				Properties parameters = m_cloudReplicationProperties.getParameters();
				if (parameters == null)
				{
					m_cloudReplicationProperties.setParameters(repProperties);
				}
				else
				{
					for(Object key : repProperties.keySet())
					{
						parameters.put(key, repProperties.get(key));
					}
				}
			}
		}
	}
}
