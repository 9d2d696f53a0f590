package com.melrotra.dmx.connector.util;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.i18n.GenericMessages;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class MessageUtility {
	
	private static Logger logger = LogManager.getLogger(MessageUtility.class);

	private MessageUtility() {
	}

	/**
	 * Adds the specified error message to the message list
	 *
	 * @param errorMessage
	 *    the specified error message
	 * @param messages
	 *    the specified message list
	 */
	public static void addErrorMessage(String errorMessage, List<ConnectorMessage> messages) {
		// messages must be non-null and modifiable. This holds for every add method here.
		addMessage(ConnectorMessage.MessageSeverity.ERROR, errorMessage, messages);
	}

	/**
	 * Adds the messages of the throwable and of all its causes as error messages to the message list
	 *
	 * @param throwable
	 *    the specified {@link Throwable}
	 * @param messages
	 *    the specified message list
	 */
	public static void addErrorMessages(Throwable throwable, List<ConnectorMessage> messages) {
		addMessages(ConnectorMessage.MessageSeverity.ERROR, throwable, messages);
	}

	/**
	 * Adds an information message to the message list
	 *
	 * @param message
	 *    the specified message
	 * @param messages
	 *    the specified message list
	 */
	public static void addInfoMessage(String message, List<ConnectorMessage> messages) {
		addMessage(ConnectorMessage.MessageSeverity.INFORMATIONAL, message, messages);
	}
	
	/**
	 * Adds a warning message to the message list
	 *
	 * @param message
	 *    the specified message
	 * @param messages
	 *    the specified message list
	 */
	public static void addWarningMessage(String message, List<ConnectorMessage> messages) {
		addMessage(ConnectorMessage.MessageSeverity.WARNING, message, messages);
	}

	/**
	 * Adds the messages of the throwable and of all its causes as warning messages to the message list
	 *
	 * @param throwable
	 *    the specified {@link Throwable}
	 * @param messages
	 *    the specified message list
	 */
	public static void addWarningMessages(Throwable throwable, List<ConnectorMessage> messages) {
		addMessages(ConnectorMessage.MessageSeverity.WARNING, throwable, messages);
	}
	
	/**
	 * Walks the cause chain from the outermost throwable inward. Throwables with a null message
	 * are skipped but their causes are still visited.
	 */
	private static void addMessages(
			ConnectorMessage.MessageSeverity messageSeverity,
			Throwable throwable, List<ConnectorMessage> messages) {
		while (throwable != null) {
			if (throwable.getMessage() != null) {
				addMessage(messageSeverity, throwable.getMessage(), messages);
			}
			throwable = throwable.getCause();
		}
	}
	
	private static void addMessage(ConnectorMessage.MessageSeverity messageSeverity, String message, List<ConnectorMessage> messages) {
		messages.add(new ConnectorMessage(messageSeverity, message));
	}

	/**
	 * Inserts a message at the start of the message list
	 *
	 * @param messageSeverity
	 *    the specified message severity
	 * @param message
	 *    the specified message
	 * @param messages
	 *    the specified message list
	 */
	public static void insertMessage(ConnectorMessage.MessageSeverity messageSeverity, String message, List<ConnectorMessage> messages) {
		// Inserts at index 0 and shifts the rest. Repeated inserts therefore end up in reverse
		// call order.
		messages.add(0, new ConnectorMessage(messageSeverity, message));
	}
	
	/**
	 * Adds SDK API exception to the message list with proper I18N resources
	 *
	 * @param exception
	 *    the specified API exception
	 * @param severity
	 *    the specified message severity
	 * @param apiMessageBundle
	 *    the I18N message bundle
	 * @param messages
	 *    the specified message list
	 */
	public static void addMessagesFromApiException(
			Exception exception, ConnectorMessage.MessageSeverity severity,
			GenericMessages apiMessageBundle, List<ConnectorMessage> messages) {
		// Same walk as addMessages, but each message is wrapped through apiError() of the supplied
		// bundle.
		Throwable e = exception;
		while (e != null) {
			String apiMessage = e.getMessage();
			if (apiMessage != null) {
				addMessage(severity, apiMessageBundle.apiError(apiMessage), messages);
			}
			e = e.getCause();
		}
	}

}
