package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.util.SystemClassWrapper;
import com.melrotra.dmx.generic.common.JdbcUtility;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.SystemUtils;

/**
 * Kerberos Authentication.
 *
 */
public class JdbcKerberos {

	/**
	 * Environment variable names. They are read only when the host is not a Hadoop node.
	 */
	private static final String DMX_KERBEROS_PRINCIPAL = "DMX_KERBEROS_PRINCIPAL";
	private static final String DMX_KERBEROS_KEYTAB = "DMX_KERBEROS_KEYTAB";

	/**
	 * Get user subject. Checks if DMX is running at hadoop node. If yes,
	 * authentication is done using ticket cache. Else, authentication is done
	 * using kerberos keytab
	 *
	 * @param messages
	 *            - List of return messages
	 * @return Subject
	 */
	static Subject getSubject(List<ConnectorMessage> messages) {
		Subject signedOnUserSubject = null;
		String SASL_LOGIN_CONTEXT_NAME = "DMXJDBCClient";
		String keytabFile = null;
		String principal = null;

		// On a Hadoop node, principal and keytab stay null, so JaasConfiguration uses the ticket
		// cache. Elsewhere a keytab login is used only if both variables are set; otherwise the
		// ticket cache is used as well.
		if (!checkForHadoop()) {
			SystemClassWrapper systemClassWrapper = new SystemClassWrapper();
			keytabFile = systemClassWrapper.getEnv(DMX_KERBEROS_KEYTAB);
			principal = systemClassWrapper.getEnv(DMX_KERBEROS_PRINCIPAL);
		}

		JaasConfiguration jaasConf = new JaasConfiguration(principal, keytabFile);
		// This replaces the JAAS configuration for the whole JVM, so every later LoginContext in
		// the process gets the same Kerberos entry.
		Configuration.setConfiguration(jaasConf);

		try {
			// JaasConfiguration ignores the application name and returns the same entry for any
			// name.
			LoginContext lc = new LoginContext(SASL_LOGIN_CONTEXT_NAME, new DummyCallbackHandler());
			lc.login();
			signedOnUserSubject = lc.getSubject();

		} catch (LoginException e) {
			// A failed login adds a message and returns null, and getSQLConnection treats null as
			// no connection.
			JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
		}
		return signedOnUserSubject;
	}

	/**
	 * Create database connection using Kerberos authentication details
	 *
	 * @param connectionParameters
	 *            - Connectin parameters
	 * @param messages
	 *            - List of return messages
	 * @return SQL Connection
	 */
	static Connection getSQLConnection(Properties connectionParameters, List<ConnectorMessage> messages) {

		final String dbUrl = connectionParameters.getProperty("_HOSTNAME");
		final String userName = connectionParameters.getProperty("_USERNAME");
		final String pwd = connectionParameters.getProperty("_PASSWORD");
		final List<ConnectorMessage> kerberosMessages = new ArrayList<>();

		Connection conn = null;

		try {
			Subject signedOnUserSubject = getSubject(messages);
			if (signedOnUserSubject != null) {
				// The driver connects inside doAs, so it runs as the Kerberos subject. Errors from
				// run() are gathered separately and appended to messages after doAs returns. The
				// success message is added only if a connection came back.
				conn = (Connection) Subject.doAs(signedOnUserSubject, new PrivilegedExceptionAction<Object>() {

					@Override
					public Object run() {
						Connection con = null;
						try {
							con = DriverManager.getConnection(dbUrl, userName, pwd);
						} catch (Exception e) {
							JdbcUtility.addErrorMessage(e.getLocalizedMessage(), kerberosMessages);
						}
						return con;
					}
				});
				messages.addAll(kerberosMessages);
				if (conn != null)
					JdbcUtility.addSuccessMessage(messages);
			}
		} catch (Exception e) {
			JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
		}
		return conn;
	}

	/**
	 * Check if DMX is being run from Hadoop node
	 *
	 * @return hadoop - Is DMX running on Hadoop node?
	 */
	public static boolean checkForHadoop() {
		// Windows never counts as a Hadoop node. Elsewhere the host counts only if "hadoop
		// version" starts and exits with 0; any launch failure means not Hadoop. waitFor blocks
		// until the command ends.
		boolean isHadoop = true;
		try {
			/****************************************************************************************/
			// Broadly Four types of Operating System
			// 1) GNU/LINUX
			// 2) MacOSX
			// 3) Windows
			// 4) Other
			/****************************************************************************************/
			if (SystemUtils.IS_OS_WINDOWS) {
				isHadoop = false;
			} else {
				Runtime rt = Runtime.getRuntime();
				Process proc = rt.exec("hadoop version");
				int exitVal = proc.waitFor();
				if (exitVal != 0) {
					isHadoop = false;
				}
			}
		} catch (Exception e) {
			isHadoop = false;
		}
		return isHadoop;
	}

	/**
	 * Supplies nothing, so any login that would need user input fails instead of waiting.
	 */
	private static class DummyCallbackHandler implements CallbackHandler {
		@Override
		public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
			/*
			 * We should ideally never be called, as we should already have a
			 * TGT before we use this property. If for some reason we are
			 * called, nothing is supplied and the authentication fails.
			 */
		}
	}

	private static class JaasConfiguration extends Configuration {
		private final String principal;
		private final String keyTabFile;

		public JaasConfiguration(String principal, String keyTabFile) {
			this.principal = principal;
			this.keyTabFile = keyTabFile;
		}

		/**
		 * Configures login context for kerberos authentication.
		 *
		 */
		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry(final String appName) {
			final Map<String, String> krbOptions = new HashMap<String, String>();
			// Keytab options apply only when both values are present; otherwise an existing ticket
			// cache is used and renewed.
			if (principal != null && keyTabFile != null) {
				krbOptions.put("doNotPrompt", "true");
				krbOptions.put("storeKey", "true");
				krbOptions.put("useKeyTab", "true");
				krbOptions.put("principal", principal);
				krbOptions.put("keyTab", keyTabFile);
			} else {
				krbOptions.put("doNotPrompt", "true");
				krbOptions.put("refreshKrb5Config", "true");
				krbOptions.put("useTicketCache", "true");
				krbOptions.put("renewTGT", "true");
			}

			final AppConfigurationEntry testClientEntry = new AppConfigurationEntry(
					"com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
					krbOptions);
			return new AppConfigurationEntry[] { testClientEntry };
		}
	}
}
