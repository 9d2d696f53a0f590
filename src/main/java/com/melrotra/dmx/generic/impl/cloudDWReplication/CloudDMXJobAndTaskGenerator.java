/*
 * Generates DTL task and job files in the configured working directory for one replication or copy
 * request, built from the target table metadata and properties passed to the constructor. A
 * replication run writes a connections task, then one apply task per table whose data dictionary
 * line names that connections task; in debug mode it also writes a split task that routes staged
 * records by table name, plus a job that flows the split task into every table task. A copy run
 * writes the connections task once per instance, then one initial load task and a job for a single
 * table. Every task written is recorded in the shared tableToTaskMap, which later drives task
 * lookup and file deletion in cleanup. Methods report results as DataConnectorStatus codes and add
 * error messages to the caller's list.
 */
package com.melrotra.dmx.generic.impl.cloudDWReplication;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataType;
import com.melrotra.dmx.connector.internal.InternalColumnMetadata;
import com.melrotra.dmx.connector.internal.InternalTableMetadata;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.factory.DbmsUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CloudDMXJobAndTaskGenerator {
	private static final Logger logger = LogManager.getLogger(CloudDMXJobAndTaskGenerator.class);
	
	/**
	 * Null until the connections task is first named; the public generateConnectionsMetadataTask
	 * overload treats null as "not yet written", and copy requests build the data dictionary file
	 * name from this value.
	 */
	String connectionMetadatTaskName = null;
	/**
	 * Shared record of every task file written by this instance; entries build up across calls
	 * until deleteExistingJobsAndTasksForTheDistribution clears them.
	 */
	private final DMXJobInfo dmxJobInfo = new DMXJobInfo();
	private CloudReplicationProperties m_cloudReplicationProperties = null;	
	private List<InternalTableMetadata> m_targetMetadataTableList = null;
	
	public CloudDMXJobAndTaskGenerator(CloudReplicationProperties cloudReplicationProperties, List<InternalTableMetadata> targetTableMetadataList)
	{
		m_cloudReplicationProperties = cloudReplicationProperties;
		m_targetMetadataTableList = targetTableMetadataList;		
	}
	
	/**
	 * Maps each table name to its recorded task file name, or to the default T_<table>.dtl name
	 * when nothing was recorded for it, so tables from an earlier generation still resolve to a
	 * file.
	 */
	protected List<String> getListOfTasksToProcess(List<String> tableNames)
	{
		// A set so that table names resolving to the same file, or repeated names, produce one
		// entry.
		Set<String> taskFiles = new HashSet<String>();
		
		for(String tableName : tableNames)
		{
			if(dmxJobInfo.tableToTaskMap.containsKey(tableName))
			{
				taskFiles.add( dmxJobInfo.tableToTaskMap.get(tableName).taskFileName);
			}
			else
			{
				// if existing job and task does not exist then take the newly generated task file to process
				taskFiles.add(TaskInfo.getTaskFileNameFromTableName(tableName));
			}
		}
		
		if(m_cloudReplicationProperties.isDebugMode())
		{
			logger.info("List Of tasks to process: " + taskFiles);
		}
		
		// The list follows HashSet iteration order, not the order of tableNames.
		return new ArrayList<String>(taskFiles);
	}
	public List<InternalTableMetadata> getTargetMetadataTableList()
	{
		return m_targetMetadataTableList;
	}
	
	/**
	 * Builds the name once and reuses it; for a request named R1 the result is "T_Connections_R1".
	 * An empty cached value is rebuilt just like null.
	 */
	private String getConnectionMetadatTaskName()
	{
		if(connectionMetadatTaskName == null || connectionMetadatTaskName.isEmpty())
		{
			connectionMetadatTaskName = String.format("T_Connections_%s", m_cloudReplicationProperties.getFullyQualifiedRequestName());
		}
		
		return connectionMetadatTaskName;
	}
	
	/**
	 * Each step's status code is added onto the running total rather than replacing it, so later
	 * steps run even when earlier ones fail.
	 */
	int generateReplicationRequestJobAndTasks(List<ConnectorMessage> messages)
	{
		logger.info("Generating replication Job and tasks");
		
		int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

		if(status != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode())
		{
			logger.info("generateMetadataCacheFile() did not complete successfully");
			return status;
		}

		// Generate the connections metadata task file
		{
			String workingDirectory = m_cloudReplicationProperties.getWorkingDirectory();
			
			// Storing the name in the field makes the public generateConnectionsMetadataTask
			// overload treat the connections task as already written.
			connectionMetadatTaskName = getConnectionMetadatTaskName();
			
			String connectionMetadatTaskFileName = connectionMetadatTaskName + ".dtl";
			// Paths are joined by plain concatenation, so the working directory must already end
			// with a separator, e.g. "/work/" plus "T_Connections_R1.dtl".
			String metadataConnectionTaskFullPath = workingDirectory + connectionMetadatTaskFileName;
			
			// Keyed by task name rather than a table name, so deletion during cleanup also removes
			// this file.
			dmxJobInfo.tableToTaskMap.put(connectionMetadatTaskName, new TaskInfo(connectionMetadatTaskName, connectionMetadatTaskFileName, metadataConnectionTaskFullPath));
			
			// call the generateConnectionsMetadataTask method
			status += generateConnectionsMetadataTask(metadataConnectionTaskFullPath, messages);
			
			// Names are gathered in metadata list order; generateCDCApplyDMXTasks reads the
			// metadata by the same index, so the two lists must stay parallel.
			List<String> tableNames = new ArrayList<String>();
			for (InternalTableMetadata tableMetadata : m_targetMetadataTableList) {
				tableNames.add(tableMetadata.getTableName());
			}
			
			// Generate the apply task for each table
			status += generateCDCApplyDMXTasks(connectionMetadatTaskFileName, tableNames, messages);			

			// The split task and the job are produced only when debug mode is on; otherwise only
			// the connections and apply tasks exist.
			if(m_cloudReplicationProperties.isDebugMode())
			{	
				// Generate the m-way split task and a job that feeds every table task from it
				
				String splitTaskName = String.format("T_SplitTask_%s", m_cloudReplicationProperties.getFullyQualifiedRequestName());
				String splitTaskFileName = splitTaskName + ".dtl";
						
				String splitTaskFullPath = workingDirectory + splitTaskFileName; 			
				// The split task reads one stream and writes each table's rows to that table's
				// staging file, which the apply tasks read.
				status += generatSplitDMXTask(splitTaskFullPath, tableNames, messages);					
				
				// Registered after generation whatever its status, so cleanup deletes the split
				// file even if writing it failed.
				dmxJobInfo.tableToTaskMap.put(splitTaskName, new TaskInfo(splitTaskName, splitTaskFileName, splitTaskFullPath));				
				
				// The job file name is fixed, so each request generated in the same working
				// directory overwrites it.
				String dmxJobFilePath = workingDirectory + "J_Replication_ALL.dtl";
				// Task files are looked up by table name, so a table whose apply task was never
				// recorded, because the loop stopped early, is left out of the job.
				status += generateJob(dmxJobFilePath, splitTaskFullPath, dmxJobInfo.getListOfTaskFilesFromListOfTableNames(tableNames),  messages);
			}
		}

		return status;		
	}
	
	/**
	 * Returns the full job path, or null when the connections task or the initial load task did
	 * not succeed.
	 */
	public String generateCopyRequestJobAndTask(InternalTableMetadata tableMetadata, List<ConnectorMessage> messages)
	{
		// Writes the connections task only on the first call for this instance; later calls return
		// success without writing.
		int status = generateConnectionsMetadataTask( messages);
		String workingDirectory = m_cloudReplicationProperties.getWorkingDirectory();
		
		// The field was set by the call above, so for request R1 the data dictionary reference is
		// "T_Connections_R1.dtl".
		int taskStatus = generateInitialLoadDMXTask(tableMetadata, connectionMetadatTaskName + ".dtl", messages);		
		
		String jobFullPath = null;
		// The job is written only when both the connections task and the initial load task succeed.
		if(status == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode() && taskStatus == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode())
		{
			// No separator is inserted: table ORDERS gives "J_CopyORDERS.dtl".
			String jobFile = "J_Copy" + tableMetadata.getTableName() + ".dtl";
			jobFullPath = workingDirectory + jobFile;			
			
			List<String> taskPathList = new ArrayList<String>();
			// generateInitialLoadDMXTask stored this entry under the table name, so the lookup
			// gives the file name, e.g. "T_ORDERS.dtl", not the full path.
			taskPathList.add(dmxJobInfo.tableToTaskMap.get(tableMetadata.getTableName()).taskFileName);
			
			// The job's own status is not checked; once both tasks succeeded, the path is
			// returned.
			generateJob(jobFullPath, null, taskPathList, messages);
		}			
		else
		{
			logger.error("Error creating job and task for table " + tableMetadata.getTableName());
		}
		
		return jobFullPath;
	}
	
	/**
	 * Records the path as the job file, builds the content, and writes it only when building
	 * succeeded; any failure is logged.
	 */
	public int generateJob(String dmxJobFilePath, String spliTaskPath, List<String> taskPathList, List<ConnectorMessage> messages)
	{
		logger.debug("Generating DTL job" + dmxJobFilePath);
		
		dmxJobInfo.jobFileName = dmxJobFilePath;
		
		StringBuilder jobDtlContent = new StringBuilder();			
		
		int status = generateJobcontent(jobDtlContent, spliTaskPath, taskPathList, messages);
		
		if(status == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode())
		{
			status = writeDataToFile(dmxJobFilePath, jobDtlContent.toString(), messages);
		}
		
		if(status != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode())
		{
			logger.error("Error generating job file " + dmxJobFilePath);
		}

		return status;
	}
	
	
	/**
	 * With split path /w/S.dtl and tasks a and b, this emits /DTL, "/TASK FILE /w/S.dtl ALIAS S1",
	 * "/TASK FILE a Alias T0", "/FLOW S1 T0 DIRECT", "/TASK FILE b Alias T1", "/FLOW S1 T1
	 * DIRECT", then /END. Without a split path, no FLOW lines are written. The returned status is
	 * success in every case.
	 */
	public int generateJobcontent(StringBuilder jobDtlContent, String spliTaskPath, List<String> taskPathList, List<ConnectorMessage> messages)
	{
		int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		
		logger.info("Generating job content");				
		
		String splitTaskAlias = "S1";
		
		jobDtlContent.append("/DTL \n");
		
		// A null or an empty split path both mean a job with no split task and no flows.
		boolean generateSpliTask = (spliTaskPath != null) && (spliTaskPath.isEmpty() == false);
		
		if(generateSpliTask)
		{
			jobDtlContent.append(String.format("/TASK FILE %s ALIAS %s \n", spliTaskPath, splitTaskAlias));
		}
			
		for(int taskIndex = 0; taskIndex < taskPathList.size(); ++taskIndex)
		{
			String taskPath = taskPathList.get(taskIndex);
			
			// Aliases come from list position, T0, T1 and so on, so each FLOW line refers to the
			// task declared just before it.
			String taskAlias = "T" + taskIndex;
			jobDtlContent.append(String.format("/TASK FILE %s Alias %s\n", taskPath, taskAlias));
			
			if(generateSpliTask)
			{
				jobDtlContent.append(String.format("/FLOW %s %s DIRECT \n", splitTaskAlias, taskAlias));
			}
		}		
		
		jobDtlContent.append("/END \n");
				
		return status;
	}
		
	/**
	 * Starts from failure, so nothing is written and failure is returned when content generation
	 * reports false.
	 */
	int generateConnectionsMetadataTask(String metadataConnectionTaskFullPath, List<ConnectorMessage> messages)
	{
		int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		
		StringBuilder taskDtlContent = new StringBuilder();			
		boolean istaskGenerated = generateConnectionsMetadataTaskContent(taskDtlContent);
		
		if(istaskGenerated)
		{
			status = writeDataToFile(metadataConnectionTaskFullPath, taskDtlContent.toString(), messages);
		}
		
		return status;
	}
	
	/**
	 * Writes the connections task only while the name field is null; after
	 * generateReplicationRequestJobAndTasks or an earlier call has set it, success is returned
	 * with no file written.
	 */
	public int generateConnectionsMetadataTask(List<ConnectorMessage> messages)
	{
		int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		// Generate the connections metadata task file
		
		if(connectionMetadatTaskName == null)
		{
			connectionMetadatTaskName = getConnectionMetadatTaskName();
			
			String connectionMetadatTaskFileName = connectionMetadatTaskName + ".dtl";
			String workingDirectory = m_cloudReplicationProperties.getWorkingDirectory();
			String metadataConnectionTaskFullPath = workingDirectory + connectionMetadatTaskFileName;
			
			status = generateConnectionsMetadataTask(metadataConnectionTaskFullPath, messages);
		}
		
		// NOTE: Returning status as success if we do not need to generate connections metadata task as connection metadata task is already generated
		
		return status;
	}

	
	/**
	 * The password never goes into the file: the DBCONNECTION line carries the JDBC URL, the
	 * connection alias, the user name and a repository alias, and the password is handed to the
	 * properties under that alias.
	 */
	boolean generateConnectionsMetadataTaskContent(StringBuilder taskContent)
	{
		boolean isSuccessfull = true;
		
		String jdbcConnectionName = getRequestJdbcConnectionName();
		String connectionUser = m_cloudReplicationProperties.getTargetConnectionUserName();
		String connectionPassword = m_cloudReplicationProperties.getTargetConnectionPassword();
		String jdbcURL = m_cloudReplicationProperties.getTargetConnectionJdbcURL();
	
		taskContent.append("/DTL\n");
		taskContent.append("/TASKTYPE COPY\n");
		
		String repoAlias =  getRepositoryAlias(connectionUser);
		// The connection alias written here is the same name each DBOUTPUT line uses, which ties
		// every task to this connection through the data dictionary.
		taskContent.append(String.format("/DBCONNECTION JDBC \"%s\" AUTHENTICATION AUTODETECT ALIAS %s REPOSITORY \"%s\" \"%s\" \n", jdbcURL, jdbcConnectionName, connectionUser, repoAlias));		
		taskContent.append("/END \n");
		
		// cleanup removes the same alias by recomputing it from the current user name, so that
		// name must not change in between.
		m_cloudReplicationProperties.addRepositoryAlias(repoAlias, connectionPassword);
				
		return isSuccessfull;
	}
	
	String getRequestJdbcConnectionName()
	{
		// For request R1 this gives "R1_Connection".
		return m_cloudReplicationProperties.getFullyQualifiedRequestName() + "_Connection";
	}
	
	String getRepositoryAlias(String usernameContext)
	{
		// For request R1 and user user1 this gives "CONNECT_CDC_ALIAS_R1_user1".
		return "CONNECT_CDC_ALIAS_" + m_cloudReplicationProperties.getFullyQualifiedRequestName()  + "_" + usernameContext;
	}
	
	/**
	 * Builds the split content and writes it to the given path only when building succeeded.
	 */
	protected int generatSplitDMXTask(String splitTaskFullPath, List<String> tableNames, List<ConnectorMessage> messages)
	{
		StringBuilder taskContent = new StringBuilder();		
		int status = generatSplitDMXTaskContent(taskContent, tableNames, messages);
		
		if(status == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode())
		{
			status = writeDataToFile(splitTaskFullPath, taskContent.toString(), messages);
		}
		
		return status;
	}
	
	
	/**
	 * Builds the /INFILE line from the ETL properties, using the literal arguments as defaults
	 * when a property is not set.
	 */
	String getDTLInfile(String source, String layoutName)
	{	
		String fieldDelimiter = m_cloudReplicationProperties.getEtlFieldDelimiter("X\"7c\"");
		String fieldEnclosedBy = m_cloudReplicationProperties.getEtlFieldEnclosedBy("X\"22\"");
		// Upper-casing lets the switch below match the record type regardless of its case.
		String recordType = m_cloudReplicationProperties.getEtlRecordType("STLF").toUpperCase();
		
		// Trimmed and upper-cased, so " utf-8" becomes "UTF-8".
		String characterEncoding = m_cloudReplicationProperties.getEtlCharacterEncoding("UTF-8").trim().toUpperCase();
		String recordLength = m_cloudReplicationProperties.getEtlRecordLength("32763");
		
		String infile = null;
		switch(recordType)
		{
			// Delimited record types give the field separator, then the enclosing value twice,
			// once for each side.
			case "STLF":
			case "CRLF":
			case "STCR":
				infile = String.format("/INFILE %s %s FIELDSEPARATOR %s ENCLOSEDBY %s, %s ENCODING \"%s\" layout %s \n", 
						source, recordType, fieldDelimiter, fieldEnclosedBy, fieldEnclosedBy, characterEncoding, layoutName);
				
				break;
			// Variable-length types use the configured record length and no field separator.
			case "VARIABLE":
			case "VARIABLE DISTRIBUTABLE":
			case "MAINFRAMEUNBLOCKEDVARIABLE":
			case "MAINFRAMEVARIABLE":
				 
				infile = String.format("/INFILE %s %s  %s FIELDSEPARATOR NONE ENCODING \"%s\" layout %s \n",
						source, recordType, recordLength, characterEncoding, layoutName);
				
				break;
			// Fixed types give the same fields as the variable branch: the record length and no
			// separator.
			case "FIXED":
			case "MAINFRAMEFIXED":
				
				infile = String.format("/INFILE %s %s %s FIELDSEPARATOR NONE ENCODING \"%s\" layout %s \n", source,  
						recordType, recordLength, characterEncoding, layoutName);
				break;
			// Unrecognized record types are passed through as written and get the same delimited
			// form as STLF.
			default:
				infile = String.format("/INFILE %s %s FIELDSEPARATOR %s ENCLOSEDBY %s, %s ENCODING \"%s\" layout %s \n", 
						source, recordType, fieldDelimiter, fieldEnclosedBy, fieldEnclosedBy, characterEncoding, layoutName);
				
				break;
		}
		
		return infile;
	}
	
	/**
	 * Reads "-" with a layout whose second field holds the target table name; for each table,
	 * writes an overwritten staging file that keeps only rows naming that table.
	 */
	protected int generatSplitDMXTaskContent(StringBuilder taskContent, List<String> tableNames, List<ConnectorMessage> messages)
	{
		if(m_cloudReplicationProperties.isDebugMode())
		{
			logger.info("Generating Split Task for tables: " + tableNames);
		}
		
		String fieldDelimiter = m_cloudReplicationProperties.getEtlFieldDelimiter("X\"7c\"");
		
		int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		
		taskContent.append("/DTL\n");
		taskContent.append("/TASKTYPE COPY\n");		
		taskContent.append(getDTLInfile("-", "sourceDataLayout"));			
		// Only the record length and table name fields are named; FILLER takes the rest of each
		// record.
		taskContent.append("/DELIMITEDRECORDLAYOUT sourceDataLayout {sv_cw_record_length EN, sv_cw_target_table_name NULLIFEMPTY, FILLER} \n");
		
		// Condition names come from the index: for tables [A, B], isT0Record matches "A" and
		// isT1Record matches "B".
		for(int tblIndex = 0; tblIndex < tableNames.size(); ++tblIndex)
		{			
			String tableName = tableNames.get(tblIndex);
			// output file
			taskContent.append( "/OUTFILE " + m_cloudReplicationProperties.getReplicationStagingFileLocation(tableName)  
							+ " STLF OVERWRITE FIELDSEPARATOR " + fieldDelimiter +  " \n");
			
			taskContent.append( "/FILTER RETAINIF isT" + tblIndex + "Record \n");
			taskContent.append( "/CONDITION isT" + tblIndex + "Record  sourceDataLayout.sv_cw_target_table_name = \"" + tableName + "\" \n");
			
		}
		
		taskContent.append("/END \n");
		return status;
	}
	
	/**
	 * Loops over tableNames.size() entries but reads the metadata list by the same index, so both
	 * lists must line up; the loop stops once a step returns the failure code.
	 */
	public int generateCDCApplyDMXTasks(String connectionMetadatTaskFile, List<String> tableNames, List<ConnectorMessage> messages)
	{
		int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		
		for(int tblIndex = 0; tblIndex < tableNames.size() && (status != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode()); ++tblIndex)
		{
			InternalTableMetadata tableMetadata = m_targetMetadataTableList.get(tblIndex);
			String tableName = tableMetadata.getTableName();
			
			StringBuilder taskContent = new StringBuilder();
			status = generateCDCApplyDMXTaskContent(tableMetadata, taskContent, connectionMetadatTaskFile, messages);
			
			// A content failure stops the loop before that table's file is written or recorded.
			if(status != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode())
			{
				logger.error("Error generating apply cdc task for table " + tableName);
				break;
			}
			
			String taskName = TaskInfo.getTaskFileNameFromTableName(tableName);
			String taskPathFileName = m_cloudReplicationProperties.getWorkingDirectory() + taskName;
			
			// The write status replaces the content status and is checked by the loop condition
			// before the next table.
			status = writeDataToFile(taskPathFileName, taskContent.toString(), messages);			
			
			// The table is recorded even if the write failed, so cleanup still tries to delete the
			// file.
			dmxJobInfo.tableToTaskMap.put(tableName, new TaskInfo(tableName, taskName, taskPathFileName));
		}
		
		return status;
	}
	
	/**
	 * Builds an apply task that reads the table's staging file, pulls in the connections through
	 * the data dictionary, declares the layout, and appends rows to the table. Journaled tables
	 * get a plain INSERT; other tables use CDC mode, matching on keys and reading the operation
	 * and sequence fields from the layout.
	 */
	public int generateCDCApplyDMXTaskContent(InternalTableMetadata targetTableMetadata, StringBuilder taskContent, String connectionMetadatTaskFile, List<ConnectorMessage> messages)
	{
		String tableName = targetTableMetadata.getTableName();
		List<InternalColumnMetadata> targetColumnsList = targetTableMetadata.getColumnMetadataList();
		
		String stagingFileLocation = m_cloudReplicationProperties.getReplicationStagingFileLocation(tableName);
		String recordLayoutName = "cdcSourceLayout"; 
		
		
		taskContent.append("/DTL\n");
		taskContent.append("/TASKTYPE COPY \n");		
		taskContent.append(getDTLInfile("\"" + stagingFileLocation + "\"", recordLayoutName));
		
		taskContent.append("/NULLIF NUMBER EMPTY, DATETIME EMPTY \n");			
		taskContent.append("/LOGOPTIONS STATISTICS ON SOURCEANDTARGET \n");
		taskContent.append("/LOGOPTIONS WARNINGS 100 DISPLAYRECORD OFF \n");
		taskContent.append("/LOGOPTIONS TIMEMASK (MM0/DD0/YEAR HH0:MI0:SE0)\n");			
		taskContent.append("/DATADICTIONARY " + connectionMetadatTaskFile + " DMEXPRESS INCLUDE DATABASECONNECTIONS ALL \n");			
		taskContent.append("/COLLATINGSEQUENCE DEFAULT ASCII \n");
		
		StringBuilder recordLayoutStr = new StringBuilder(); 
		// The layout's status becomes the method's result, but the rest of the task is still
		// appended when it fails.
		int status = generateRecordLayout(recordLayoutName, recordLayoutStr, targetColumnsList, messages);
		taskContent.append(recordLayoutStr);		
		
		
		String jdbcConnectionName = getRequestJdbcConnectionName();
		if(targetTableMetadata.isJournaled())
		{
			taskContent.append(String.format("/DBOUTPUT %s TABLE \"%s\" INSERT %s ", jdbcConnectionName, tableName, getColumnMapping(recordLayoutName, targetColumnsList )));
		}
		else
		{
			
			// The operation and sequence field names default to sv_cw_manip_type and
			// sv_cw_trans_row_seq when no column is flagged for them.
			taskContent.append(String.format("/DBOUTPUT %s TABLE \"%s\" CDC MATCH %s CDCOPERATIONFIELD %s.%s "
					+ " CDCSEQUENCEFIELD %s.%s %s ", jdbcConnectionName, tableName, 
					generateMatchType(recordLayoutName, targetColumnsList),
					recordLayoutName, getrowManupulationTypeName(targetColumnsList), recordLayoutName,getrowSeqName(targetColumnsList),getColumnMapping(recordLayoutName, targetColumnsList)));
		}
		
		// Parameters are appended with no newline, so they stay on the DBOUTPUT line; "\n/END"
		// then closes the task.
		taskContent.append(" PARAMETERS MAXPARALLELSTREAMS \"1\"");
		taskContent.append(", _DMX_INTERNAL_CDC_BINARY_COLUMN_FORMAT \"BASE64\"");
		taskContent.append(String.format(", WORKTABLEDIRECTORY \"%s\"", stagingFileLocation));
		
		CDCReplicationUnprotectedCollision resolutionType = m_cloudReplicationProperties.getReplicationUnprotectedResolutionType();
		String resolutionParam = getDTLParamForUnprotectedResolution(resolutionType);
		// A null resolution type maps to an empty string, so the collision parameter is left out.
		if(resolutionParam != null && !resolutionParam.isEmpty())
		{
			taskContent.append(String.format(", _DMX_INTERNAL_CDC_COLLISION_RESOLUTION_MODE \"%s\"", resolutionParam));
		}		
		
		taskContent.append("\n/END \n");		

		return status;
	}
	
	/**
	 * Maps each of the three collision values to its DTL text; null and any other value give the
	 * empty string, which the caller skips.
	 */
	String getDTLParamForUnprotectedResolution(CDCReplicationUnprotectedCollision resolutionType)
	{
		String resolutionParameter = "";
		if(resolutionType != null)
		{
			 switch (resolutionType)
			 {
			 	case CDC_REPLICATION_UNPROTECTED_COLLISION_RESOLUTION_SOURCE_CORRECT:
			 		resolutionParameter =  "SOURCE_CORRECT";
			 		break;
			 	case CDC_REPLICATION_UNPROTECTED_COLLISION_RESOLUTION_TARGET_CORRECT:
			 		resolutionParameter = "TARGET_CORRECT";
			 		break;
			 	case CDC_REPLICATION_UNPROTECTED_COLLISION_RESOLUTION_NONE:
			 		resolutionParameter = "NONE";
			 		break;
			 }			
		}
		
		return resolutionParameter;
		
	}
	
	/**
	 * Wraps a name as a DTL identifier: ORDER_ID becomes I"ORDER_ID".
	 */
	String getDMXIdentifierName(String name)
	{
		return String.format("I\"%s\"", name);
	}
	
	/**
	 * Adds a field for each column that is mapped or a system variable. Its type comes from the
	 * SQL type, and NULLIFEMPTY is added for nullable columns. For ID (int, not null) and NAME
	 * (text, nullable) the result is roughly { I"ID" EN , I"NAME"  NULLIFEMPTY  }.
	 */
	private int generateRecordLayout(String recordLayoutName, StringBuilder recordLayoutStr, List<InternalColumnMetadata> targetColumnsList, List<ConnectorMessage> messages) {
		int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		
		DataType columnType;
		 
		recordLayoutStr.append("/DELIMITEDRECORDLAYOUT "+ recordLayoutName + " { ");
		for (int i = 0; i < targetColumnsList.size(); i++) {
		    	
			InternalColumnMetadata columnMetadata = targetColumnsList.get(i);
			// System-variable columns enter the layout but not the target column mapping, which
			// lists only mapped columns.
			if(columnMetadata.isColumnMapped() || columnMetadata.isSytemVariable())
			{
				columnType = DbmsUtility.getDatatypeforSQLType(columnMetadata.getSqlDatatype());
				switch (columnType)
				{
				    case DATA_TYPE_TEXT:
				    case DATA_TYPE_BINARY:
				    	recordLayoutStr.append(getDMXIdentifierName(columnMetadata.getColumnName()) + " ");
						break;
				    case DATA_TYPE_INT:
				    case DATA_TYPE_UINT:							
				    case DATA_TYPE_DECIMAL:
				    case DATA_TYPE_PACKED:		
				    case DATA_TYPE_INT64:
				    case DATA_TYPE_UINT64:
				    	recordLayoutStr.append(getDMXIdentifierName(columnMetadata.getColumnName()) + " EN ");
						break;
				    case DATA_TYPE_FLOAT:
				    case DATA_TYPE_DOUBLE:
				    	recordLayoutStr.append(getDMXIdentifierName(columnMetadata.getColumnName()) + " SN ");
						break;
				    case DATA_TYPE_DATETIME:
					
				    	// The DATETIME mask depends on the exact SQL type: TIME gets a time mask,
				    	// TIMESTAMP gets a date-time mask with nine fraction digits, and DATE and
				    	// all other types get a date mask.
				    	switch(columnMetadata.getSqlDatatype())
				    	{
				    		case java.sql.Types.TIME:
				    			recordLayoutStr.append(getDMXIdentifierName(columnMetadata.getColumnName()) + " DATETIME (HH0:MI0:SE0) ");
				    			break;
				    		case java.sql.Types.DATE:
				    			recordLayoutStr.append(getDMXIdentifierName(columnMetadata.getColumnName()) + " DATETIME (YEAR-MM0-DD0) ");
				    			break;				    			
				    		case java.sql.Types.TIMESTAMP:
				    			recordLayoutStr.append(getDMXIdentifierName(columnMetadata.getColumnName()) + " DATETIME (YEAR-MM0-DD0 HH0:MI0:SF0[9]) ");
				    			break;						    			
								    			
				    		default:
				    			recordLayoutStr.append(getDMXIdentifierName(columnMetadata.getColumnName()) + " DATETIME (YEAR-MM0-DD0) ");				    			
				    	} 						
				    	
						break;
					
				    case DATA_TYPE_BLOB:
				    	recordLayoutStr.append(getDMXIdentifierName(columnMetadata.getColumnName()) + " ");
						break;
						
				    // An unsupported type sets failure and adds a message, but the loop goes on
				    // with the remaining columns.
				    default:
						status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
						messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.ERROR, "Invalid DMX Data type"));
				}
				
				if(columnMetadata.isNullable()) {
					recordLayoutStr.append(" NULLIFEMPTY, ");
				}
				else
				{
					recordLayoutStr.append(", ");
				}
			}
		}
		
		//remove extra ,
		int rlIndex = recordLayoutStr.lastIndexOf(",");
		// With no qualifying column there is no comma, lastIndexOf gives -1 and deleteCharAt
		// throws StringIndexOutOfBoundsException, so at least one column must qualify.
		recordLayoutStr.deleteCharAt(rlIndex);
		
		recordLayoutStr.append( " } \n");
		return status;
	}
	
	/**
	 * Maps each mapped column to its layout field, e.g. Columns I"ID" = I"L".I"ID", with the final
	 * comma removed. As in generateRecordLayout, an empty result has no comma and deleteCharAt(-1)
	 * throws.
	 */
	private String getColumnMapping(String recordLayoutName, List<InternalColumnMetadata> targetColumnsList)
	{
		StringBuffer ColumnMappingStrBuf = new StringBuffer();
		
		ColumnMappingStrBuf.append("Columns ");
		for (int i = 0; i < targetColumnsList.size(); i++) {
		    	
			InternalColumnMetadata column = targetColumnsList.get(i);
			if(column.isColumnMapped())
			{
				ColumnMappingStrBuf.append(getDMXIdentifierName(column.getColumnName()) + " = " + getDMXIdentifierName(recordLayoutName) + "." + getDMXIdentifierName(column.getColumnName()) + ", ");
			}
		}	
		
		//remove extra ,
		int index = ColumnMappingStrBuf.lastIndexOf(",");
		ColumnMappingStrBuf.deleteCharAt(index);
		
		return ColumnMappingStrBuf.toString();
	}
	
	/**
	 * Joins the names of mapped columns with ", " and, when includePrimaryKeys is false, leaves
	 * key columns out: mapped ID (key), NAME and AGE give I"NAME", I"AGE". No qualifying column
	 * gives an empty string.
	 */
	private String getListOfMappedColumnNames(List<InternalColumnMetadata> targetColumnsList, boolean includePrimaryKeys)
	{
		StringBuffer ColumnMappingStrBuf = new StringBuffer();
		String listDelimiter = ""; 	
		
		for (int i = 0; i < targetColumnsList.size(); i++) {
		    	
			InternalColumnMetadata column = targetColumnsList.get(i);
			if(column.isColumnMapped())
			{
				if(includePrimaryKeys)
				{
					ColumnMappingStrBuf.append(listDelimiter + (getDMXIdentifierName(column.getColumnName())));
					listDelimiter = ", ";
				}
				else if(!column.isPrimaryKeyColumn())
				{
					ColumnMappingStrBuf.append(listDelimiter + (getDMXIdentifierName(column.getColumnName())));
					listDelimiter = ", ";
				}		   			
			}
		}		
		
		return ColumnMappingStrBuf.toString();
	}
	/**
	 * Returns the name of the first column flagged as the row sequence, or the default name when
	 * the list is null or has no such column.
	 */
	private String getrowSeqName(List<InternalColumnMetadata> targetColumnsList)
	{
		String rowSeqName = "sv_cw_trans_row_seq";
		if (null != targetColumnsList) 
		{
			for (InternalColumnMetadata col : targetColumnsList) 
			{
				if (col.isRowSequenceColumn()) 
				{
					rowSeqName = col.getColumnName();
					break;
				}
			}
		}

		return rowSeqName;
	}

	/**
	 * Same search as getrowSeqName, for the record manipulation column.
	 */
	private String getrowManupulationTypeName(List<InternalColumnMetadata> targetColumnsList)
	{
		String rowManipulationTypeName =  "sv_cw_manip_type";
		if (null != targetColumnsList) 
		{
			for (InternalColumnMetadata col : targetColumnsList) 
			{
				if (col.isRecordManipulationColumn()) 
				{
					rowManipulationTypeName = col.getColumnName();
					break;
				}
			}
		}

		return rowManipulationTypeName;
	}
	
	/**
	 * Returns PRIMARYKEY when no column is a key; otherwise it builds a CONDITION over every key
	 * column, mapped or not. Keys ID and REGION in layout L give CONDITION I"ID"=I"L.ID" AND
	 * I"REGION"=I"L.REGION".
	 */
	private String generateMatchType(String recordLayoutName, List<InternalColumnMetadata> targetColumnsList) {
		StringBuilder matchType = new StringBuilder();

		List<String> primaryKeyColumnNames = new ArrayList<String>();

		for (InternalColumnMetadata column : targetColumnsList) {
			if (column.isPrimaryKeyColumn()) {
				primaryKeyColumnNames.add(column.getColumnName());
			}
		}

		if (primaryKeyColumnNames.isEmpty()) {
			matchType.append("PRIMARYKEY");
		} else {
			matchType.append("CONDITION");
			String opertor = "";
			for (String keyField : primaryKeyColumnNames) {
				matchType.append(String.format(" %sI\"%s\"=I\"%s.%s\"", opertor, keyField, recordLayoutName, keyField));				
				opertor = "AND ";
			}
		}
		return matchType.toString();
	}
	
	/**
	 * Starts from failure, so a null table gives failure with nothing written; the file is written
	 * only when content generation succeeds.
	 */
	int generateInitialLoadDMXTask(InternalTableMetadata targetTableMetadata, String connectionMetadatTaskFile, List<ConnectorMessage> messages)
	{
		int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		
		logger.debug("Generate Initial load task for table: " + targetTableMetadata.getTableName());
		if(targetTableMetadata != null)
		{
			StringBuilder taskContent = new StringBuilder();			
			
			status = generateInitialLoadDMXTaskContent(targetTableMetadata, connectionMetadatTaskFile, taskContent, messages);
						
			if(status == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode())
			{
				String taskName = TaskInfo.getTaskFileNameFromTableName(targetTableMetadata.getTableName());
				String taskFileFullPath = m_cloudReplicationProperties.getWorkingDirectory() +  taskName;
				
				status = writeDataToFile(taskFileFullPath, taskContent.toString(), messages);
				
				// Unlike apply tasks, taskName is set to the file name; the entry is recorded even
				// if the write failed.
				dmxJobInfo.tableToTaskMap.put(targetTableMetadata.getTableName(), new TaskInfo(taskName,taskName, taskFileFullPath));
			}
		}
		
		return status;
	}
	
	/**
	 * Builds a copy task that reads "-", pulls in the connections through the data dictionary, and
	 * loads the table in the configured apply mode.
	 */
	int generateInitialLoadDMXTaskContent(InternalTableMetadata tableMetadata, String connectionMetadatTaskFile, StringBuilder taskContent, List<ConnectorMessage> messages)
	{
		int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();	
		
		String layoutName = "copyLayout";
		
		taskContent.append("/DTL\n");
		taskContent.append("/TASKTYPE COPY \n");		
		taskContent.append(getDTLInfile("-", layoutName));
		
		taskContent.append("/NULLIF NUMBER EMPTY, DATETIME EMPTY \n");			
		taskContent.append("/LOGOPTIONS STATISTICS ON SOURCEANDTARGET \n");
		taskContent.append("/LOGOPTIONS WARNINGS 100 DISPLAYRECORD OFF \n");
		taskContent.append("/LOGOPTIONS TIMEMASK (MM0/DD0/YEAR HH0:MI0:SE0)\n");			
		taskContent.append("/DATADICTIONARY " + connectionMetadatTaskFile + " DMEXPRESS INCLUDE DATABASECONNECTIONS ALL \n");			
		taskContent.append("/COLLATINGSEQUENCE DEFAULT ASCII \n");
		
		List<InternalColumnMetadata> columnMetadataList = tableMetadata.getColumnMetadataList();
		
		StringBuilder recordLayoutStr = new StringBuilder();
		// The layout's status replaces the initial success and becomes the result.
		status = generateRecordLayout(layoutName, recordLayoutStr, columnMetadataList, messages);
		taskContent.append(recordLayoutStr);
		
		String jdbcConnectionName = getRequestJdbcConnectionName();
		
		String stagingFileLocation = m_cloudReplicationProperties.getReplicationStagingFileLocation(tableMetadata.getTableName());
		CDCCopyRequestApplyMode applyMode = m_cloudReplicationProperties.getCopyRequestApplyMode();	
		
		if(applyMode != null)
		{
			switch(applyMode)
			{
				// Append-only mode matches on keys and inserts only rows that find no match.
				case CDC_COPY_REQUEST_APPLY_MODE_APPEND_ONLY:
					taskContent.append(String.format("/DBOUTPUT %s TABLE \"%s\" MATCH %s WHENNOTMATCHED INSERT ALL %s", jdbcConnectionName, tableMetadata.getTableName(),
							generateMatchType(layoutName, columnMetadataList),
							getColumnMapping(layoutName, columnMetadataList)));
					
					taskContent.append(String.format(" PARAMETERS WORKTABLEDIRECTORY \"%s\"", stagingFileLocation));
					
					taskContent.append(", _DMX_INTERNAL_CDC_BINARY_COLUMN_FORMAT \"BASE64\" \n");
					break;
					
				// The two correct modes update the non-key mapped columns of matched rows and
				// insert the rest; they differ only in the collision mode parameter.
				case CDC_COPY_REQUEST_APPLY_MODE_TARGET_CORRECT:
					taskContent.append(String.format("/DBOUTPUT %s TABLE \"%s\" MATCH %s WHENMATCHED UPDATE %s WHENNOTMATCHED INSERT ALL %s"
																	, jdbcConnectionName, tableMetadata.getTableName(),
							generateMatchType(layoutName, columnMetadataList),
							getListOfMappedColumnNames(columnMetadataList, false), 
							getColumnMapping(layoutName, columnMetadataList)));
					
					taskContent.append(String.format(" PARAMETERS WORKTABLEDIRECTORY \"%s\"", stagingFileLocation));
					
					taskContent.append(", _DMX_INTERNAL_CDC_COLLISION_RESOLUTION_MODE \"TARGET_CORRECT\"");
					taskContent.append(", _DMX_INTERNAL_CDC_BINARY_COLUMN_FORMAT \"BASE64\" \n");
					break;
				case CDC_COPY_REQUEST_APPLY_MODE_SOURCE_CORRECT:
					taskContent.append(String.format("/DBOUTPUT %s TABLE \"%s\" MATCH %s WHENMATCHED UPDATE %s WHENNOTMATCHED INSERT ALL %s", jdbcConnectionName, tableMetadata.getTableName(),
							generateMatchType(layoutName, columnMetadataList),
							getListOfMappedColumnNames(columnMetadataList, false),
							getColumnMapping(layoutName, columnMetadataList)));
					
					taskContent.append(String.format(" PARAMETERS WORKTABLEDIRECTORY \"%s\"", stagingFileLocation));
					
					taskContent.append(", _DMX_INTERNAL_CDC_COLLISION_RESOLUTION_MODE \"SOURCE_CORRECT\"");
					taskContent.append(", _DMX_INTERNAL_CDC_BINARY_COLUMN_FORMAT \"BASE64\" \n");					
					break;
				// Any other mode replaces the table's contents through TRUNCATEANDINSERT.
				default:
					taskContent.append(String.format("/DBOUTPUT %s TABLE \"%s\" TRUNCATEANDINSERT %s", jdbcConnectionName, tableMetadata.getTableName(), getColumnMapping(layoutName, columnMetadataList )));
					
					taskContent.append(String.format(" PARAMETERS WORKTABLEDIRECTORY \"%s\"", stagingFileLocation));
					
					taskContent.append(", _DMX_INTERNAL_CDC_BINARY_COLUMN_FORMAT \"BASE64\" \n");					
					break;
			}
		}
		else
		{
			// With no apply mode configured, the same TRUNCATEANDINSERT output as the default case
			// is written.
			logger.warn("No copy apply mode is provided. using apply mode append only");
			taskContent.append(String.format("/DBOUTPUT %s TABLE \"%s\" TRUNCATEANDINSERT %s", jdbcConnectionName, tableMetadata.getTableName(), getColumnMapping(layoutName, columnMetadataList )));			
			
			taskContent.append(String.format(" PARAMETERS WORKTABLEDIRECTORY \"%s\"", stagingFileLocation));
			
			taskContent.append(", _DMX_INTERNAL_CDC_BINARY_COLUMN_FORMAT \"BASE64\" \n");					
		}
		taskContent.append("/END \n");
		
		return status;
	}
	
	/**
	 * Overwrites the file, or creates it, with the UTF-8 bytes of the content. Any IOException
	 * from opening, writing or closing adds an error message and returns failure.
	 */
	private int writeDataToFile(String absolutePathFilename, String contentsToWrite, List<ConnectorMessage> messages) {
        int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
        FileOutputStream fileOutputStream =null;
		try {

			File file = new File(absolutePathFilename);
			fileOutputStream = new FileOutputStream(file,false);
			fileOutputStream.write(contentsToWrite.getBytes(StandardCharsets.UTF_8));			
			fileOutputStream.flush();
            
        } catch (IOException e) {
        	logger.info("Error creating file : " +  absolutePathFilename);
        	logger.info("Error: " +  e.getMessage());
			messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.ERROR, e.getLocalizedMessage()));
			status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
        }
        finally {
        	
            // Closing in finally releases the stream even after a write failure; a close failure
            // also sets failure, even when the write succeeded.
            try {
                if(fileOutputStream != null){
                	fileOutputStream.close();
                }
            } catch (IOException e) {
            	logger.info("Error closing fileOutputStream for file: " +  absolutePathFilename);
            	logger.info("Error: " +  e.getMessage());
    			messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.ERROR, e.getLocalizedMessage()));
    			status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
            }
        }
        return status;
    }

	/**
	 * Deletes every recorded task file, then clears the map even if some deletions failed. The
	 * returned status is that of the last deletion only, and the job path in jobFileName is not
	 * deleted here.
	 */
	int deleteExistingJobsAndTasksForTheDistribution(List<ConnectorMessage> messages)
	{
		int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		
		List<TaskInfo> taskInfoList = new ArrayList<TaskInfo>(dmxJobInfo.tableToTaskMap.values());
		for(TaskInfo task : taskInfoList)
		{			
			status = m_cloudReplicationProperties.deleteFile(task.taskFilePath, messages);							
		}	
		
		dmxJobInfo.tableToTaskMap.clear();
		
		return status;
	}
	
	/**
	 * Deletes the recorded task files, ignoring their status, then unregisters the repository
	 * alias that generateConnectionsMetadataTaskContent registered.
	 */
	public void cleanup(List<ConnectorMessage> messages)
	{
		deleteExistingJobsAndTasksForTheDistribution( messages);		
		
		// Remove the repository alias
		 
		String connectionUser = m_cloudReplicationProperties.getTargetConnectionUserName();
		
		String repoAlias =  getRepositoryAlias(connectionUser);
		m_cloudReplicationProperties.removeRepoAlias(repoAlias);	    	  
	}
	
	/**
	 * Name, file name and full path of one generated task file.
	 */
	static class TaskInfo 
	{
		String taskName;
		String taskFileName;
		String taskFilePath;
		
		public TaskInfo(String taskName, String taskFileName, String taskFilePath)
		{
			this.taskName = taskName;
			this.taskFileName = taskFileName;
			this.taskFilePath = taskFilePath;
		}
		
		/**
		 * ORDERS gives "T_ORDERS.dtl"; generation and lookup both use this, so the names agree.
		 */
		public static String getTaskFileNameFromTableName(String tableName)
		{
			return String.format("T_%s.dtl", tableName);
		}
	}

	class DMXJobInfo
	{
		String jobFileName;
		/**
		 * Apply and load tasks are keyed by table name, the connections and split tasks by task
		 * name.
		 */
		Map<String, TaskInfo> tableToTaskMap = new HashMap<String, TaskInfo>();		

		public DMXJobInfo()
		{
			
		}
		
		/**
		 * Keeps input order and skips tables with no recorded task.
		 */
		public List<String> getListOfTaskFilesFromListOfTableNames(List<String> tableNames)
		{
			List<String> listOfTaskFile = new ArrayList<String>();
			for(String table : tableNames)
			{
				if(tableToTaskMap.containsKey(table))
				{
					listOfTaskFile.add(tableToTaskMap.get(table).taskFileName);
				}
			}
			
			return listOfTaskFile;
		}
	}
	
}
