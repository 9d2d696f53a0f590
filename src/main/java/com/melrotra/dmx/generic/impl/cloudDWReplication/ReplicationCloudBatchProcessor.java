/*
 * Stages change records into the cloud through generated jobs on the caller's thread, and applies
 * staged batches to the target warehouse tables on a background thread. writeRecordsWait pipes
 * each call's records into a staging job and adds them to the current staging batch context. run
 * wakes once per heartbeat, calls rotateForNextApplyBatch when the staging context says it is time
 * to apply, and applies the apply-ready batch outside the shared lock. The two threads share the
 * staging and apply contexts under contextAccessLock, and an apply failure is passed to the writer
 * through applyBatchContextWithError, which fails the next write. On the first write, recovery
 * files from an earlier execution are applied before new staging begins; shutdownProcessing stops
 * the loop, which applies remaining staged data before terminating.
 */
package com.melrotra.dmx.generic.impl.cloudDWReplication;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.internal.ConnectorEventArgumentImpl;
import com.melrotra.dmx.connector.internal.ConnectorEventArgumentType;
import com.melrotra.dmx.connector.internal.InternalCDCCompletionInfo;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.connector.util.MessageUtility;
import com.melrotra.dmx.connector.util.writeRecord.WriteRecordHandler;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStoreIOChannelHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReplicationCloudBatchProcessor extends CloudBatchProcessor
		implements Runnable {

	private static final 	Logger logger = LogManager.getLogger(ReplicationCloudBatchProcessor.class);
	/**
	 * Pause between iterations of the apply loop in run, in milliseconds.
	 */
	private static final long HEAR_BEAT_INTERVAL = 1000L; //1 second
	/**
	 * Runs this object's run method; it is started in the constructor, so the apply loop exists as
	 * soon as the object does.
	 */
	Thread 	processorApplyThread = new Thread(this);				
	/**
	 * Batch whose apply failed, set by the apply thread or by recovery and read and cleared by
	 * writeRecordsWait; volatile so the writer thread sees a value written by the apply thread. It
	 * also blocks the final apply in run and the later recovery checks in recoverPreviousBatch.
	 */
	private volatile CloudBatchContext applyBatchContextWithError;

	/**
	 * Starts the apply thread and blocks until run has moved the processor state to running, so no
	 * write starts before the loop has begun.
	 */
	public ReplicationCloudBatchProcessor(
			CloudReplicationProperties		cloudReplicationProperties, 
			CloudDMXJobAndTaskGenerator 	cloudDMXJobAndTaskGenerator) {

		super(CloudReplicationRequestType.REP_REQUEST, cloudReplicationProperties, cloudDMXJobAndTaskGenerator);
		processorApplyThread.setName(getNextThreadName("ReplicationCloudBatchProcessor"));
		processorApplyThread.start();

		// Wait for thread to be in running state
		waitForProcessorRunningState();
	}

	/*
	 * Stage records in the cloud. Staged records are replicated to the cloud 
	 * target tables by the run() method of this class.  
	 * 
	 * @see com.melrotra.dmx.generic.impl.cloudDWReplication.CloudBatchProcessor#writeRecordsWait(java.util.List, java.util.concurrent.ConcurrentMap, java.util.List)
	 */
	@Override
	public int writeRecordsWait(
			List<Record> writableRecordList, 
			ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus,
			List<ConnectorMessage> messages) {
		// Starts as success, so an empty record list returns success without running any job.
		int 				writeStatus 			= DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		WriteRecordHandler 	writeRecordHandler 		= null;
		// Declared outside the try so the catch block can report the log path; it keeps its
		// initial value if the exception happens before the path is built.
		String 				batchJobLogPath 		= "";

		// The whole call holds contextAccessLock, so the apply thread cannot rotate the staging
		// context while records are being staged into it.
		synchronized (contextAccessLock) {

			try {

				// A null staging context marks the first call. Recovery runs here, in the caller's
				// thread and under the lock, before any new staging context exists, so recovered
				// batches are applied before new data is staged.
				if (stagingBatchContext == null) {

					// On initial writeRecordsWait() call, recover any unfinished staged 
					// records from previous execution (i.e. due to failure) 
					recoverPreviousBatch(completionStatus, messages);

					logger.info("Initializing batch size before writing staged records");

					rotateForNextApplyBatch();
					stagingBatchContext.upgradeBatchContextState(CloudBatchContext.CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_STAGING);
				}

				// Example: if the apply thread's batch failed, or a recovered batch failed during
				// the first call, this call returns failure with that batch's error message and
				// log path. Clearing the field lets the following call stage normally again.
				if (applyBatchContextWithError != null) {

					// Abort writing more records to the cloud if the apply process ended with error
					writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
					ConcurrentMap<InternalCDCCompletionInfo, String> applyCompletionStatus = applyBatchContextWithError.getCompletionStatus();
					completionStatus.put(InternalCDCCompletionInfo.ErrorMessage,  	applyCompletionStatus.get(InternalCDCCompletionInfo.ErrorMessage));
					completionStatus.put(InternalCDCCompletionInfo.DMXJobLogFilePath, 	applyCompletionStatus.get(InternalCDCCompletionInfo.DMXJobLogFilePath));
					applyBatchContextWithError = null;
					return writeStatus;
				}

				Process process = null;
				// Generate job name (ex. J_Staged_zvjpl8nxnvlninj5ym2s.dtl) that will stage records to the cloud
				String baseName = "Staged_"+JdbcHiveMetaStoreIOChannelHelper.getUniqueRandomString(); 
				String batchJobName = "J_"+baseName; 

				// All generated files share one random base name, so each call writes its own job,
				// split task and log file in the working directory.
				String batchJobPath = workingDirectory+batchJobName+".dtl";
				batchJobLogPath = workingDirectory+batchJobName+"_log.xml";

				// Generate split task name (ex. T_SplitTask_Staged_zvjpl8nxnvlninj5ym2s.dtl) that will split the data of
				// each table in the list of tables in the task generator
				String batchSplitTask = "T_SplitTask_"+baseName+".dtl";
				String batchSplitTaskPath = workingDirectory+batchSplitTask;

				logger.info("Current Batch DMX job Log location To Stage: "+batchJobPath);

				// This check comes after the names are built but before any file is written, so an
				// empty list leaves nothing on disk and returns success.
				if (writableRecordList.isEmpty())
					return writeStatus;

				// List of tables to process
				List<String>	listOfTablesToProcess = getListOfRecordTablesToProcess(writableRecordList, messages);
				// Table names come from the records themselves, so the split task and staging job
				// cover only the tables present in this call.
				List<String> 	listOfTasksToProcess = m_cloudDMXJobAndTaskGenerator.getListOfTasksToProcess(listOfTablesToProcess);

				// Generate the split task to split the data of the tables in the listOfTablesToProcess
				m_cloudDMXJobAndTaskGenerator.generatSplitDMXTask(batchSplitTaskPath, listOfTablesToProcess, messages);

				// Generate the staging job to add the data for tables in the table list
				writeStatus = m_cloudDMXJobAndTaskGenerator.generateJob(batchJobPath, batchSplitTask, listOfTasksToProcess, messages);

				// The job is started only when its definition was generated successfully;
				// otherwise writeRecordHandler stays null and the outer else branch reports
				// failure.
				if(writeStatus == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
					// Run Job
					Map<String, String> envVarForDMXProcess = getEnvironmentVariablesToRunCDC(stagingBatchContext.getContextId());
					// Marks this run as the staging pass; applyChangesToCloudDW sets a different
					// variable for the apply pass.
					envVarForDMXProcess.put("DMX_JOB_CDC_COPY_DATA_TO_STAGING_LOCATION", "1");

					logger.info("Staging batch of "+writableRecordList.size() 
							+" records for stage "+stagingBatchContext.getContextId());

					// Records reach the job through its standard input, wrapped by the write
					// record handler.
					process = runDMXJob(envVarForDMXProcess, batchJobPath, batchJobLogPath);
					if (process != null)
						writeRecordHandler  = getWriteRecordHandler(process.getOutputStream(), messages);
				}

				if (writeRecordHandler != null) {

					// One RecordProperties object is reused for every record, so the counters
					// added after the loop read whatever it holds after the last
					// getRecordProperties call.
					RecordProperties	recordProperties = new RecordProperties();
					Iterator<Record>	recordIterator = writableRecordList.iterator();

					while (recordIterator.hasNext()) {

						getRecordProperties(recordIterator.next(), recordProperties, messages);
						// Each table written is added to the staging context's table set, which
						// later decides which tables the apply job covers.
						stagingBatchContext.getBatchTableSet().add(recordProperties.tableName); 

						// On the first failed write the loop stops, and the first message, if
						// there is one, becomes the error message; the remaining records are not
						// written.
						if (!writeRecordHandler.writeRecord(recordProperties.recordData, messages)) {
							writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();							
	    	 				String dmxjobErrorMsg = (messages.isEmpty()?"":messages.get(0).getMessage());
	    	 				completionStatus.put(InternalCDCCompletionInfo.ErrorMessage,  dmxjobErrorMsg);
	    	 				completionStatus.put(InternalCDCCompletionInfo.ReturnCode, Integer.toString(writeStatus));
							break;
						}
					}

					if (writeRecordHandler != null && process != null) {

						// Closing the handler ends the job's input, which lets the job finish so
						// that waitFor can return its exit code.
						writeRecordHandler.close();

						int exitCode = process.waitFor();
						// Counters are added before the exit code is checked, and
						// persistRecoveryInfo saves them so a later execution can find this staged
						// data.
						stagingBatchContext.incrementNumberOfRecordsStaged(recordProperties.numberOfRecords);
						stagingBatchContext.incrementStageDataSize(recordProperties.recordSizeInBytes);
						stagingBatchContext.incrementOriginalDataSize(recordProperties.originalDataSize);
						stagingBatchContext.incrementNumberOfTransactions(recordProperties.numberOfTransactions);

						logger.info("Total number of records staged for "+stagingBatchContext.getContextId()+": "
								+stagingBatchContext.getNumberOfRecordsStaged()+" ("+recordProperties.recordSizeInBytes+" bytes)");

						// Update the recovery info with the number of records staged
						stagingBatchContext.persistRecoveryInfo();

						//Verify error and remove any split tasks and job files if successful
						writeStatus = processErrorJobStatus(exitCode,batchJobLogPath, completionStatus, messages);

						// Generated files are kept when the job failed or debug mode is on, so
						// they remain available for inspection.
						if (writeStatus!=DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode()
								&& !m_cloudReplicationProperties.isDebugMode()) {

							//Delete split task, dmxjob and log file if no errors
							m_cloudReplicationProperties.deleteFile(batchSplitTaskPath, messages);
							m_cloudReplicationProperties.deleteFile(batchJobPath, messages);
							m_cloudReplicationProperties.deleteFile(batchJobLogPath, messages);
						}
					} else {
						
	    	 			completionStatus.put(InternalCDCCompletionInfo.ReturnCode, "1");
					}
				} else {
					
					// Reached when job generation failed or the job process could not be started.
					completionStatus.put(InternalCDCCompletionInfo.ReturnCode, "1");
					writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
				}

			} catch (Exception e) {

				// On any exception the staging context's recovery info is still saved, so records
				// already staged can be recovered by the next execution's first call.
				try {
					if (stagingBatchContext != null)
						stagingBatchContext.persistRecoveryInfo();
				} catch (IOException ioException) {
					logger.error("Error while Saving recovery file after a batch stage error");
					logger.error(ioException.getMessage());
				}

	 			completionStatus.put(InternalCDCCompletionInfo.DMXJobLogFilePath, 	batchJobLogPath);
	    		completionStatus.put(InternalCDCCompletionInfo.ErrorMessage, 		e.getMessage());
	    		completionStatus.put(InternalCDCCompletionInfo.ExceptionErrorMessage, 	e.getMessage());
	 			completionStatus.put(InternalCDCCompletionInfo.ReturnCode, "1");
	 			writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
			} 

			return writeStatus;
		}
	}


	/**
	 * Apply loop run by processorApplyThread. Setting the running state releases the constructor's
	 * wait; then, until a stop is requested, each heartbeat decides whether the staged batch
	 * should move to apply and applies any apply-ready batch.
	 */
	@Override
	public void run() {

		logger.info("Running Replication Cloud batch processor");

		List<ConnectorMessage> messages = new ArrayList<ConnectorMessage>();
		try {
			upgradeProcessorState(BatchProcessorState.BATCH_PROCESSOR_STATE_RUNNING);
			
			while (processorState!=BatchProcessorState.BATCH_PROCESSOR_STATE_PENDING_STOP) {

				// The lock is held only while deciding whether to rotate, so writeRecordsWait can
				// keep staging while the apply job runs outside it.
				synchronized (contextAccessLock) {
					
					if (m_cloudReplicationProperties.isDebugMode()) {
						logger.info("stagingBatchContext: "+stagingBatchContext);
						logger.info("applyBatchContext: "+applyBatchContext);
					}

					// Move staged batch to apply state if
					// the data are not being applied 
					if (applyBatchContext == null || applyBatchContext.isDoneApplying()) {

						if (stagingBatchContext != null) {

							if (stagingBatchContext.isTimeToApply()) {

								rotateForNextApplyBatch();
							} else {
								
								logger.debug("Stage "+stagingBatchContext.getContextId()+" has been running for "+
										stagingBatchContext.getTimeInSecondsSinceStageContextCreated()+" seconds");
							}
						}
					}
				}

				// Applied outside the lock. On success the slot is cleared so the next rotation
				// can fill it; on failure the context stays in the slot and
				// applyBatchContextWithError records it.
				if (applyBatchContext != null && applyBatchContext.isApplyReady()) {

					if (applyReadyBatchContext(applyBatchContext, messages))
						applyBatchContext = null;
				}

				try {
					
					if (m_cloudReplicationProperties.isDebugMode())
						logger.info("Replication applier heard beat: "+HEAR_BEAT_INTERVAL);
					Thread.sleep(HEAR_BEAT_INTERVAL);
				} catch (InterruptedException e) {
					
					// An interrupted sleep is only logged; the loop keeps going until the stop
					// state is seen.
					logger.warn (e.getMessage());
				}
			}
			
			// After a stop request, data still staged is applied directly one last time, but this
			// is skipped when an apply has already failed.
			if (applyBatchContextWithError == null &&
					processorState == BatchProcessorState.BATCH_PROCESSOR_STATE_PENDING_STOP &&
					stagingBatchContext != null &&
					stagingBatchContext.isDataStaged()) {

				// Apply remaining staged records before exiting this loop
				applyBatchContext = stagingBatchContext;
				// With the staging context null, a later writeRecordsWait call takes the
				// first-call path, including recovery.
				stagingBatchContext = null;
				applyBatchContext.upgradeBatchContextState(CloudBatchContext.CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_APPLY_READY);
				logger.info("Applying last batch of data ...");
				applyReadyBatchContext(applyBatchContext, messages);
			}

		} catch (Exception e) {

			// Any exception ends the loop and is reported to listeners as an apply error without
			// batch statistics.
			String msg = "Error Batch Replication Applier: "+e.getMessage();
			logger.error(msg);
			MessageUtility.addErrorMessage(msg, messages);
			notifyEvent(ConnectorEventArgumentType.CONNECTOR_EVENT_ARGUMENT_TYPE_CDC_CLOUD_ON_APPLIED_ERROR,
					null, messages);
		} finally {
			
			logger.info("Exiting Replication Cloud batch processor");
			// Set in finally so that shutdownProcessing's wait ends whether the loop exits
			// normally or with an exception.
			upgradeProcessorState(BatchProcessorState.BATCH_PROCESSOR_STATE_TERMINATED);
		}
	}


	/**
	 * Applies a context only if it is apply-ready, moving it to completed or error, and returns
	 * true only on success. On success listeners receive its transaction, source size and record
	 * counts before cleanup; on failure the context becomes applyBatchContextWithError and
	 * listeners get an error event with messages only.
	 */
	private boolean applyReadyBatchContext(
			CloudBatchContext readyBatchContext, 
			List<ConnectorMessage> messages) {
		
		boolean isApplied = false;

		if (readyBatchContext != null && readyBatchContext.isApplyReady()) {

			readyBatchContext.upgradeBatchContextState(CloudBatchContext.CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_APPLYING);

			// Apply staged records to the cloud target DW tables
			ConcurrentHashMap<InternalCDCCompletionInfo, String> completionStatus = new ConcurrentHashMap<InternalCDCCompletionInfo, String>();
			int status = applyChangesToCloudDW(readyBatchContext, completionStatus, messages);
			if (status == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
				readyBatchContext.upgradeBatchContextState(CloudBatchContext.CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_COMPLETED);

				// Send statistics on the number of transactions and number of records applied
				// and notify executing thread that records were successfully applied
				notifyEvent(ConnectorEventArgumentType.CONNECTOR_EVENT_ARGUMENT_TYPE_CDC_CLOUD_ON_APPLIED, 
						readyBatchContext, messages);
				readyBatchContext.cleanup(); // Remove recovery and other files

				isApplied = true;
			} else {

				// Notify executing thread that staged records were not successfully applied
				isApplied = false;
				readyBatchContext.upgradeBatchContextState(CloudBatchContext.CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_ERROR);
				applyBatchContextWithError = readyBatchContext;
				String msg = "Apply Batch process "+readyBatchContext.getContextId()+" failed.";
				logger.error(msg);
				MessageUtility.addErrorMessage(msg, messages);
				notifyEvent(ConnectorEventArgumentType.CONNECTOR_EVENT_ARGUMENT_TYPE_CDC_CLOUD_ON_APPLIED_ERROR,
						null, messages);
			}
		}

		return isApplied;
	}


	/**
	 * Builds one event that carries the messages and, when a context is given, its transaction,
	 * source size and record counts; error events pass null, so they carry messages only.
	 */
	protected void notifyEvent (ConnectorEventArgumentType eventType, CloudBatchContext context, List<ConnectorMessage> messages) {
		
		// Notify executing thread that applying records to the cloud succeeded or failed
		ConnectorEventArgumentImpl eventArg = new ConnectorEventArgumentImpl (eventType);
		eventArg.setEventArgument(ConnectorEventArgumentType.CONNECTOR_EVENT_ARGUMENT_TYPE_MESSAGES, messages);

		if (context != null) {
			
			eventArg.setEventArgument(ConnectorEventArgumentType.CONNECTOR_EVENT_ARGUMENT_TYPE_APPLIED_NUMBER_OF_TRANSACTIONS,
					context.getNumberOfTransactions());			
			eventArg.setEventArgument(ConnectorEventArgumentType.CONNECTOR_EVENT_ARGUMENT_TYPE_APPLIED_SOURCE_DATA_SIZE,
					context.getOriginalRecordSize());			
			eventArg.setEventArgument(ConnectorEventArgumentType.CONNECTOR_EVENT_ARGUMENT_TYPE_APPLIED_NUMBER_OF_RECORDS,
					context.getNumberOfRecordsStaged());
		}

		super.notifEvents(eventArg);
	}

	/*
	 * Apply staged records to the cloud target DW tables
	 */
	private synchronized int applyChangesToCloudDW(
			CloudBatchContext batchContextToApply, 
			ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus, 
			List<ConnectorMessage> messages) {

		int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

		// Set here as well because recovered contexts reach this method without passing through
		// applyReadyBatchContext.
		batchContextToApply.upgradeBatchContextState(CloudBatchContext.CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_APPLYING);

		// Proceed only if there are records staged
		if (batchContextToApply.getNumberOfRecordsStaged() > 0) {
			
			// Generate runtime names for the apply dm job and tasks
			String baseName = "Apply_"+JdbcHiveMetaStoreIOChannelHelper.getUniqueRandomString();
			String batchJobName = "J_"+baseName; 

			String workingDirectory = m_cloudReplicationProperties.getWorkingDirectory();

			String batchJobPath = workingDirectory+batchJobName+".dtl";
			String batchJobLogPath = workingDirectory+batchJobName+"_log.xml";

			String batchSplitTask = "T_"+baseName+"splitTask.dtl";
			String batchSplitTaskPath = workingDirectory+batchSplitTask;

			try {

				List<String> batchTablList = new ArrayList<String>(batchContextToApply.getBatchTableSet());
				List<String> listOfTasksToProcess = m_cloudDMXJobAndTaskGenerator.getListOfTasksToProcess(batchTablList);
				m_cloudDMXJobAndTaskGenerator.generatSplitDMXTask(batchSplitTaskPath, batchTablList, messages);
				status = m_cloudDMXJobAndTaskGenerator.generateJob(batchJobPath, batchSplitTask, 
						new ArrayList<String>(listOfTasksToProcess), messages);

				Map<String, String>envVarForDMXProcess = getEnvironmentVariablesToRunCDC(batchContextToApply.getContextId());
				// Marks this run as the apply pass, the counterpart of the staging variable set in
				// writeRecordsWait.
				envVarForDMXProcess.put("DMX_JOB_CDC_APPLY_CHANGES_TO_CLOUDDW", "1");

				logger.info("Applying batch of "+batchContextToApply.getNumberOfRecordsStaged()+
						" records ("+batchContextToApply.getDataSizeStaged()+" bytes) from "+batchTablList.size()+" tables for stage "+
						batchContextToApply.getContextId());

				// Run job
				Process process = runDMXJob(envVarForDMXProcess, batchJobPath, batchJobLogPath);
				if (process != null) {

					WriteRecordHandler writeRecordHandler  = getWriteRecordHandler(process.getOutputStream(), messages);

					// Close handler so that the job finishes and terminates
					writeRecordHandler.close();

					status = process.waitFor();

					// The exit code is turned into the final status by processErrorJobStatus.
					status = processErrorJobStatus(status, batchJobLogPath, completionStatus, messages);
					// Storing the completion status on the context lets writeRecordsWait copy its
					// error message and log path once the context is recorded as
					// applyBatchContextWithError.
					batchContextToApply.setCompletionStatus(completionStatus);

					if (status != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode()) {

						logger.info(batchContextToApply.getNumberOfRecordsStaged()+
								" records  have been applied for stage "+batchContextToApply.getContextId());

						// Delete files
						if (!m_cloudReplicationProperties.isDebugMode()) {
							
							m_cloudReplicationProperties.deleteFile(batchSplitTaskPath, messages);
							m_cloudReplicationProperties.deleteFile(batchJobPath, messages);
							m_cloudReplicationProperties.deleteFile(batchJobLogPath, messages);
						}
					} 

				} else {
					// The apply job could not be started
					applyBatchContextWithError = batchContextToApply;
					logger.error("dmxjob process loading error....");
					status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
				}
			} catch (Exception e) {

				// The failure report uses the planned log path, so it points to the job's log even
				// when the job never ran.
				applyBatchContextWithError = batchContextToApply;
				MessageUtility.addErrorMessage(e.getMessage(), messages);
				logger.error("Applying CDC changes from staging table to the target tables failed");
				logger.error(e.getMessage());

				completionStatus.put(InternalCDCCompletionInfo.DMXJobLogFilePath, 					batchJobLogPath);
				completionStatus.put(InternalCDCCompletionInfo.ErrorMessage, 						e.getMessage());
				completionStatus.put(InternalCDCCompletionInfo.ExceptionErrorMessage, 				e.getMessage());
				completionStatus.put(InternalCDCCompletionInfo.ReturnCode, "1");

				batchContextToApply.setCompletionStatus(completionStatus);

				status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
			}
		} else {

			// Zero staged records is only logged, and the status stays at success, so callers
			// treat the empty batch as applied.
			logger.error("No changes to apply for for stage "+batchContextToApply.getContextId());
		}

		return status;
	}

	// Recover batches left over from a previous execution and
	// apply their staged records to the cloud target tables
	private void recoverPreviousBatch (			
			ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus, 
			List<ConnectorMessage> messages) {

		// Recovery files are checked in the order error, applying, apply-ready, staging. Once a
		// recovered batch fails to apply, the later files are left for the next execution.
		logger.info("Check if there are any unfinished staged data to recover from...");

		// Check for apply failure
		String errorRecoveryFilename = CloudBatchContext.getBatchContectRecoveryFileName(CloudBatchContext.CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_ERROR);
		// Only the error-state file is checked unconditionally; each later check runs only while
		// no recovered batch has failed.
		recoverFromBatchBatch(m_cloudReplicationProperties.getWorkingDirectory()+errorRecoveryFilename, completionStatus, messages);

		// Check for apply in progress failure
		if (applyBatchContextWithError == null) {

			String applyBachContextFileName = CloudBatchContext.getBatchContectRecoveryFileName(CloudBatchContext.CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_APPLYING);
			recoverFromBatchBatch(m_cloudReplicationProperties.getWorkingDirectory()+applyBachContextFileName, completionStatus, messages);
		}

		// Check for apply ready failure
		if (applyBatchContextWithError == null) {

			String applyReadyBachContextFileName = CloudBatchContext.getBatchContectRecoveryFileName(CloudBatchContext.CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_APPLY_READY);
			recoverFromBatchBatch(m_cloudReplicationProperties.getWorkingDirectory()+applyReadyBachContextFileName, completionStatus, messages);
		}

		// Check for unfinished staging
		if (applyBatchContextWithError == null) {

			String unfinishedStaging = CloudBatchContext.getBatchContectRecoveryFileName(CloudBatchContext.CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_STAGING);
			recoverFromBatchBatch(m_cloudReplicationProperties.getWorkingDirectory()+unfinishedStaging, completionStatus, messages);
		}
	}

	/**
	 * Loads a saved context from the given file, if the file exists, and applies it in the
	 * caller's thread. A context that applies successfully triggers an applied event and is
	 * cleaned up; one that fails keeps its files and becomes applyBatchContextWithError; a missing
	 * file does nothing.
	 */
	private void 
	recoverFromBatchBatch(
			String batchFilePath, 
			ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus, 
			List<ConnectorMessage> messages) {

		CloudBatchContext batchContext = null;
		try {

			File applyBachContextFile = new File (batchFilePath);

			if (applyBachContextFile.exists()) {

				logger.info("Recovery from "+batchFilePath);
				batchContext = CloudBatchContext.loadBatchContext(applyBachContextFile.getAbsolutePath());

				int status = applyChangesToCloudDW(batchContext, completionStatus, messages);
				if (status != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {

					logger.error("Recovered batch "+batchContext.getContextId()+" failed to apply.");
					batchContext.setCompletionStatus(completionStatus);
					applyBatchContextWithError = batchContext;
					batchContext = null; // Keep recovery files for the next execution
				}
				if (status == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {

					String msg = "Batch of "+batchContext.getNumberOfRecordsStaged()+" records have been recovered successfully.";
					logger.info(msg);
					MessageUtility.addInfoMessage(msg, messages);

					notifyEvent(ConnectorEventArgumentType.CONNECTOR_EVENT_ARGUMENT_TYPE_CDC_CLOUD_ON_APPLIED, 
							batchContext, messages);

					batchContext.cleanup();
					batchContext = null; // Do not run batchContext.cleanup at the finally level
				} 
			} else if (m_cloudReplicationProperties.isDebugMode())
				logger.info("No "+batchFilePath+" file to recover from");

		} catch (IOException | ClassNotFoundException e) {

			logger.error("Error recovering non-applied batch");
			logger.error(e);

			MessageUtility.addErrorMessage(e.getMessage(), messages);
			notifyEvent(
					ConnectorEventArgumentType.CONNECTOR_EVENT_ARGUMENT_TYPE_CDC_CLOUD_ON_APPLIED_ERROR,
					null,
					messages);
		} finally {

			// A context still referenced here was loaded but then left by an exception before
			// either branch cleared it, so its files are removed.
			if (batchContext != null)
				batchContext.cleanup();
		}
	}

	/**
	 * The thread state is read before the stop request. If the apply thread has already terminated
	 * the wait is skipped; otherwise this polls every 50 ms until run sets the terminated state,
	 * so the final apply in run has finished before the superclass shutdown runs.
	 */
	@Override
	public void shutdownProcessing() {

		logger.info("Shutting Replication Batch Processor");

		// Wait for apply process to terminate
		if (processorApplyThread != null) {

			Thread.State threadState = processorApplyThread.getState();
			upgradeProcessorState(BatchProcessorState.BATCH_PROCESSOR_STATE_PENDING_STOP);

			if (threadState != Thread.State.TERMINATED) {

				while (processorState != BatchProcessorState.BATCH_PROCESSOR_STATE_TERMINATED) {

					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {

						e.printStackTrace();
					} finally {

						upgradeProcessorState(BatchProcessorState.BATCH_PROCESSOR_STATE_PENDING_STOP);
					}
				}
			}

			super.shutdownProcessing();
		}
	}

	/*
	 * Wait for thread to be in running mode
	 */
	private void waitForProcessorRunningState () {

		logger.info("Waiting for Replication processor to be in running state");

		// Compares the states' numeric values, so any state whose value is at or above running
		// ends the wait; the sleep limits the check to once every 50 ms.
		while (processorState.getValue() < BatchProcessorState.BATCH_PROCESSOR_STATE_RUNNING.getValue()) {

			logger.info("Waiting for Replication processor to be in running state...");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {

				// An interrupted sleep is only logged, and polling continues.
				logger.error(e.getMessage());
			}
		}

		logger.info("Replication processor is in running state");
	}
}
