package com.melrotra.dmx.connector.example;

import com.melrotra.db2z.impl.DB2ZConnection;
import com.melrotra.db2z.impl.DB2ZConnector;
import com.melrotra.db2z.impl.DB2ZDataMessage;
import com.melrotra.db2z.impl.DB2ZInputChannel;
import com.melrotra.db2z.impl.DB2ZRecord;
import com.melrotra.dmexpress.generic.DMXHCatalogField;
import com.melrotra.dmexpress.generic.DMXRecordData;
import com.melrotra.dmexpress.generic.InputStreamRecordIterator;
import com.melrotra.dmexpress.generic.InternalRecordConstructor;
import com.melrotra.dmexpress.generic.InternalRecordDeconstructor;
import com.melrotra.dmexpress.generic.InternalRecordLayout;
import com.melrotra.dmexpress.generic.VariableLengthRecordFormat;
import com.melrotra.dmexpress.hcatalog.HCatIOUtil;
import com.melrotra.dmexpress.kudu.DMXKuduField;
import com.melrotra.dmexpress.kudu.KuduIOUtil;
import com.melrotra.dmexpress.spark.ConnectSparkField;
import com.melrotra.dmexpress.spark.SparkIOUtil;
import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.Connection.ObjectIdentifierType;
import com.melrotra.dmx.connector.Connector;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataMessage;
import com.melrotra.dmx.connector.DataType;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.InputChannel;
import com.melrotra.dmx.connector.MemorySegment;
import com.melrotra.dmx.connector.OutputChannel;
import com.melrotra.dmx.connector.ParameterMetadata;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.internal.ConnectorEventArgumentImpl;
import com.melrotra.dmx.connector.internal.ConnectorEventArgumentType;
import com.melrotra.dmx.connector.internal.InternalCDCCompletionInfo;
import com.melrotra.dmx.connector.internal.InternalColumnMetadata;
import com.melrotra.dmx.connector.internal.InternalConnection;
import com.melrotra.dmx.connector.internal.InternalOutputChannel;
import com.melrotra.dmx.connector.internal.InternalTableMetadata;
import com.melrotra.dmx.connector.internal.InternalInputChannel;
import com.melrotra.dmx.connector.util.ConnectorLoader;
import com.melrotra.dmx.connector.util.ConnectorType;
import com.melrotra.dmx.connector.util.SimpleFieldImpl;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.dmx.generic.impl.JdbcConnectionImpl;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStore;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStoreIOChannelHelper;
import com.melrotra.dmx.generic.impl.cloudDWReplication.CDCCopyRequestApplyMode;
import com.melrotra.dmx.generic.impl.cloudDWReplication.CDCReplicationUnprotectedCollision;
import com.melrotra.dmx.generic.impl.cloudDWReplication.CloudReplicationRequestType;
import com.melrotra.dmx.generic.impl.cloudDWReplication.CloudStorageStagingType;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ToIntFunction;

import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Schema;
import org.apache.kudu.client.AsyncKuduClient;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.Operation;
import org.apache.kudu.client.PartitionSchema;
import org.apache.kudu.client.SessionConfiguration;

/**
 * The example host: plays the engine's part for one call sequence and prints what the connector
 * hands back. Usage: ExampleHost OPERATION CONNECTOR_TYPE [KEY=VALUE ...]. Keys that start with
 * "_" are connection parameters, keys that start with "io." are channel properties given to
 * initializeIO (without the prefix), keys that start with "connect." or "dmx.connector." are
 * connection parameters of CDC replication (typed as it reads them), the others are options of the
 * host: table, query, alias, file, delimiter (replicate: tables, load, changes, batch, pause).
 */
public class ExampleHost {

	private final PrintStream out;
	private final Properties connectionParameters = new Properties();
	private final Properties ioProperties = new Properties();
	private final Map<String, String> options = new HashMap<String, String>();
	private final List<ConnectorMessage> messages = new ArrayList<ConnectorMessage>();
	private long sequence;

	public ExampleHost(PrintStream out, String[] arguments) {
		this.out = out;
		for (String argument : arguments) {
			int equals = argument.indexOf('=');
			String key = argument.substring(0, equals);
			String value = argument.substring(equals + 1);
			if (key.startsWith("_")) {
				connectionParameters.setProperty(key, value);
			} else if (key.startsWith("io.")) {
				ioProperties.setProperty(key.substring(3), value);
			} else if (key.startsWith("connect.") || key.startsWith("dmx.connector.")) {
				connectionParameters.put(key, setting(key, value));
			} else {
				options.put(key, value);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: ExampleHost params|info|list|read|write|replicate|discover|cdc|task CLOUDDW|DB2 [KEY=VALUE ...]");
			System.exit(2);
		}
		String[] arguments = new String[args.length - 2];
		System.arraycopy(args, 2, arguments, 0, arguments.length);
		// In cluster mode stdout carries the records a channel exchanges with the cluster task
		PrintStream out = System.getenv("DMX_HADOOP_INVOCATION") != null ? System.err : System.out;
		int status = new ExampleHost(out, arguments).run(args[0], ConnectorType.valueOf(args[1]));
		System.exit(status == 0 ? 0 : 1);
	}

	public int run(String operation, ConnectorType connectorType) throws Exception {
		Connector connector = ConnectorLoader.loadConnector(connectorType);
		if (connector instanceof DB2ZConnector) {
			out.println("version " + connector.getVersion() + ", API " + connector.getAPIVersion() + ", lowest API "
					+ connector.getLowestSupportedAPIVersion());
			((DB2ZConnector) connector).setProperties(connectionParameters);
			if ("discover".equals(operation)) {
				return discover((DB2ZConnector) connector);
			}
		}
		if ("params".equals(operation)) {
			List<ParameterMetadata> parameters = new ArrayList<ParameterMetadata>();
			int status = connector.getConnectorParameterMetadata(parameters, messages);
			for (ParameterMetadata parameter : parameters) {
				out.println(parameter);
			}
			return report("getConnectorParameterMetadata", status);
		}
		if ("task".equals(operation)) {
			return task();
		}
		Connection connection = connector.getConnection(connectionParameters, messages);
		report("getConnection", connection == null ? -1 : 0);
		if (connection == null) {
			return -1;
		}
		int status;
		switch (operation) {
		case "info":
			status = info(connection);
			break;
		case "list":
			status = list(connection);
			break;
		case "read":
			status = read(connection);
			break;
		case "write":
			status = write(connection);
			break;
		case "replicate":
			status = replicate(connector, connection);
			break;
		case "cdc":
			status = cdc((DB2ZConnection) connection);
			break;
		default:
			throw new IllegalArgumentException("unknown operation " + operation);
		}
		int closeStatus = report("closeConnection", connection.closeConnection(messages));
		return status != 0 ? status : closeStatus;
	}

	private int info(Connection connection) {
		StringBuilder connectionInfo = new StringBuilder();
		int status = report("getConnectionInfo", connection.getConnectionInfo(connectionInfo, messages));
		out.println("connection info: " + connectionInfo);
		int[] capabilities = new int[3];
		status |= report("getSourceCapabilities", connection.getSourceCapabilities(capabilities, messages));
		out.println("source capabilities: " + java.util.Arrays.toString(capabilities));
		capabilities = new int[3];
		status |= report("getTargetCapabilities", connection.getTargetCapabilities(capabilities, messages));
		out.println("target capabilities: " + java.util.Arrays.toString(capabilities));
		return status;
	}

	private int list(Connection connection) {
		Map<String, String> objects = new TreeMap<String, String>();
		int status = connection instanceof InternalConnection
				? ((InternalConnection) connection).listObjects(objects, options.getOrDefault("schema", ""), messages)
				: connection.listObjects(objects, messages);
		for (Map.Entry<String, String> object : objects.entrySet()) {
			out.println(object.getKey() + " -> " + object.getValue());
		}
		status = report("listObjects", status);
		if (connection instanceof DB2ZConnection) {
			out.println("metadata: " + ((DB2ZConnection) connection).getMetadataAsJson(messages));
			report("getMetadataAsJson", 0);
		}
		return status;
	}

	private ObjectIdentifierType identifierType() {
		return options.containsKey("query") ? ObjectIdentifierType.OBJECT_IDENTIFIER_TYPE_CUSTOM_QUERY
				: ObjectIdentifierType.OBJECT_IDENTIFIER_TYPE_DEFAULT;
	}

	private String identifier() {
		return options.containsKey("query") ? options.get("query") : options.get("table");
	}

	private String alias() {
		return options.getOrDefault("alias", "host." + (options.containsKey("table") ? options.get("table") : "query"));
	}

	private int read(Connection connection) {
		InputChannel channel = connection instanceof InternalConnection
				? ((InternalConnection) connection).createInputChannel(identifierType(), identifier(), alias(), messages)
				: connection.createInputChannel(identifierType(), identifier(), messages);
		report("createInputChannel", channel == null ? -1 : 0);
		if (channel == null) {
			return -1;
		}
		if (identifier().toUpperCase().startsWith("_DMX_CUSTOM_SQL_SOURCE_")) {
			// source SQL text, which ran when the channel was created: no fields, no records
			return close(channel);
		}
		List<FieldProperties> fields = fields(channel);
		int status = report("initializeIO", channel.initializeIO(names(fields), ioProperties, messages));
		if (status != 0) {
			return status;
		}
		int count = 0;
		Iterator<Record> records = channel.readRecords();
		while (records.hasNext()) {
			Record record = records.next();
			out.println(format(record, fields));
			if (channel instanceof InternalInputChannel) {
				// done with it: the channel may reuse its item for a later record
				((InternalInputChannel) channel).releaseRecord(record);
			}
			count++;
		}
		out.println(count + " records read");
		return close(channel);
	}

	private int close(InputChannel channel) {
		return report("close", channel instanceof InternalInputChannel
				? ((InternalInputChannel) channel).close(true, messages) : channel.close(messages));
	}

	private int write(Connection connection) throws Exception {
		OutputChannel channel = connection instanceof InternalConnection
				? ((InternalConnection) connection).createOutputChannel(identifierType(), identifier(), alias(), messages)
				: connection.createOutputChannel(identifierType(), identifier(), messages);
		report("createOutputChannel", channel == null ? -1 : 0);
		if (channel == null) {
			return -1;
		}
		List<FieldProperties> fields = fields(channel);
		if (channel instanceof InternalOutputChannel) {
			return load((InternalOutputChannel) channel, fields);
		}
		int status = report("initializeIO", channel.initializeIO(names(fields), ioProperties, messages));
		if (status != 0) {
			return status;
		}
		String delimiter = options.getOrDefault("delimiter", "|");
		int count = 0;
		for (String line : Files.readAllLines(Paths.get(options.get("file")), StandardCharsets.UTF_8)) {
			if (!line.isEmpty()) {
				status |= report("writeRecord", channel.writeRecord(toRecord(line, delimiter, fields), messages));
				count++;
			}
		}
		out.println(count + " records written");
		return status | report("close", channel.close(messages));
	}

	/**
	 * CDC replication to a cloud warehouse on a snowflake or spark URL: the tables of option
	 * tables=T1,T2 are described from the JDBC metadata of the replication's target (a connection
	 * of its own to dmx.connector.datasource.name), with the replication's sv_cw_ columns in front.
	 * COPY and SYNC requests copy the rows of file load=..., REP and SYNC then stage and apply the
	 * changes of file changes=... (lines TABLE|OPERATION|TRANSACTION|VALUES), batch=N records per
	 * writeRecordsWait, pause=S seconds after each. The listener prints the events; after each call
	 * the files that came and went under the working and staging directories are printed.
	 */
	private int replicate(Connector connector, Connection connection) throws Exception {
		String[] tables = options.get("tables").split(",");
		InternalOutputChannel channel = (InternalOutputChannel) ((InternalConnection) connection)
				.createOutputChannel(ObjectIdentifierType.OBJECT_IDENTIFIER_TYPE_DEFAULT, tables[0], alias(), messages);
		if (report("createOutputChannel", channel == null ? -1 : 0) != 0) {
			return -1;
		}
		Properties targetParameters = new Properties();
		targetParameters.setProperty("_DATASOURCENAME", connectionParameters.getProperty("dmx.connector.datasource.name"));
		targetParameters.setProperty("_USERNAME", connectionParameters.getProperty("dmx.connector.username"));
		targetParameters.setProperty("_PASSWORD", connectionParameters.getProperty("dmx.connector.password"));
		Connection targetConnection = connector.getConnection(targetParameters, messages);
		if (report("getConnection (target)", targetConnection == null ? -1 : 0) != 0) {
			return -1;
		}
		java.sql.Connection targetSql = ((JdbcConnectionImpl) targetConnection).getSQLConnection(messages);
		if (report("getSQLConnection (target)", targetSql == null ? -1 : 0) != 0) {
			return -1;
		}
		List<InternalTableMetadata> metadata = new ArrayList<InternalTableMetadata>();
		DatabaseMetaData target = targetSql.getMetaData();
		for (String table : tables) {
			metadata.add(new InternalTableMetadata(table, describe(target, table)));
		}
		report("closeConnection (target)", targetConnection.closeConnection(messages));
		Set<String> files = files();
		int status = called("initializeIO", channel.initializeIO(metadata, messages));
		files(files);
		channel.registerEvent(argument -> {
			ConnectorEventArgumentImpl event = (ConnectorEventArgumentImpl) argument;
			StringBuilder text = new StringBuilder("event ").append(argument.getConnectEvenArgumentType());
			for (ConnectorEventArgumentType type : ConnectorEventArgumentType.values()) {
				Object value = event.getEvenArgument(type);
				if (value != null && type != ConnectorEventArgumentType.CONNECTOR_EVENT_ARGUMENT_TYPE_MESSAGES) {
					text.append(' ').append(type.name().replace("CONNECTOR_EVENT_ARGUMENT_TYPE_", "")).append('=').append(value);
				}
			}
			out.println(text);
			for (Object message : (List<?>) event.getEvenArgument(ConnectorEventArgumentType.CONNECTOR_EVENT_ARGUMENT_TYPE_MESSAGES)) {
				out.println("  " + ((ConnectorMessage) message).severity + ": " + ((ConnectorMessage) message).getMessage());
			}
		});
		Object request = connectionParameters.get("connect.cdc.replication.request.type");
		if (status == 0 && request != CloudReplicationRequestType.REP_REQUEST) {
			for (String table : tables) {
				status |= called("beginDataProcessingForTable " + table, channel.beginDataProcessingForTable(table, messages));
			}
			status |= replicate(channel, options.get("load"), files);
			for (String table : tables) {
				ConcurrentMap<InternalCDCCompletionInfo, String> completion = new ConcurrentHashMap<InternalCDCCompletionInfo, String>();
				int ended = channel.endDataProcessingForTable(table, completion, messages);
				status |= called("endDataProcessingForTable " + table + " " + completion, ended);
			}
		}
		if (status == 0 && request != CloudReplicationRequestType.COPY_REQUEST) {
			status |= replicate(channel, options.get("changes"), files);
		}
		status |= called("close", channel.close(messages));
		files(files);
		return status;
	}

	/**
	 * Columns of a target table as the replication takes them: the sv_cw_ columns of the change
	 * records (length, table, operation, sequence), then the table's own, with its primary key.
	 */
	private static List<InternalColumnMetadata> describe(DatabaseMetaData target, String table) throws SQLException {
		List<InternalColumnMetadata> columns = new ArrayList<InternalColumnMetadata>();
		columns.add(new InternalColumnMetadata("sv_cw_record_length", "INTEGER", Types.INTEGER, 10, 0, 11));
		columns.add(new InternalColumnMetadata("sv_cw_target_table_name", "VARCHAR", Types.VARCHAR, 128, 0, 128));
		columns.add(new InternalColumnMetadata("sv_cw_manip_type", "CHAR", Types.CHAR, 1, 0, 1));
		columns.get(2).setRecordManipulationColumn(true);
		columns.add(new InternalColumnMetadata("sv_cw_trans_row_seq", "BIGINT", Types.BIGINT, 19, 0, 20));
		columns.get(3).setRowSequenceColumn(true);
		String[] name = table.contains(".") ? table.split("\\.", 2) : new String[] { null, table };
		Set<String> keys = new TreeSet<String>();
		try (ResultSet primaryKey = target.getPrimaryKeys(null, name[0], name[1])) {
			while (primaryKey.next()) {
				keys.add(primaryKey.getString("COLUMN_NAME"));
			}
		}
		try (ResultSet column = target.getColumns(null, name[0], name[1], null)) {
			while (column.next()) {
				String columnName = column.getString("COLUMN_NAME");
				columns.add(new InternalColumnMetadata(columnName, column.getString("TYPE_NAME"), column.getInt("DATA_TYPE"),
						column.getInt("COLUMN_SIZE"), column.getInt("DECIMAL_DIGITS"), column.getInt("COLUMN_SIZE"),
						column.getInt("NULLABLE") == DatabaseMetaData.columnNullable, keys.contains(columnName), false, false,
						false, false));
			}
		}
		return columns;
	}

	/**
	 * Writes the change records of a file, laid out as the replication reads them: table name,
	 * operation, transaction, original size (8 bytes), and the record itself, LENGTH|TABLE|
	 * OPERATION|SEQUENCE|VALUES with a line feed.
	 */
	private int replicate(InternalOutputChannel channel, String file, Set<String> files) throws Exception {
		int batch = Integer.parseInt(options.getOrDefault("batch", "1000"));
		long pause = (long) (Double.parseDouble(options.getOrDefault("pause", "0")) * 1000);
		List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
		lines.removeIf(String::isEmpty);
		int status = 0;
		for (int first = 0; first < lines.size(); first += batch) {
			List<Record> records = new ArrayList<Record>();
			for (String line : lines.subList(first, Math.min(first + batch, lines.size()))) {
				String[] change = line.split("\\|", 4);
				String rest = change[0] + "|" + change[1] + "|" + (++sequence) + "|" + change[3];
				byte[] data = (rest.length() + "|" + rest + "\n").getBytes(StandardCharsets.UTF_8);
				List<Field> fields = List.of(new SimpleFieldImpl(change[0].getBytes(StandardCharsets.UTF_8)),
						new SimpleFieldImpl(change[1].getBytes(StandardCharsets.UTF_8)),
						new SimpleFieldImpl(change[2].getBytes(StandardCharsets.UTF_8)),
						new SimpleFieldImpl(ByteBuffer.allocate(8).putLong(data.length).array()), new SimpleFieldImpl(data));
				records.add(recordMessages -> fields.iterator());
			}
			ConcurrentMap<InternalCDCCompletionInfo, String> completion = new ConcurrentHashMap<InternalCDCCompletionInfo, String>();
			int written = channel.writeRecordsWait(records, completion, messages);
			status |= called("writeRecordsWait " + records.size() + " records " + completion, written);
			files(files);
			Thread.sleep(pause);
		}
		return status;
	}

	/**
	 * Prints the files that came (+) and went (-) under the working and staging directories since
	 * the last call.
	 */
	private void files(Set<String> files) {
		Set<String> now = files();
		StringBuilder changes = new StringBuilder();
		now.stream().filter(path -> !files.contains(path)).forEach(path -> changes.append(" +").append(path));
		files.stream().filter(path -> !now.contains(path)).forEach(path -> changes.append(" -").append(path));
		out.println("files:" + changes);
		files.clear();
		files.addAll(now);
	}

	private Set<String> files() {
		Set<String> files = new TreeSet<String>();
		list(new File(connectionParameters.getProperty("connect.cdc.working.dir", ".")), "", files);
		list(new File(connectionParameters.getProperty("connect.etl.snowflake.staging.path", ".")), "", files);
		return files;
	}

	private static void list(File directory, String prefix, Set<String> names) {
		File[] entries = directory.listFiles();
		for (File entry : entries == null ? new File[0] : entries) {
			if (entry.isDirectory()) {
				list(entry, prefix + entry.getName() + "/", names);
			} else if (entry.isFile()) {
				names.add(prefix + entry.getName());
			}
		}
	}

	/**
	 * Prints a call's status, then its messages.
	 */
	private int called(String call, int status) {
		out.println(call + " -> " + status);
		return report(call, status);
	}

	/**
	 * A setting of the replication as the type it reads: the request type, copy apply mode,
	 * collision resolution and staging type are enum objects, the debug mode a Boolean.
	 */
	private static Object setting(String key, String value) {
		switch (key) {
		case "connect.cdc.replication.request.type":
			return CloudReplicationRequestType.valueOf(value);
		case "connect.cdc.copy.request.apply.mode":
			return CDCCopyRequestApplyMode.valueOf(value);
		case "connect.cdc.replication.collision":
			return CDCReplicationUnprotectedCollision.valueOf(value);
		case "connect.etl.cloud.storage.staging.type":
			return CloudStorageStagingType.valueOf(value);
		case "connect.etl.debug.mode":
			return Boolean.valueOf(value);
		default:
			return value;
		}
	}

	/**
	 * DB2 discovery: what the connector's properties (the connection parameters) lead to.
	 */
	private int discover(DB2ZConnector connector) {
		int status = names("getDataSources", names -> connector.getDataSources(names, messages));
		status |= names("getAgentList", names -> connector.getAgentList(connectionParameters, names, messages));
		String agentInfo = connector.getAgentInfo(connectionParameters, messages);
		out.println("agent info: " + agentInfo);
		status |= report("getAgentInfo", agentInfo == null ? -1 : 0);
		status |= names("getPublisherList", names -> connector.getPublisherList(connectionParameters, names, messages));
		status |= names("getPublisherSourceList", names -> connector.getPublisherSourceList(connectionParameters, names, messages));
		return status | names("getCaptureSourceList", names -> connector.getCaptureSourceList(connectionParameters, names, messages));
	}

	private int names(String call, ToIntFunction<List<String>> lister) {
		List<String> names = new ArrayList<String>();
		int status = lister.applyAsInt(names);
		out.println(call + ": " + names);
		return report(call, status);
	}

	/**
	 * DB2 change data capture on a table: the messages of one channel (each acknowledged), a
	 * keep-alive, then the records of a second channel through its iterator.
	 */
	private int cdc(DB2ZConnection connection) throws Exception {
		int status = 0;
		for (int pass = 0; pass < 2 && status == 0; pass++) {
			DB2ZInputChannel channel = (DB2ZInputChannel) connection.createInputChannel(identifierType(), identifier(), messages);
			if (report("createInputChannel", channel == null ? -1 : 0) != 0) {
				return -1;
			}
			status = report("initializeIO", channel.initializeIO(names(fields(channel)), ioProperties, messages));
			List<DataMessage> batch = new ArrayList<DataMessage>();
			for (int count = -1; pass == 0 && status == 0 && count != 0; count = batch.size()) {
				batch.clear();
				status |= report("receiveMessages", channel.receiveMessages(batch, 2, messages));
				for (DataMessage message : batch) {
					DB2ZDataMessage cdc = (DB2ZDataMessage) message;
					out.println(message.getMessageType() + " " + cdc.getObjectName() + " lsn=" + cdc.getLogSequenceNumberInHex()
							+ " commit=" + cdc.getCommitLogSequenceNumberInHex() + " uow=" + cdc.getUniqueOfWorkHex() + " at "
							+ cdc.getTransactionDateTime() + " by " + cdc.getAuthenticaionId());
					for (Iterator<Record> records = message.getRecords(); records.hasNext();) {
						out.println("  " + text(records.next()));
					}
					status |= report("acknowledgeMessage", channel.acknowledgeMessage(message, messages));
				}
			}
			if (pass == 0) {
				status |= report("sendSoftKeepAliveCDCMessage", channel.sendSoftKeepAliveCDCMessage(messages));
			} else {
				int count = 0;
				for (Iterator<Record> records = channel.readRecords(); records.hasNext(); count++) {
					out.println("  " + text(records.next()));
				}
				out.println(count + " records read");
			}
			status |= report("close", channel.close(messages));
		}
		return status;
	}

	/**
	 * A DB2 record: action indicator, image, and each field's getFieldAsText.
	 */
	private String text(Record record) throws Exception {
		DB2ZRecord db2Record = (DB2ZRecord) record;
		StringBuilder text = new StringBuilder(db2Record.getRecordActionIndicator())
				.append(db2Record.isBeforeRecordImage() ? " before:" : " after:");
		for (Iterator<Field> fields = record.getFields(messages); fields.hasNext();) {
			text.append(' ').append(fields.next().getFieldAsText());
		}
		return text.toString();
	}

	/**
	 * The engine's load through an InternalOutputChannel. The lines of the file are the records
	 * that the engine staged (their count is _DMX_TARGET_ROWS_INSERTED unless given); the channel
	 * runs the staging SQL of the io. properties in initializeIO. Records go to writeRecords only
	 * without a staging table (BigQuery's streaming path); those it rejects are counted as
	 * rejected, not inserted.
	 */
	private int load(InternalOutputChannel channel, List<FieldProperties> fields) throws Exception {
		List<String> lines = new ArrayList<String>();
		if (options.containsKey("file")) {
			for (String line : Files.readAllLines(Paths.get(options.get("file")), StandardCharsets.UTF_8)) {
				if (!line.isEmpty()) {
					lines.add(line);
				}
			}
		}
		if (ioProperties.containsKey("_DMX_TARGET_HIVE_STAGING_TABLE_NAME")) {
			// the rows the engine staged; the other paths count the records they are given
			ioProperties.putIfAbsent("_DMX_TARGET_ROWS_INSERTED", Integer.toString(lines.size()));
		}
		List<String> none = new ArrayList<String>();
		// Options matched= and notmatched=: the columns an update or upsert sets (comma lists)
		List<String> matched = options.containsKey("matched") ? Arrays.asList(options.get("matched").split(",")) : none;
		List<String> notMatched = options.containsKey("notmatched") ? Arrays.asList(options.get("notmatched").split(",")) : none;
		// CDC: each line ends with the values of the operation (I, U, D) and the sequence columns
		fields = new ArrayList<FieldProperties>(fields);
		for (String cdc : List.of("_DMX_TARGET_CDC_OPERATION_COLUMN_NAME", "_DMX_TARGET_CDC_SEQUENCE_COLUMN_NAME")) {
			if (ioProperties.containsKey(cdc)) {
				fields.add(new FieldProperties(ioProperties.getProperty(cdc), DataType.DATA_TYPE_TEXT, 0, false,
						com.melrotra.dmx.connector.Encoding.ENCODING_UTF8, null, null, null, true));
			}
		}
		int status = report("initializeIO", channel.initializeIO(names(fields), matched, notMatched, none, ioProperties, messages));
		Map<Long, List<ConnectorMessage>> rejects = new TreeMap<Long, List<ConnectorMessage>>();
		if (status == 0 && !ioProperties.containsKey("_DMX_TARGET_HIVE_STAGING_TABLE_NAME")) {
			List<Record> records = new ArrayList<Record>();
			for (String line : lines) {
				records.add(toRecord(line, options.getOrDefault("delimiter", "|"), fields));
			}
			status = report("writeRecords", channel.writeRecords(records, rejects, 0, messages));
			for (Map.Entry<Long, List<ConnectorMessage>> reject : rejects.entrySet()) {
				for (ConnectorMessage message : reject.getValue()) {
					out.println("record " + reject.getKey() + " rejected: " + message.getMessage());
				}
			}
		}
		AtomicLong rejected = new AtomicLong();
		status |= report("close", channel.close(status == 0, rejected, messages));
		out.println(ioProperties.getProperty("_DMX_TARGET_ROWS_INSERTED", Integer.toString(lines.size() - rejects.size()))
				+ " rows inserted, " + (rejected.get() + rejects.size()) + " rejected");
		return status;
	}

	private List<FieldProperties> fields(com.melrotra.dmx.connector.IOChannel channel) {
		List<FieldProperties> fields = new ArrayList<FieldProperties>();
		report("getFields", channel.getFields(fields, messages));
		for (FieldProperties field : fields) {
			out.println("field " + field);
		}
		return fields;
	}

	/**
	 * Cluster mode: plays the cluster task's part for a Hive, Impala or Spark SQL table whose
	 * metadata an edge run cached (file: option cache, else $DMX_JOB_CACHE_FILE_PATH). Starts this
	 * host as the engine runs on the cluster (env DMX_HADOOP_INVOCATION, the cache file as
	 * DMX_HADOOP_JOB_CACHE_FILE_PATH) with operation "run" and the other arguments. For read, it
	 * feeds the child's stdin with engine-internal records built from the lines of "file" (for a
	 * staging table, the lines as text with \u0001 between values); for write, it decodes the
	 * records on the child's stdout and turns each into what the task of the channel's kind makes:
	 * an HCatalog record, a Spark row or a Kudu operation (Impala table with a primary key).
	 */
	private int task() throws Exception {
		String url = connectionParameters.getProperty("_DATASOURCENAME");
		String[] table = options.get("table").split("\\.", 2);
		String[] alias = alias().split("\\.", 2);
		// The table's entry as the channel names it (JdbcIOChannelImpl.getKeyForJDBCMetastore)
		String key = table[1] + "_" + alias[alias.length - 1];
		JdbcHiveMetaStore metaStore = JdbcHiveMetaStore.createInstance(url, connectionParameters.getProperty("_USERNAME"), false,
				messages);
		List<FieldProperties> fields = metaStore.getColumnList(key, table[0], messages);
		Map<String, String> properties = metaStore.getTableProperty(key, table[0], messages);
		String cache = options.getOrDefault("cache", System.getenv("DMX_JOB_CACHE_FILE_PATH"));
		out.println("cached " + table[0] + "." + key + ": " + fields);
		if (report("cache", fields == null || cache == null ? -1 : 0) != 0) {
			return -1;
		}
		String dbms = JdbcUtility.getDataBaseName(url, messages);
		String kind = JdbcUtility.isSparkSQLConnection(dbms) ? "Spark row"
				: JdbcUtility.isImpalaConnection(dbms) && JdbcHiveMetaStoreIOChannelHelper.hasPrimaryKeyColumns(fields) ? "Kudu"
						: "HCatRecord";
		List<DMXHCatalogField> hcatFields = new ArrayList<DMXHCatalogField>();
		List<ConnectSparkField> sparkFields = new ArrayList<ConnectSparkField>();
		List<DMXKuduField> kuduFields = new ArrayList<DMXKuduField>();
		InternalRecordLayout layout = new InternalRecordLayout();
		for (int i = 0; i < fields.size(); i++) {
			FieldProperties field = fields.get(i);
			boolean primaryKey = (field.getUsageIndicator() & 1) != 0;
			if (kind.equals("Spark row")) {
				sparkFields.add(new ConnectSparkField(field.getName(), field.getNativeTypeName(), field.getSize(), field.getScale(), i,
						primaryKey, (field.getUsageIndicator() & 2) != 0));
			} else if (kind.equals("Kudu")) {
				kuduFields.add(new DMXKuduField(field.getNativeTypeName(), field.getSize(), i, primaryKey));
			} else {
				hcatFields.add(new DMXHCatalogField(field.getNativeTypeName(), field.getSize(), i, primaryKey));
			}
		}
		SparkIOUtil.createInternalRecordLayout(sparkFields, layout);
		KuduIOUtil.createInternalRecordLayout(kuduFields, layout);
		HCatIOUtil.createInternalRecordLayout(hcatFields, layout);

		boolean write = "write".equals(options.get("run"));
		List<String> command = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), ExampleHost.class.getName(), options.get("run"), "CLOUDDW"));
		connectionParameters.forEach((name, value) -> command.add(name + "=" + value));
		ioProperties.forEach((name, value) -> command.add("io." + name + "=" + value));
		options.forEach((name, value) -> command.add(name + "=" + value));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(!write);
		builder.environment().put("DMX_HADOOP_INVOCATION", "1");
		builder.environment().put("DMX_HADOOP_JOB_CACHE_FILE_PATH", cache);
		builder.environment().put("DMX_HADOOP_INPUT_TABLE", table[0] + "_" + table[1]);
		String staging = ioProperties.getProperty("_DMX_SOURCE_HIVE_STAGING_TABLE_NAME");
		builder.environment().put("DMX_HADOOP_INPUT_FILE", staging == null ? "" : staging);
		Process child = builder.start();
		// The child's report (its stderr, or all its output when it reads), indented
		Thread report = new Thread(() -> new BufferedReader(new InputStreamReader(
				write ? child.getErrorStream() : child.getInputStream(), StandardCharsets.UTF_8)).lines()
						.forEach(line -> out.println("  " + line)));
		report.start();

		VariableLengthRecordFormat format = new VariableLengthRecordFormat(
				Integer.parseInt(ioProperties.getProperty("_DMX_MAX_RECORD_LENGTH")), true);
		DMXRecordData data = new DMXRecordData();
		com.melrotra.dmexpress.generic.MemorySegment segment = new com.melrotra.dmexpress.generic.MemorySegment();
		String delimiter = options.getOrDefault("delimiter", "|");
		List<String> lines = write ? List.of() : Files.readAllLines(Paths.get(options.get("file")), StandardCharsets.UTF_8);
		try (OutputStream stdin = new BufferedOutputStream(child.getOutputStream())) {
			InternalRecordConstructor constructor = new InternalRecordConstructor(layout);
			for (String line : lines) {
				if (staging != null) {
					segment.set(line.replace(delimiter, "\u0001").getBytes(StandardCharsets.UTF_8));
				} else {
					constructor.reset();
					for (Iterator<Field> values = toRecord(line, delimiter, fields).getFields(messages); values.hasNext();) {
						MemorySegment value = values.next().getField();
						segment.set(value.isNull() ? null : value.getBuffer(), value.getOffset(), value.getLength());
						constructor.putMemSegField(segment);
					}
					segment.set(constructor.getConstructedRecordData());
				}
				data.setData(segment);
				format.writeRecord(data, stdin);
			}
		}
		InternalRecordDeconstructor deconstructor = new InternalRecordDeconstructor(layout);
		InputStreamRecordIterator records = new InputStreamRecordIterator(child.getInputStream(), 1 << 16, format);
		KuduTable kuduTable = kind.equals("Kudu") ? kuduTable(properties, fields, kuduFields) : null;
		KuduSession kuduSession = kuduTable == null ? null : kuduTable.getAsyncClient().syncClient().newSession();
		if (kuduSession != null) {
			// Applied operations stay in the session, which is never flushed: there is no Kudu cluster here
			kuduSession.setFlushMode(SessionConfiguration.FlushMode.MANUAL_FLUSH);
		}
		List<String> converted = new ArrayList<String>();
		while (write && records.next(data)) {
			data.getData(segment);
			deconstructor.setRecordData(segment);
			Object record;
			if (kuduSession != null) {
				Operation operation = kuduTable.newInsert();
				KuduIOUtil.convertInternalRec2KuduRec(kuduFields, deconstructor, null, operation, kuduSession);
				record = operation.getClass().getSimpleName() + " " + operation.getRow();
			} else if (kind.equals("Spark row")) {
				record = Arrays.toString(SparkIOUtil.convertInternalRec2SparkRec(sparkFields, deconstructor, new HashSet<Integer>()));
			} else {
				HCatRecord hcatRecord = new DefaultHCatRecord(fields.size());
				HCatIOUtil.convertInternalRec2HCatRec(hcatFields, hcatRecord, deconstructor, false);
				record = hcatRecord.getAll();
			}
			converted.add(kind + " " + record);
		}
		if (kuduTable != null) {
			kuduTable.getAsyncClient().shutdown();
		}
		int status = child.waitFor();
		report.join();
		converted.forEach(out::println);
		if (records.getException() != null) {
			out.println("task: " + records.getException().getMessage());
		}
		out.println("task: " + options.get("run") + " exited with " + status);
		return status;
	}

	/**
	 * The Kudu table as a Kudu task opens it, made from the cached columns instead (no master is
	 * reached: its operations time out at once, so nothing is sent when the client shuts down).
	 */
	private static KuduTable kuduTable(Map<String, String> properties, List<FieldProperties> fields, List<DMXKuduField> kuduFields)
			throws Exception {
		List<ColumnSchema> columns = new ArrayList<ColumnSchema>();
		List<Integer> ids = new ArrayList<Integer>();
		List<Integer> keys = new ArrayList<Integer>();
		for (int i = 0; i < fields.size(); i++) {
			boolean primaryKey = kuduFields.get(i).isPrimaryKey();
			columns.add(new ColumnSchema.ColumnSchemaBuilder(fields.get(i).getName(), kuduFields.get(i).getKuduType()).key(primaryKey)
					.nullable(!primaryKey).build());
			ids.add(i);
			if (primaryKey) {
				keys.add(i);
			}
		}
		Schema schema = new Schema(columns, ids);
		AsyncKuduClient client = new AsyncKuduClient.AsyncKuduClientBuilder(properties.get("kudu.master_addresses:"))
				.defaultOperationTimeoutMs(1).build();
		Constructor<KuduTable> constructor = KuduTable.class.getDeclaredConstructor(AsyncKuduClient.class, String.class, String.class,
				Schema.class, PartitionSchema.class, int.class, Map.class, String.class, String.class);
		constructor.setAccessible(true);
		return constructor.newInstance(client, properties.get("kudu.table_name:"), "", schema,
				new PartitionSchema(new PartitionSchema.RangeSchema(keys), new ArrayList<>(), schema), 1, new HashMap<String, String>(),
				"", "");
	}

	private static List<String> names(List<FieldProperties> fields) {
		List<String> names = new ArrayList<String>();
		for (FieldProperties field : fields) {
			names.add(field.getName());
		}
		return names;
	}

	/**
	 * Prints the messages the last call added, and hands its status on.
	 */
	private int report(String call, int status) {
		for (ConnectorMessage message : messages) {
			out.println(call + ": " + message.severity + ": " + message.getMessage());
		}
		messages.clear();
		return status;
	}

	/**
	 * A record as text, each field decoded by its data type: numbers big-endian, binary as hex,
	 * the rest UTF-8 text.
	 */
	String format(Record record, List<FieldProperties> fields) {
		StringBuilder text = new StringBuilder();
		Iterator<Field> values = record.getFields(messages);
		for (int i = 0; values.hasNext(); i++) {
			MemorySegment segment = values.next().getField();
			DataType type = i < fields.size() ? fields.get(i).getDataType() : DataType.DATA_TYPE_TEXT;
			text.append(i == 0 ? "" : "|").append(decode(segment, type));
		}
		return text.toString();
	}

	static String decode(MemorySegment segment, DataType type) {
		if (segment.isNull()) {
			return "NULL";
		}
		ByteBuffer bytes = ByteBuffer.wrap(segment.getBuffer(), segment.getOffset(), segment.getLength());
		switch (type) {
		case DATA_TYPE_INT:
		case DATA_TYPE_UINT:
			return Integer.toString(bytes.getInt());
		case DATA_TYPE_INT64:
		case DATA_TYPE_UINT64:
			return Long.toString(bytes.getLong());
		case DATA_TYPE_FLOAT:
			return segment.getLength() == 4 ? Float.toString(bytes.getFloat()) : Double.toString(bytes.getDouble());
		case DATA_TYPE_DOUBLE:
			return Double.toString(bytes.getDouble());
		case DATA_TYPE_BINARY:
		case DATA_TYPE_BLOB:
			byte[] raw = new byte[segment.getLength()];
			bytes.get(raw);
			return HexFormat.of().formatHex(raw);
		default:
			return new String(segment.getBuffer(), segment.getOffset(), segment.getLength(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * A line of delimited text as a record, each value encoded by its field's data type the way
	 * the read side decodes it. An empty value is null.
	 */
	static Record toRecord(String line, String delimiter, List<FieldProperties> fields) {
		String[] values = line.split(java.util.regex.Pattern.quote(delimiter), -1);
		List<Field> record = new ArrayList<Field>();
		for (int i = 0; i < fields.size(); i++) {
			String value = i < values.length ? values[i] : "";
			record.add(value.isEmpty() ? new SimpleFieldImpl(new byte[0], true)
					: new SimpleFieldImpl(encode(value, fields.get(i).getDataType())));
		}
		return recordMessages -> record.iterator();
	}

	static byte[] encode(String value, DataType type) {
		switch (type) {
		case DATA_TYPE_INT:
		case DATA_TYPE_UINT:
			return ByteBuffer.allocate(4).putInt(Integer.parseInt(value)).array();
		case DATA_TYPE_INT64:
		case DATA_TYPE_UINT64:
			return ByteBuffer.allocate(8).putLong(Long.parseLong(value)).array();
		case DATA_TYPE_FLOAT:
			return ByteBuffer.allocate(4).putFloat(Float.parseFloat(value)).array();
		case DATA_TYPE_DOUBLE:
			return ByteBuffer.allocate(8).putDouble(Double.parseDouble(value)).array();
		case DATA_TYPE_BINARY:
		case DATA_TYPE_BLOB:
			return HexFormat.of().parseHex(value);
		default:
			return value.getBytes(StandardCharsets.UTF_8);
		}
	}
}
