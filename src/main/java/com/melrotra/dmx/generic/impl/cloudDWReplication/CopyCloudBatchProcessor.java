/*
 * Streams each table's records into its own external job process during a copy request, keeping
 * one CopyJobProcessInfo per table name in jobProcessInfoMap. startTableCopy generates the job,
 * chooses a log path and a local staging folder, and registers the entry; in delete-on-target
 * apply mode it launches the process at once, otherwise writeRecordsWait launches it when that
 * table's first record arrives. Records go to the process's standard input through a
 * WriteRecordHandler, and each table keeps running record and size totals. endTableCopy closes the
 * writer, waits for the exit, reads the log, removes files unless in debug mode, fires an applied
 * event and drops the entry. startTableCopy must therefore run for a table before its records are
 * written.
 */
package com.melrotra.dmx.generic.impl.cloudDWReplication;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.internal.ConnectorEventArgumentImpl;
import com.melrotra.dmx.connector.internal.ConnectorEventArgumentType;
import com.melrotra.dmx.connector.internal.InternalCDCCompletionInfo;
import com.melrotra.dmx.connector.internal.InternalTableMetadata;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.connector.util.MessageUtility;
import com.melrotra.dmx.connector.util.writeRecord.WriteRecordHandler;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStoreIOChannelHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CopyCloudBatchProcessor extends CloudBatchProcessor {
	private static final Logger logger = LogManager
			.getLogger(CopyCloudBatchProcessor.class);	
	
	/**
	 * Keyed by table name; an entry lives from startTableCopy until an endTableCopy that does not
	 * fail, so a failed table stays registered.
	 */
	Map<String, CopyJobProcessInfo> jobProcessInfoMap = new HashMap();
	String stagingTablePrefix = null;
	
	public CopyCloudBatchProcessor(CloudReplicationProperties cloudReplicationProperties,
			CloudDMXJobAndTaskGenerator cloudDMXJobAndTaskGenerator) {
		super(CloudReplicationRequestType.COPY_REQUEST, cloudReplicationProperties, cloudDMXJobAndTaskGenerator);
		// Read once here and reused for every staging folder and for the environment of every job
		// this processor launches.
		stagingTablePrefix = m_cloudReplicationProperties.getNewStagingPrefix();
	}

	@Override
	public int writeRecordsWait(List<Record> writableRecordList,
			ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus, List<ConnectorMessage> messages) {

		int writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

		// An empty list leaves completionStatus untouched and returns success.
		if (!writableRecordList.isEmpty()) {
			logger.info("Copying batch of " + writableRecordList.size() + " records to tables ");
			
			Iterator<Record> recordIterator = writableRecordList.iterator();

			// A single RecordProperties is reused for the whole batch, so its size and count are
			// zeroed before each record to keep the previous record's values out of the totals.
			RecordProperties recordProperties = new RecordProperties();
			while (recordIterator.hasNext()) {
				recordProperties.originalDataSize = 0;
				recordProperties.numberOfRecords = 0;
				
				getRecordProperties(recordIterator.next(), recordProperties, messages);
				CopyJobProcessInfo jobProcessInfo=jobProcessInfoMap.get(recordProperties.tableName);
				// Launches the job for tables not started in startTableCopy; only the first
				// failing start replaces writeStatus, and later start results do not overwrite it.
				if(jobProcessInfo.process == null)
				{					
					jobProcessInfo.lastStatus = startJob(jobProcessInfo, messages);
					if(writeStatus == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode())
						writeStatus = jobProcessInfo.lastStatus;
				}
				// After the first failure the loop still reads every remaining record but writes
				// none; e.g. records for tables A, B, A with the first A write failing means
				// neither B nor the second A is written.
				if(writeStatus == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode())
				{
					if(jobProcessInfo.recordWriterHandler!=null)
					{
						if(jobProcessInfo.recordWriterHandler.writeRecord(recordProperties.recordData, messages))
						{
							// These totals are what notifyEvent reports when the table's copy
							// ends.
							jobProcessInfo.totalRecordsCopied+=recordProperties.numberOfRecords;
							jobProcessInfo.totalOriginalRecordsSize+=recordProperties.originalDataSize;
						}
						else
						{
							writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
							String dmxjobErrorMsg = messages.isEmpty()? "":messages.get(0).getMessage();
							completionStatus.put(InternalCDCCompletionInfo.ErrorMessage, dmxjobErrorMsg);
							completionStatus.put(InternalCDCCompletionInfo.ReturnCode, Integer.toString(writeStatus));
						}
					}
				}
			}

			// Written once more after the loop, so the return code is set on success too and
			// repeats the failure code on failure.
			completionStatus.put(InternalCDCCompletionInfo.ReturnCode, Integer.toString(writeStatus));
			if(writeStatus == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode())
				logger.info("Batch of " + writableRecordList.size() + " records Copied successfully");
		}

		return writeStatus;
	}

	
	@Override
	public int startTableCopy(InternalTableMetadata tableMetadata, List<ConnectorMessage> messages)
	{
		// The base status is returned unless the job is started below, in which case startJob's
		// result replaces it.
		int status = super.startTableCopy(tableMetadata, messages);
		logger.info("Setting up copy for table " + tableMetadata.getTableName());
		String jobFullPath = m_cloudDMXJobAndTaskGenerator.generateCopyRequestJobAndTask(tableMetadata, messages);
		// Gives e.g. workingDirectory + "J_CopyORDERS_<random>_log.xml" for table ORDERS; the
		// random part keeps repeated copies of one table from sharing a log file.
		String jobLogFullPath = workingDirectory
				+ String.format("J_Copy%s_%s_log.xml", tableMetadata.getTableName(),
						JdbcHiveMetaStoreIOChannelHelper.getUniqueRandomString());
		
		CopyJobProcessInfo copyJobProcessInfo=new CopyJobProcessInfo(jobFullPath);
		copyJobProcessInfo.jobLogPath=jobLogFullPath;
		copyJobProcessInfo.tableName=tableMetadata.getTableName();
		
		// Registering again under the same table name replaces the earlier entry.
		jobProcessInfoMap.put(tableMetadata.getTableName(), copyJobProcessInfo);
		
		copyJobProcessInfo.localStatingFolder=createLocalStagingFolder(tableMetadata.getTableName(), stagingTablePrefix);

		CDCCopyRequestApplyMode applyMode = m_cloudReplicationProperties.getCopyRequestApplyMode();
		// Only delete-on-target mode starts here; in other modes a table that never receives a
		// record never gets a process.
		if (applyMode == CDCCopyRequestApplyMode.CDC_COPY_REQUEST_APPLY_MODE_DELETE_ON_TARGET)
		{
			copyJobProcessInfo.lastStatus = startJob(copyJobProcessInfo, messages);
			status = copyJobProcessInfo.lastStatus;
		}
		return status;
	}
	
	InternalTableMetadata getInternalTable(String tableName)
	{
		return null;
	}
	
	/**
	 * Adds the two "1" flags to the base environment, launches the job and, when a process is
	 * returned, wraps its standard input in the record writer. On a null process or IOException it
	 * adds an error message and returns failure, leaving process null, so writeRecordsWait calls
	 * this again for that table's next record.
	 */
	int startJob(CopyJobProcessInfo copyJobProcessInfo, List<ConnectorMessage> messages)
	{
		int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		try {
			Map<String, String> envVarForDMXProcess = getEnvironmentVariablesToRunCDC(stagingTablePrefix);
			envVarForDMXProcess.put("DMX_JOB_CDC_COPY_DATA_TO_STAGING_LOCATION", "1");
			envVarForDMXProcess.put("DMX_JOB_CDC_APPLY_CHANGES_TO_CLOUDDW", "1");
			copyJobProcessInfo.process = runDMXJob(envVarForDMXProcess, copyJobProcessInfo.jobFilePath,
					copyJobProcessInfo.jobLogPath);
			
			if (copyJobProcessInfo.process != null) {
				copyJobProcessInfo.recordWriterHandler = getWriteRecordHandler(copyJobProcessInfo.process.getOutputStream(), messages);
            } else {
            	String msg ="Error creating copy job process for table "+copyJobProcessInfo.tableName;
            	logger.error(msg);
            	MessageUtility.addErrorMessage(msg, messages);
            	status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();			
            }
		} catch (IOException e) {
			logger.error("Error creating copy job process for table "+copyJobProcessInfo.tableName);
        	logger.error(e.getMessage());
        	MessageUtility.addErrorMessage(e.getMessage(), messages);
			status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();			
		}		
		return status;
	}

	
	@Override
	public int endTableCopy(String tableName, ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus, List<ConnectorMessage> messages)
	{
		int status = super.endTableCopy(tableName, completionStatus, messages);
		logger.info("Ending copy job for "+tableName);
		if(jobProcessInfoMap.containsKey(tableName))
		{
			CopyJobProcessInfo jobProcessInfo=jobProcessInfoMap.get(tableName);
			if(jobProcessInfo.process!=null)
			{
				try
				{
					// The writer is closed before waitFor so the job can reach the end of its
					// input and exit.
					jobProcessInfo.recordWriterHandler.close();
					status = jobProcessInfo.process.waitFor();
					// The raw exit code and the job log are both given to processErrorJobStatus,
					// whose result becomes the final status.
					status = processErrorJobStatus(status, jobProcessInfo.jobLogPath, completionStatus, messages);

					// On failure the files are kept and the entry stays in the map, with no
					// applied event.
					if(status != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode())
					{
						logger.info("Batch of " + jobProcessInfo.totalRecordsCopied + " records copied for table "+tableName);
						if (!m_cloudReplicationProperties.isDebugMode()) {
							m_cloudReplicationProperties.deleteFile(jobProcessInfo.jobFilePath, messages);
							m_cloudReplicationProperties.deleteFile(jobProcessInfo.jobLogPath, messages);
							if(jobProcessInfo.localStatingFolder!=null)
							{
								m_cloudReplicationProperties.deleteFile(jobProcessInfo.localStatingFolder, messages);
							}
						}
						notifyEvent(ConnectorEventArgumentType.CONNECTOR_EVENT_ARGUMENT_TYPE_CDC_CLOUD_ON_APPLIED, jobProcessInfo, messages);
						jobProcessInfoMap.remove(tableName);
					}
					// Reached after every completed wait whatever the status, so
					// shutdownProcessing will not destroy a process that has already exited.
					jobProcessInfo.process =null;
				} catch (Exception e) {
					// Any exception from close, waitFor or log processing reports return code "1"
					// and leaves process set, so shutdownProcessing would still destroy it.
					completionStatus.put(InternalCDCCompletionInfo.ReturnCode, "1");
					if (e != null)
						completionStatus.put(InternalCDCCompletionInfo.ExceptionErrorMessage, e.getMessage());
					else
						completionStatus.put(InternalCDCCompletionInfo.ExceptionErrorMessage, "Unknown exception while ending table copy");
	
					status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
				}				
			}
		}
		else
		{
			logger.warn("No table "+tableName+" found to end a copy request for");
		}
		
		return status;
	}
	
	public boolean isThereAnyTableCopyStarted()
	{
		return !jobProcessInfoMap.isEmpty();
	}
	
	@Override
	public void shutdownProcessing() {
		logger.info("Shutting down Batch Copy processor");
		jobProcessInfoMap.entrySet();
		// Destroys only processes still set; the map itself is not cleared here.
		for(Map.Entry<String, CopyJobProcessInfo> entry : jobProcessInfoMap.entrySet()){
			CopyJobProcessInfo jobProcessInfo =entry.getValue();
			if(jobProcessInfo.process!=null)
			{
				logger.info("Destroying process for job "+jobProcessInfo.jobFilePath);
				jobProcessInfo.process.destroy();
			}
		}
		super.shutdownProcessing();
	}
	
	/**
	 * The message list is always attached; the applied size and record count are added only when
	 * jobInfo is non-null.
	 */
	protected void notifyEvent(ConnectorEventArgumentType eventType, CopyJobProcessInfo jobInfo, List<ConnectorMessage> messages) {
		ConnectorEventArgumentImpl eventArg = new ConnectorEventArgumentImpl(eventType);
		eventArg.setEventArgument(ConnectorEventArgumentType.CONNECTOR_EVENT_ARGUMENT_TYPE_MESSAGES, messages);
		if(jobInfo!=null)
		{
			eventArg.setEventArgument(ConnectorEventArgumentType.CONNECTOR_EVENT_ARGUMENT_TYPE_APPLIED_SOURCE_DATA_SIZE,jobInfo.totalOriginalRecordsSize);
			eventArg.setEventArgument(ConnectorEventArgumentType.CONNECTOR_EVENT_ARGUMENT_TYPE_APPLIED_NUMBER_OF_RECORDS,jobInfo.totalRecordsCopied);
		}
		super.notifEvents(eventArg);
	}

	
	/**
	 * Per-table state: job and log paths, staging folder, record writer, process handle, running
	 * totals and the result of the last startJob.
	 */
	class CopyJobProcessInfo
	{
		String jobFilePath = null;
		String jobLogPath = null;
		public String localStatingFolder=null;
		public String tableName;

		WriteRecordHandler recordWriterHandler = null;
		Process process = null;
		long totalRecordsCopied = 0;
		long totalOriginalRecordsSize = 0;
		int lastStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		public CopyJobProcessInfo(String jobFilePath)
		{
			this.jobFilePath=jobFilePath;
		}
	}
}
