/*
 * Handles a sync replication request by pairing two child processors: a copy processor that
 * performs table loads in its own working directory, and a replication processor that shares this
 * object's properties and job/task generator. Record writes go to the copy processor while it
 * reports that any table copy has started, and to the replication processor otherwise. Table copy
 * start and end calls therefore decide which path later writes take. Shutdown is forwarded to both
 * children. Property updates and event registration are also forwarded, skipping a child whose
 * field is still null.
 */
package com.melrotra.dmx.generic.impl.cloudDWReplication;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.internal.ConnectorEvent;
import com.melrotra.dmx.connector.internal.InternalCDCCompletionInfo;
import com.melrotra.dmx.connector.internal.InternalTableMetadata;
import com.melrotra.dmx.connector.util.DataConnectorStatus;

import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncCloudBatchProcessor extends CloudBatchProcessor
{
    private static final Logger logger = LogManager
            .getLogger(SyncCloudBatchProcessor.class);

    /**
     * Built in the constructor from cloned parameters; it receives every table copy call and the
     * writes made while a copy is running.
     */
    CopyCloudBatchProcessor copyBatchProcess = null;

    /**
     * Built from the same properties and job/task generator passed to the superclass, so the
     * parent and this child work on one generator instance.
     */
    ReplicationCloudBatchProcessor replicationBatchProcessor;

    public SyncCloudBatchProcessor(
            CloudReplicationProperties cloudReplicationProperties,
            CloudDMXJobAndTaskGenerator cloudDMXJobAndTaskGenerator)
    {

        super(CloudReplicationRequestType.SYNC_REQUEST,
                cloudReplicationProperties, cloudDMXJobAndTaskGenerator);

        String syncWorkDirectory = cloudReplicationProperties
                .getWorkingDirectory();

        logger.info("Initializing Sync Copy Processor ...");

        // The copy processor works on its own copy of the parameters with a
        // separate working directory
        Properties copyParameters = (Properties) cloudReplicationProperties
                .getParameters().clone();

        // Example: a sync working directory of /data/work gives /data/work/syncCopy/, with the
        // trailing slash appended after the path is built.
        String copyWorkingDirectory = Paths
                .get(syncWorkDirectory, "syncCopy")
                + "/";

        // Properties.clone makes a shallow copy of the table, so overriding the CDC working
        // directory here leaves the sync processor's own parameters unchanged.
        copyParameters.setProperty(
                "connect.cdc.working.dir",
                copyWorkingDirectory);

        CloudReplicationProperties copyProperties = new CloudReplicationProperties(
                copyParameters);

        // The directory is set both in the parameters and on the properties object, so either
        // lookup gives the copy directory.
        copyProperties.setWorkingDirectory(copyWorkingDirectory);

        // Now I need to create new CloudDMXJobAndTaskGenerator
        CloudDMXJobAndTaskGenerator copyJobTaskGenerator = new CloudDMXJobAndTaskGenerator(
                copyProperties,
                cloudDMXJobAndTaskGenerator.getTargetMetadataTableList());

        // The factory result is cast, so a copy request must yield a CopyCloudBatchProcessor or
        // construction fails with ClassCastException.
        copyBatchProcess = (CopyCloudBatchProcessor) (CloudBatchProcessor.createBatchProcess(
                CloudReplicationRequestType.COPY_REQUEST, copyProperties,
                copyJobTaskGenerator));

        logger.info("Initializing Sync Replication Processor ...");

        // replication batch process will have the same reference as the current
        // CloudDMXJobAndTaskGenerator
        replicationBatchProcessor = (ReplicationCloudBatchProcessor) (CloudBatchProcessor
                .createBatchProcess(CloudReplicationRequestType.REP_REQUEST,
                        cloudReplicationProperties, cloudDMXJobAndTaskGenerator));

    }

    @Override
    public int writeRecordsWait(List<Record> writableRecordList,
            ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus,
            List<ConnectorMessage> messages)
    {

        int writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS
                .getCode();

        // Routing is decided on every call: while any table copy has started the whole batch goes
        // to the copy processor, otherwise it goes to replication.
        if (copyBatchProcess.isThereAnyTableCopyStarted())
        {
            writeStatus = copyBatchProcess.writeRecordsWait(writableRecordList,
                    completionStatus, messages);
        }
        else
        {

            writeStatus = replicationBatchProcessor.writeRecordsWait(
                    writableRecordList, completionStatus, messages);
        }
        return writeStatus;

    }

    @Override
    public int startTableCopy(InternalTableMetadata tableMetadata,
            List<ConnectorMessage> messages)
    {
        return copyBatchProcess.startTableCopy(tableMetadata, messages);
    }

    @Override
    public int endTableCopy(String tableName,
            ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus,
            List<ConnectorMessage> messages)
    {
        return copyBatchProcess.endTableCopy(tableName, completionStatus,
                messages);
    }

    @Override
    public void shutdownProcessing()
    {
        // Both children are shut down, the copy processor first; both fields are assigned in the
        // constructor, so no null check is made here.
        copyBatchProcess.shutdownProcessing();
        replicationBatchProcessor.shutdownProcessing();
    }


    public CopyCloudBatchProcessor getCopyBatchProcess() {
        // Returns the same copy processor instance this object delegates to.
        return copyBatchProcess;
    } 

    @Override
    public void updateReplicationProperties(Properties processroperties)
    {
        // The same properties object is handed to each child that exists.
        if (copyBatchProcess != null)
            copyBatchProcess.updateReplicationProperties(processroperties);
        if (replicationBatchProcessor != null)
            replicationBatchProcessor.updateReplicationProperties(processroperties);
    }

    @Override
    public void registerEvent(ConnectorEvent e)
    {
        // The event is registered on this object first, then on each non-null child, so it reaches
        // the parent and both delegates.
        super.registerEvent(e);    

        if (copyBatchProcess != null)
           copyBatchProcess.registerEvent(e);

        if (replicationBatchProcessor != null)
            replicationBatchProcessor.registerEvent(e);

    }

    @Override
    public void unregisterEvent(ConnectorEvent e)
    {
        // Mirrors registerEvent: the event is removed from this object and then from each non-null
        // child.
        super.unregisterEvent(e);

        if (copyBatchProcess != null)
            copyBatchProcess.unregisterEvent(e);

        if (replicationBatchProcessor != null)
            replicationBatchProcessor.unregisterEvent(e);
    }
}
