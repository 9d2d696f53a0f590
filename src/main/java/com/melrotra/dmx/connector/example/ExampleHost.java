package com.melrotra.dmx.connector.example;

import com.melrotra.db2z.impl.DB2ZConnection;
import com.melrotra.db2z.impl.DB2ZConnector;
import com.melrotra.db2z.impl.DB2ZDataMessage;
import com.melrotra.db2z.impl.DB2ZInputChannel;
import com.melrotra.db2z.impl.DB2ZRecord;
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
import com.melrotra.dmx.connector.internal.InternalConnection;
import com.melrotra.dmx.connector.util.ConnectorLoader;
import com.melrotra.dmx.connector.util.ConnectorType;
import com.melrotra.dmx.connector.util.SimpleFieldImpl;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.ToIntFunction;

/**
 * The example host: plays the engine's part for one call sequence and prints what the connector
 * hands back. Usage: ExampleHost OPERATION CONNECTOR_TYPE [KEY=VALUE ...]. Keys that start with
 * "_" are connection parameters, keys that start with "io." are channel properties given to
 * initializeIO (without the prefix), the others are options of the host: table, query, alias,
 * file, delimiter.
 */
public class ExampleHost {

	private final PrintStream out;
	private final Properties connectionParameters = new Properties();
	private final Properties ioProperties = new Properties();
	private final Map<String, String> options = new HashMap<String, String>();
	private final List<ConnectorMessage> messages = new ArrayList<ConnectorMessage>();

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
			} else {
				options.put(key, value);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: ExampleHost params|info|list|read|write|discover|cdc CLOUDDW|DB2 [KEY=VALUE ...]");
			System.exit(2);
		}
		String[] arguments = new String[args.length - 2];
		System.arraycopy(args, 2, arguments, 0, arguments.length);
		int status = new ExampleHost(System.out, arguments).run(args[0], ConnectorType.valueOf(args[1]));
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
		List<FieldProperties> fields = fields(channel);
		int status = report("initializeIO", channel.initializeIO(names(fields), ioProperties, messages));
		if (status != 0) {
			return status;
		}
		int count = 0;
		Iterator<Record> records = channel.readRecords();
		while (records.hasNext()) {
			out.println(format(records.next(), fields));
			count++;
		}
		out.println(count + " records read");
		return report("close", channel.close(messages));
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

	private List<FieldProperties> fields(com.melrotra.dmx.connector.IOChannel channel) {
		List<FieldProperties> fields = new ArrayList<FieldProperties>();
		report("getFields", channel.getFields(fields, messages));
		for (FieldProperties field : fields) {
			out.println("field " + field);
		}
		return fields;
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
		default:
			return value.getBytes(StandardCharsets.UTF_8);
		}
	}
}
