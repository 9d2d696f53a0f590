/*
 * Tracks one staging batch: its record, byte and transaction counters, its size and duration
 * thresholds, and a state that only moves forward. isTimeToApply checks the counters against the
 * thresholds to decide when the staged data should be applied. Each state maps to a fixed recovery
 * file name under the working directory. Moving to a later state renames that file and rewrites it
 * through persistRecoveryInfo, and loadBatchContext reads the fields back in the same order. Only
 * upgradeBatchContextState synchronizes; the counters and setters have no locking.
 */
package com.melrotra.dmx.generic.impl.cloudDWReplication;

import com.melrotra.dmx.connector.internal.InternalCDCCompletionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class CloudBatchContext {

	/**
	 * The numeric values order the states, and upgradeBatchContextState uses that order. ERROR(4)
	 * sits below COMPLETED(5), so an errored batch can still move to completed, but a completed
	 * one cannot move to error.
	 */
	enum CloudBatchContextState {

		CLOUD_BATCH_CONTEXT_STATE_NEW(0), CLOUD_BATCH_CONTEXT_STATE_STAGING(1), CLOUD_BATCH_CONTEXT_STATE_APPLY_READY(2),
		CLOUD_BATCH_CONTEXT_STATE_APPLYING(3), CLOUD_BATCH_CONTEXT_STATE_ERROR(4),
		CLOUD_BATCH_CONTEXT_STATE_COMPLETED(5);

		private int value = 0;

		private CloudBatchContextState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private static final Logger logger = LogManager.getLogger(CloudBatchContext.class);

	protected CloudBatchContextState batchContextState = CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_NEW;

	/**
	 * Stays null until a caller sets it, and it is never written to the recovery file.
	 */
	ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus = null;

	private long applyBatchSize = 0;
	private long applyBatchDuration = 0;

	private long numberOfRecordsStaged = 0;
	
	private long dataSizeStaged  = 0;
	private long originalRecordSize = 0;
	/**
	 * This counter and originalRecordSize are not cleared by reset() and are not written to the
	 * recovery file.
	 */
	private long numberOfTransactions;
	
	/**
	 * Wall-clock epoch seconds, set by reset(); isTimeToApply measures the batch duration from
	 * this value.
	 */
	private long startBatchTime = 0;
	private String contextId;

	private Set<String> batchTableSet = new HashSet<String>();
	
	private String workingDirectory = null;
	/**
	 * A bare file name. It is joined to workingDirectory by plain string concatenation, so
	 * workingDirectory must already end with a path separator.
	 */
	private String currentRecoverFileName;

	/**
	 * The file name is computed before reset() because reset() calls cleanup(), which deletes that
	 * file. Building a context therefore removes any existing recovery file for its starting
	 * state.
	 */
	public CloudBatchContext(String contextId, String workingDirectory, CloudBatchContextState contextState) {
		this.contextId = contextId;
		this.batchContextState = contextState;
		this.workingDirectory = workingDirectory;
		this.currentRecoverFileName = getBatchContectRecoveryFileName(this.batchContextState);
		reset();
	}
	
	public CloudBatchContext(String contextId, String workingDirectory) {
		this(contextId, workingDirectory, CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_NEW);
	}

	public long getApplyBatchSize() {
		return applyBatchSize;
	}

	public void setApplyBatchSize(long applyBatchSize) {
		this.applyBatchSize = applyBatchSize;
	}

	public long getApplyBatchDuration() {
		return applyBatchDuration;
	}

	public void setApplyBatchDuration(long applyBatchDuration) {
		this.applyBatchDuration = applyBatchDuration;
	}

	public long getNumberOfRecordsStaged() {
		return numberOfRecordsStaged;
	}

	public void setNumberOfRecordsStaged(long numberOfRecordsStaged) {
		this.numberOfRecordsStaged = numberOfRecordsStaged;
	}

    /**
     * Adds to the running total and returns the new total.
     */
    long incrementNumberOfRecordsStaged(long numberOfRecords) {
        numberOfRecordsStaged += numberOfRecords;
        return numberOfRecordsStaged;
    }

	public long getDataSizeStaged() {
		return dataSizeStaged;
	}

	public void incrementStageDataSize (long dataSize) {
		dataSizeStaged += dataSize;
	}

	public void incrementOriginalDataSize(long dataSize) {
		originalRecordSize += dataSize;
	}

	public void incrementNumberOfTransactions(int numberOfTransactions) {
		this.numberOfTransactions += numberOfTransactions;
	}

	public long getOriginalRecordSize() {
		return originalRecordSize;
	}
	
	public long getNumberOfTransactions() {
		return numberOfTransactions;
	}
	
	public long getStartBatchTime() {
		return startBatchTime;
	}

	public String getContextId() {
		return contextId;
	}

	public Set<String> getBatchTableSet() {
		return batchTableSet;
	}

	public void setBatchTableSet(Set<String> batchTableSet) {
		this.batchTableSet = batchTableSet;
	}

	public CloudBatchContextState getBatchContextState() {
		return batchContextState;
	}

	public boolean isApplyReady() {
		return batchContextState == CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_APPLY_READY;
	}

	public boolean isApplying() {
		return batchContextState == CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_APPLYING;
	}
	
	public boolean isDoneApplying() {
		return batchContextState == CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_COMPLETED;
	}

	public String getCurrentRecoverFileName() {
		return currentRecoverFileName;
	}

	public void setCurrentRecoverFileName(String currentRecoverFileName) {
		this.currentRecoverFileName = currentRecoverFileName;
	}

	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public boolean isStaging() {
		return this.batchContextState == CloudBatchContextState.CLOUD_BATCH_CONTEXT_STATE_STAGING;
	}
	
	public ConcurrentMap<InternalCDCCompletionInfo, String> getCompletionStatus() {
		return completionStatus;
	}

	public void setCompletionStatus(ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus) {
		this.completionStatus = completionStatus;
	}

	public boolean isDataStaged() {
		return this.numberOfRecordsStaged > 0;
	}
	
	/**
	 * Only a strictly higher state value is accepted. For example, STAGING(1) to APPLY_READY(2)
	 * renames batch_context_staging_info.dat to batch_context_apply_ready_info.dat and rewrites
	 * it. A request to go back to a lower state does nothing.
	 */
	void upgradeBatchContextState (CloudBatchContextState newState) {
		synchronized (this) {
			if (newState.getValue() > batchContextState.getValue()) {
				logger.info("Upgrading batch context state from " + batchContextState + " to " + newState);
				String currenFilePath = currentRecoverFileName;
				batchContextState = newState;
				this.currentRecoverFileName = getBatchContectRecoveryFileName(newState);
				
				// If no file exists for the old state, only the name changes and nothing is
				// written until a later persistRecoveryInfo call.
				File oldFile = new File(workingDirectory + currenFilePath);
				if(oldFile.exists() && !currenFilePath.equals(this.currentRecoverFileName)) {
					File newFile = new File(workingDirectory + this.currentRecoverFileName);
					// When the rename fails, the failure is only logged. The context then points
					// at the new name, for which no file exists.
					if (!oldFile.renameTo(newFile)) {
						logger.info("Renaming of Recovery file from " + oldFile.getAbsolutePath() + " to " + newFile.getAbsolutePath() + " failed ");
					}else {
						try {
							// Overwrites the renamed file with the current fields, so the stored
							// state matches the new file name.
							persistRecoveryInfo();
						} catch (IOException e) {
							logger.error(e);
						}
						
					}
				}
			}
		}
	}

	/**
	 * Also zeroes both apply thresholds, so callers must set them again after each reset. Deletes
	 * the current state's recovery file and restarts the duration timer. The state, table set and
	 * transaction counters are left as they are.
	 */
	public void reset() {
		this.applyBatchSize = 0;
		this.applyBatchDuration = 0;
		numberOfRecordsStaged = 0;
		this.dataSizeStaged = 0;
		cleanup();
		startBatchTime = getCurrentsystemTimeInSeconds();
	}

	/**
	 * The branches are checked in order. With size 1000 and 500 records staged, the result is
	 * false. With size 0, duration 60, one record staged and 30 seconds elapsed, it is also false,
	 * because the last branch is only reached when duration is 0 or less. With size 0, duration 0
	 * and one record staged, the result is true. Nothing staged always returns false.
	 */
	public boolean isTimeToApply() {
		boolean canApply = false;
		if (this.numberOfRecordsStaged > 0) {
			if (this.applyBatchSize > 0 && this.numberOfRecordsStaged >= this.applyBatchSize) {
				logger.info("Batch size of " + this.numberOfRecordsStaged + " records reached for stage " + contextId);
				canApply = true;
			} else if (this.applyBatchDuration > 0) {
				long timeDifference = getTimeInSecondsSinceStageContextCreated();
				if(timeDifference >= applyBatchDuration) {
					logger.info("Batch duration of " + this.applyBatchDuration + " seconds reached for stage " + contextId);
					canApply = true;
				}
			} else if (this.applyBatchSize <= 0) {
				// no batching configured, so apply whatever is staged
				canApply = true;
			}
		}
		return canApply;
	}
	
	/**
	 * Whole seconds, because both times are truncated when divided by 1000.
	 */
	public long getTimeInSecondsSinceStageContextCreated() {
		long currentTime = getCurrentsystemTimeInSeconds();
		return currentTime - startBatchTime;
	}
	
	private long getCurrentsystemTimeInSeconds() {
		return System.currentTimeMillis() / 1000;
	}
	
	/**
	 * Removes only the file for the current state; files left over for other states stay on disk.
	 */
	void cleanup() {
		deleFile (workingDirectory + currentRecoverFileName);
	}
	
	private void deleFile(String filPath)
	{
		if (filPath != null && !filPath.isEmpty())
		{
			// A false return from delete() is ignored, and only an exception is logged.
			try {
				File file = new File(filPath);
				if (file.exists())
					file.delete();
			} catch (Exception e) {
				logger.warn("Error deleting batch context file " + filPath);
			}
		}
	}
	
	/**
	 * Each state has its own file name, and the default case falls back to the staging name.
	 */
	static String getBatchContectRecoveryFileName(CloudBatchContext.CloudBatchContextState contextState)
	{
		String stageInfoFilePath = null;
		switch (contextState)
		{
		case CLOUD_BATCH_CONTEXT_STATE_NEW:
			stageInfoFilePath = "batch_context_new_info.dat";
			break;
		case CLOUD_BATCH_CONTEXT_STATE_STAGING:
			stageInfoFilePath = "batch_context_staging_info.dat";
			break;
		case CLOUD_BATCH_CONTEXT_STATE_APPLY_READY:
			stageInfoFilePath = "batch_context_apply_ready_info.dat";
			break;
		case CLOUD_BATCH_CONTEXT_STATE_APPLYING:
			stageInfoFilePath = "batch_context_applying_info.dat";
			break;
		case CLOUD_BATCH_CONTEXT_STATE_ERROR:
			stageInfoFilePath = "batch_context_error_info.dat";
			break;
		case CLOUD_BATCH_CONTEXT_STATE_COMPLETED:
			stageInfoFilePath = "batch_context_completion_info.dat";
			break;
		default:
			stageInfoFilePath = "batch_context_staging_info.dat";
		}
		return stageInfoFilePath;
	}
	
	/**
	 * With a null working directory, the bare name resolves against the process's current
	 * directory.
	 */
	String getBatchContextRecoveryFilePath() {
		String filePath = currentRecoverFileName;
		
		if (workingDirectory != null)
			filePath = workingDirectory + filePath;
		return filePath;
	}
	
	/**
	 * Truncates any existing file. Closing the resource closes only the FileOutputStream, so the
	 * explicit flush is what pushes the buffered object data to disk; without it the file could be
	 * left short.
	 */
	void persistRecoveryInfo() throws IOException {
		String staginInfoFilePath = getBatchContextRecoveryFilePath();
		logger.debug("Saving recorvery file " + staginInfoFilePath);
		try (FileOutputStream fileOutputStream = new FileOutputStream(staginInfoFilePath)) {
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
			persistRecoveryInfo(objectOutputStream);
			objectOutputStream.flush();
		}
	}
	
	/**
	 * The write order must match the read order in loadBatchContext exactly. dataSizeStaged,
	 * originalRecordSize, numberOfTransactions, startBatchTime and completionStatus are not saved.
	 */
	void persistRecoveryInfo(ObjectOutputStream objectOutputStream) throws IOException {
		objectOutputStream.writeObject(batchContextState);
		objectOutputStream.writeObject(contextId);
		objectOutputStream.writeLong(applyBatchSize);
		objectOutputStream.writeLong(applyBatchDuration);
		objectOutputStream.writeLong(numberOfRecordsStaged);
		objectOutputStream.writeObject(this.workingDirectory);
		objectOutputStream.writeObject(this.currentRecoverFileName);
		objectOutputStream.writeObject(batchTableSet);
	}

	static CloudBatchContext loadBatchContext(String filePath) throws IOException, ClassNotFoundException {
		CloudBatchContext batchContext = null;
		try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
			BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
			ObjectInputStream objectInputStream = new ObjectInputStream(bufferedInputStream);
			batchContext = loadBatchContext(objectInputStream);
		}
		return batchContext;
	}
	
	@SuppressWarnings("unchecked")
	static CloudBatchContext loadBatchContext(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
		CloudBatchContextState batchContextState = (CloudBatchContextState) objectInputStream.readObject();
		String contextId = (String) objectInputStream.readObject();
		long applyBatchSize = objectInputStream.readLong();
		long applyBatchDuration = objectInputStream.readLong();
		long numberOfRecordsStaged = objectInputStream.readLong();
		String workingDirectory = (String) objectInputStream.readObject();
		String currentRecoverFileName = (String) objectInputStream.readObject();
		Set<String>batchTableSet = (Set<String>)objectInputStream.readObject();

		CloudBatchContext batchContext = new CloudBatchContext(contextId, workingDirectory);
		batchContext.batchContextState = batchContextState;
		batchContext.setApplyBatchSize(applyBatchSize);
		batchContext.setApplyBatchDuration(applyBatchDuration);
		batchContext.setNumberOfRecordsStaged(numberOfRecordsStaged);
		batchContext.setBatchTableSet(batchTableSet);
		batchContext.setCurrentRecoverFileName(currentRecoverFileName);
		return batchContext;
	}
	
	@Override
	public String toString() {
		return "contextId:" + contextId + " batchContextState:" + batchContextState + " startBatchTime:" + startBatchTime + " Time running:" + getTimeInSecondsSinceStageContextCreated() +
				" applyBatchSize:" + applyBatchSize + " applyBatchDuration:" + applyBatchDuration +
				" numberOfRecordsStaged:" + numberOfRecordsStaged + " workingDirectory:" + workingDirectory + " currentRecoverFileName:" +
				this.currentRecoverFileName + " dataSizeStaged:" + dataSizeStaged + " batch tables: " + batchTableSet;
	}
}
