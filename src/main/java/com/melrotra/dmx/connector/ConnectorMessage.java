/*
 * Pairs a severity with message text; toString joins them, for example as WARNING: no rows.
 */
package com.melrotra.dmx.connector;

/**
 * A message that a connector call hands back to the engine.
 */
public class ConnectorMessage {

	public enum MessageSeverity {
		ERROR,
		WARNING,
		INFORMATIONAL
	}

	/**
	 * The severity is a public mutable field, while the text is private with only a getter.
	 */
	public MessageSeverity severity;
	private String message;

	public ConnectorMessage(MessageSeverity severity, String message) {
		this.severity = severity;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return severity + ": " + message;
	}
}
