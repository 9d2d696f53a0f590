/*
 * Writes HCatRecords into a Hive table by driving HCatOutputFormat through the MapReduce job and
 * task lifecycle in one process. prepareWrite builds a job configuration, stores a generated job
 * id in it under JOB_ID_KEY, checks the output, sets up the job and returns that configuration
 * inside the context. write, commit and abort each rebuild their job and task contexts from that
 * configuration, so every phase sees the same job id. The expected order is prepareWrite on the
 * master, then write on a slave built from the returned context, then commit or abort on the
 * master.
 */
package com.melrotra.dmx.generic.impl;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskID;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.mapreduce.task.JobContextImpl;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hive.hcatalog.common.ErrorType;
import org.apache.hive.hcatalog.common.HCatException;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.transfer.HCatWriter;
import org.apache.hive.hcatalog.data.transfer.WriteEntity;
import org.apache.hive.hcatalog.data.transfer.WriterContext;
import org.apache.hive.hcatalog.data.transfer.state.StateProvider;
import org.apache.hive.hcatalog.mapreduce.HCatOutputFormat;
import org.apache.hive.hcatalog.mapreduce.OutputJobInfo;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An HCatWriter that writes through Hive's HCatOutputFormat, following the MapReduce output
 * protocol in one process. The master (built from a WriteEntity) prepares the job and later
 * commits or aborts it. The slave (built from the master's WriterContext) writes the records as
 * one task. The context is a DMXWriterContextImpl that carries the job configuration.
 *
 * The slave calls remove() on the record iterator after each record is written, which hands the
 * item holding that record back for reuse.
 */
public class DMXHCatOutputFormatWriter extends HCatWriter {

	private static final Logger logger = LogManager.getLogger(DMXHCatOutputFormatWriter.class);

	/** Configuration key under which prepareWrite stores the job id used by write, commit and abort */
	private static final String JOB_ID_KEY = "dmx.hcat.writer.job.id";
	/** Prefix of the job tracker identifier of the job id (no underscore, so the id parses back) */
	private static final String JOB_TRACKER_ID_PREFIX = "dmxhcat";

	/**
	 * Master writer. The configuration is built from config.
	 */
	public DMXHCatOutputFormatWriter(WriteEntity writeEntity, Map<String, String> config) {
		super(writeEntity, config);
	}

	/**
	 * Slave writer, built from the context that the master's prepareWrite returned.
	 */
	public DMXHCatOutputFormatWriter(WriterContext context, StateProvider stateProvider) {
		super(getConfiguration(context), stateProvider);
		this.info = context;
	}

	/**
	 * Sets the output table (and partition values) of the write entity and its schema, checks the
	 * output and sets up the job.
	 */
	@Override
	public WriterContext prepareWrite() throws HCatException {
		OutputJobInfo jobInfo = OutputJobInfo.create(we.getDbName(), we.getTableName(), we.getPartitionKVs());
		Configuration jobConf = null;
		try {
			Job job = Job.getInstance(conf);
			HCatOutputFormat.setOutput(job, jobInfo);
			// The records hold the partition columns too: their values name each record's partition
			HCatOutputFormat.setSchema(job, HCatOutputFormat.getTableSchemaWithPartitionColumns(job.getConfiguration()));
			jobConf = job.getConfiguration();
			// The id is built from the current time in milliseconds and job number 1. For example,
			// the identifier dmxhcat12345 gives job_dmxhcat12345_0001, which JobID.forName can
			// split back because the prefix has no underscore.
			JobID jobId = new JobID(JOB_TRACKER_ID_PREFIX + System.currentTimeMillis(), 1);
			// The id is kept in the configuration rather than in a field, because the slave and
			// commit/abort get only this configuration back through the context.
			jobConf.set(JOB_ID_KEY, jobId.toString());

			HCatOutputFormat outputFormat = new HCatOutputFormat();
			JobContext jobContext = createJobContext(jobConf);
			outputFormat.checkOutputSpecs(jobContext);
			// A committer is obtained from a task attempt context, so task 0 is used here, just as
			// in commit and abort.
			outputFormat.getOutputCommitter(createTaskAttemptContext(jobConf, 0)).setupJob(jobContext);
		}
		catch (IOException | InterruptedException e) {
			throw toHCatException(ErrorType.ERROR_NOT_INITIALIZED, e);
		}
		logger.debug("Prepared the write to " + we.getDbName() + "." + we.getTableName());

		DMXWriterContextImpl context = new DMXWriterContextImpl();
		context.setConf(jobConf);
		return context;
	}

	/**
	 * Writes every record of recordItr as one task, then commits the task. On failure the task is
	 * aborted, and the job is left for the master to abort.
	 */
	@Override
	public void write(Iterator<HCatRecord> recordItr) throws HCatException {
		// Masking with Integer.MAX_VALUE clears the sign bit, so a negative provider id still
		// gives a non-negative task number: -1 becomes 2147483647.
		int taskId = sp.getId() & Integer.MAX_VALUE;
		// A task finds its partition and attempt id in its configuration: FileOutputFormat names the
		// task's file after them
		conf.setInt(MRJobConfig.TASK_PARTITION, taskId);
		// The attempt id written here is the same one taskContext carries, since both are built
		// from the same job id, taskId and attempt 0.
		conf.set(MRJobConfig.TASK_ATTEMPT_ID, createTaskAttemptContext(conf, taskId).getTaskAttemptID().toString());
		TaskAttemptContext taskContext = createTaskAttemptContext(conf, taskId);
		OutputCommitter committer = null;
		long recordCount = 0;
		try {
			HCatOutputFormat outputFormat = new HCatOutputFormat();
			committer = outputFormat.getOutputCommitter(taskContext);
			// This follows the MapReduce task order: set up the task, open the writer, write,
			// close, then commit.
			committer.setupTask(taskContext);
			RecordWriter<WritableComparable<?>, HCatRecord> writer = outputFormat.getRecordWriter(taskContext);
			while (recordItr.hasNext()) {
				// Only the value is written; the key is passed as null.
				writer.write(null, recordItr.next());
				// The record is written; its holder may now be reused for another record.
				recordItr.remove();
				recordCount++;
			}
			// The writer is closed before the commit so that the task's output is complete when
			// commitTask promotes it.
			writer.close(taskContext);
			// commitTask runs only when the committer reports that there is task output to
			// promote.
			if (committer.needsTaskCommit(taskContext)) {
				committer.commitTask(taskContext);
			}
		}
		catch (IOException | InterruptedException | RuntimeException e) {
			logger.error("Write failed after " + recordCount + " records", e);
			// committer is still null if getOutputCommitter itself failed, and then there is no
			// task set up to abort.
			if (committer != null) {
				try {
					committer.abortTask(taskContext);
				}
				catch (IOException abortException) {
					// An abort failure is only logged, so the original write failure is the
					// exception that is thrown.
					logger.error("Task abort failed", abortException);
				}
			}
			throw toHCatException(ErrorType.ERROR_INTERNAL_EXCEPTION, e);
		}
		logger.debug("Wrote " + recordCount + " records");
	}

	/**
	 * Commits the job: the files written by the task are moved into the table (or partition) and
	 * the metastore is updated.
	 */
	@Override
	public void commit(WriterContext context) throws HCatException {
		Configuration jobConf = getConfiguration(context);
		try {
			// The stored job id rebuilds the same JobID that prepareWrite set up, so the committer
			// finds that job's output.
			new HCatOutputFormat().getOutputCommitter(createTaskAttemptContext(jobConf, 0))
					.commitJob(createJobContext(jobConf));
		}
		catch (IOException | InterruptedException e) {
			throw toHCatException(ErrorType.ERROR_INTERNAL_EXCEPTION, e);
		}
	}

	/**
	 * Aborts the job: what the task wrote is discarded.
	 */
	@Override
	public void abort(WriterContext context) throws HCatException {
		Configuration jobConf = getConfiguration(context);
		try {
			// State FAILED is passed as the reason for the abort, and the committer discards the
			// job's output.
			new HCatOutputFormat().getOutputCommitter(createTaskAttemptContext(jobConf, 0))
					.abortJob(createJobContext(jobConf), JobStatus.State.FAILED);
		}
		catch (IOException | InterruptedException e) {
			throw toHCatException(ErrorType.ERROR_INTERNAL_EXCEPTION, e);
		}
	}

	/**
	 * An HCatException from Hive is passed on as it is; anything else is wrapped.
	 */
	private static HCatException toHCatException(ErrorType errorType, Exception e) {
		return (e instanceof HCatException) ? (HCatException) e : new HCatException(errorType, e);
	}

	private static Configuration getConfiguration(WriterContext context) {
		// The cast requires the DMXWriterContextImpl made by prepareWrite; any other WriterContext
		// throws ClassCastException here.
		return ((DMXWriterContextImpl) context).getConf();
	}

	private static JobContext createJobContext(Configuration jobConf) {
		// Each call creates a new context, and only the job id parsed from the configuration ties
		// the contexts of the different phases together.
		return new JobContextImpl(jobConf, JobID.forName(jobConf.get(JOB_ID_KEY)));
	}

	private static TaskAttemptContext createTaskAttemptContext(Configuration jobConf, int taskId) {
		TaskID taskID = new TaskID(JobID.forName(jobConf.get(JOB_ID_KEY)), TaskType.MAP, taskId);
		return new TaskAttemptContextImpl(jobConf, new TaskAttemptID(taskID, 0));
	}
}
