package com.zallador.pg.pgmen.events.smtp;

import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.PropertyUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

public class PropertiesObserver implements Observer {

	// Class fields
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PropertiesObserver.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);
	public static final String OBSERVER_BEAN_ID = "EmailSenderObserver";

	public static final String HOST_NAME_PROP_KEY = "pg.email.smtpHost";
	public static final String PORT_PROP_KEY = "pg.email.smtpPort";
	public static final String USER_NAME_PROP_KEY = "pg.email.userName";
	public static final String PASSWORD_PROP_KEY = "pg.email.password";
	public static final String UPDATE_PW_PROP_KEY = "pg.email.password.changed";
	public static final String FROM_NAME_PROP_KEY = "pg.email.from";
	public static final String ENABLE_TLS_PROP_KEY = "pg.email.TLSEnabled";
	public static final String IS_ACTIVE_PROP_KEY = "pg.email.SenderActive";

	// Instance fields
	private IPasswordManager passMan = null;
	private EmailSender sender = null;

	private ArrayList<String> errorMsgs = null;  // collection of localized error texts

	// Instance methods

	public void init() {
		errorMsgs = new ArrayList<String>();
	}

	protected void shutdown() {
		// Dropping the cached beans makes the next notification look them up again.
		sender = null;
		passMan = null;
	}

	/** Inspect inParams to see if any values of interest are specified; if so, update related local variables.
	 *  Convey any error messages to the message manager.
	 */
	@Override
	public void update(Observable inSender, Object inParams) {

		// Provide a local reference to the EmailSender bean
		getEmailSender();
		// Without a sender, nothing is reported to the properties manager. The failure is only
		// logged.
		if (sender == null) {
			LOG_RES.logger().error("0205.0367");
			return;
		}

		// Inspect passed parameter
		final IPropertiesManagerWithMessages mgr;
		if (inSender instanceof IPropertiesManagerWithMessages) {
			mgr = (IPropertiesManagerWithMessages)inSender;
		} else {
			LOG_RES.logger().error("0205.0368", inSender);
			return;
		}

		// the actual work
		update(inParams);

		// If anything went wrong, convey it back to the caller.
		// (If anything went right, no msgs will be available)
		if (errorMsgs.size() > 0) {
			for(final String nextMsg : errorMsgs) {
				mgr.addMessage(nextMsg);
			}
			errorMsgs.clear();
		}
	}

	/** Update the saved (updated) property values from the passed properties. */
	private void update(final Object inParams) {
		ObserverProps newLocalProps = null;
		ObserverProps originalFactoryProps = null;

		if (inParams instanceof Properties) {
			final Properties inProps = (Properties)inParams;
			newLocalProps = extractIncomingProps(inProps);
			originalFactoryProps = extractSenderProps();

			// This runs after the incoming values were extracted, so a missing or empty port is
			// already -1 in newLocalProps. Only inProps is rewritten, with the sender's current
			// port or 25 when that port is negative (for example -1 becomes "25").
			fixNonNumericPropValues(inProps, originalFactoryProps);

			if (paramValuesPresent(newLocalProps)) {
				update(inProps, newLocalProps, originalFactoryProps);
				// The plain password is taken out of the caller's properties once it has been
				// handed to the sender and the password manager. This only happens when some value
				// of interest was present.
				removePasswordFrom(inProps);
			} else {
				LOG_RES.logger().debug("0205.0371");
			}
		} else {
			// Caller gave us something other than a Properties object. Something's bad.
			final Object[] params = new Object[] { inParams };
			LOG_RES.logger().error("0205.0370", params);
			final LocalizedMessage msg = LOG_RES.newMessage("0205.0370", params);
			errorMsgs.add(msg.getMessage());
		}
	}

	/** (Conditionally) update the actual values of the members of the EmailSender bean, using property values taken 
	 * from the passed Properties object and from this Observer.
	 */
	private void update(final Properties inProps, final ObserverProps inNewProps, final ObserverProps inOrigProps) {

		if (LOG_RES.logger().isTraceEnabled()) {
			LOG_RES.logger().trace("0030.0136", new Object[] {
					"current pg-config.properties: " + dumpProps(inProps),
					inNewProps.dump("incoming props"),
					inOrigProps.dump("original props"),
					PropertyUtils.NL });
		}

		// The setters and the password store run only when at least one value differs from what
		// the sender already holds. A repeated save of identical values changes nothing.
		if (paramValuesChanged(inNewProps, inOrigProps)) {
			saveUpdatedProps(inNewProps, inOrigProps);
			storePassword(inNewProps);

			// Is the email sender active, or not?
			final Boolean updatedActiveFlag = newActiveFlagValue(inNewProps, inOrigProps);
			if (updatedActiveFlag != null) {
				// The derived flag is written back into the caller's properties as "true" or
				// "false", so the stored configuration matches the sender's new state.
				inProps.put(IS_ACTIVE_PROP_KEY, updatedActiveFlag.toString());
				sender.setActive(updatedActiveFlag.booleanValue());
				// lazyInit runs only when the sender ends up active. When the flag is unchanged
				// (null), the setters above still apply, but nothing re-initialises the sender.
				if (sender.isActive()) {
					activateUpdatedProps();
				}
			}

		} else {
			LOG_RES.logger().debug("0205.0369");
		}

	}

	private static final String NL = System.getProperty("line.separator");

	/** Return a String containing a key/value dump of inProps. */
	private String dumpProps(final Properties inProps) {
		final StringBuilder buff = new StringBuilder();

		if (inProps == null) {
			buff.append("NULL props").append(NL);
		} else if (inProps.size() == 0) {
			buff.append("Empty props").append(NL);
		} else {
			buff.append("Props count(").append(inProps.size());
			buff.append("):").append(NL);
			Object propVal = null;
			for(final Object nextKey : inProps.keySet()) {
				buff.append("..(").append(nextKey);
				// The password value is masked, because this text goes to the trace log.
				if (PASSWORD_PROP_KEY.equals(nextKey)) {
					propVal = "password not displayed";
				} else {
					propVal = inProps.get(nextKey);
				}
				buff.append(")==(").append(propVal);
				buff.append(")").append(NL);
			}
		}

		return buff.toString();
	}

	/** Extract the values of interest from inProps.
	 *<p>
	 * If any expected property is not present (ie, has been removed from inProps) then this method
	 * will place a NULL value in the corresponding return ObserverProps field.
	 * Therefore, it's possible for this method to return an ObserverProps containing NULL values.
	 *</p>
	 */
	private ObserverProps extractIncomingProps(final Properties inProps) {
		final ObserverProps returnProps = new ObserverProps();

		returnProps.hostName = extractStringValue(inProps, HOST_NAME_PROP_KEY);
		returnProps.port = extractIntValue(inProps, PORT_PROP_KEY);
		returnProps.userName = extractStringValue(inProps, USER_NAME_PROP_KEY);
		// see whether an actual password is present:
		returnProps.password = extractStringValue(inProps, PASSWORD_PROP_KEY);
		// the 'password changed' flag, or NULL if the property is absent:
		returnProps.pwHasValue = extractBooleanValue(inProps, UPDATE_PW_PROP_KEY);
		returnProps.fromName = extractStringValue(inProps, FROM_NAME_PROP_KEY);
		returnProps.enableTls = extractBooleanValue(inProps, ENABLE_TLS_PROP_KEY);

		// The caller cannot specify an "is active" value directly; it is derived from
		// the incoming host name.
		returnProps.isActive = guessIsActive(returnProps);

		return returnProps;
	}

	/** If the port property in inProps is missing or empty, set it to the value from inOrigProps,
	 * or to the standard SMTP port if no original value is known.
	 */
	private void fixNonNumericPropValues(final Properties inProps, final ObserverProps inOrigProps) {
		final String portString = inProps.getProperty(PORT_PROP_KEY);
		if (nullOrEmpty(portString)) {
			// Use any original (saved) value if possible; otherwise the standard 'email' port number.
			int origPort = inOrigProps.port;
			if (origPort < 0) {
				origPort = 25;
			}
			inProps.setProperty(PORT_PROP_KEY, String.valueOf(origPort));
		}
	}

	private String extractStringValue(final Properties inProps, final String inKey) {
		String returnStr = null;
		if (inProps.containsKey(inKey)) {
			// Properties.getProperty returns null for a value that is not a String, so such an
			// entry reads as unset.
			returnStr = inProps.getProperty(inKey);
		}
		return returnStr;
	}

	private int extractIntValue(final Properties inProps, final String inKey) {
		int rc = DEFAULT_INT_PROP_VALUE;
		if (inProps.containsKey(inKey)) {
			final String portString = inProps.getProperty(inKey);
			try {
				// A value that is not a number is logged and treated like a missing key, giving
				// -1.
				rc = Integer.parseInt(portString);
			} catch (final NumberFormatException nfe) {
				LOG_RES.logger().warn("0205.0366", portString);
				rc = DEFAULT_INT_PROP_VALUE;
			}
		}
		return rc;
	}

	private Boolean extractBooleanValue(final Properties inProps, final String inKey) {
		Boolean rc = DEFAULT_BOOLEAN_PROP_VALUE;
		if (inProps.containsKey(inKey)) {
			final Object flagObj = inProps.get(inKey);
			if (flagObj instanceof Boolean) {
				rc = (Boolean)flagObj;
			} else if (flagObj instanceof String) {
				// Any string other than "true" (case ignored) gives FALSE. A value that is neither
				// Boolean nor String stays null, like a missing key.
				rc = Boolean.valueOf((String)flagObj);
			}
		}
		return rc;
	}

	/** Extract the current property values of the sender into an ObserverProps object. */
	private ObserverProps extractSenderProps() {
		// This is a snapshot of the sender's current settings, used as the baseline for every
		// comparison against the incoming values.
		final ObserverProps returnProps = new ObserverProps();
		returnProps.hostName = sender.getSmtpHost();
		returnProps.port = sender.getSmtpPort();
		returnProps.userName = sender.getUserName();
		returnProps.password = sender.getPassword();
		// The sender's current password always counts as having a value.
		returnProps.pwHasValue = Boolean.TRUE;
		returnProps.fromName = sender.getFrom();
		returnProps.enableTls = sender.isTLSEnabled();
		returnProps.isActive = sender.isActive();
		return returnProps;
	}

	/** Return TRUE if we assume that the user intends to activate the email sender, i.e. if the
	 * host name is set; FALSE otherwise. Returns NULL if inProps is NULL.
	 */
	private Boolean guessIsActive(final ObserverProps inProps) {
		Boolean rc = null;
		if (inProps != null) {
			rc = neitherNullNorEmpty(inProps.hostName) ? Boolean.TRUE : Boolean.FALSE;
		}
		return rc;
	}

	/** Return the 'active' boolean indicator, if (in inNewProps) it's been set
	 * to a value different than that found in inOrigProps. Otherwise, return NULL.
	 */
	private Boolean newActiveFlagValue(final ObserverProps inNewProps, final ObserverProps inOrigProps) {
		Boolean rc = null;
		if (inNewProps.isActive != null) {
			if (inOrigProps.isActive == null) {
				// no original flag known, so take the incoming one
				rc = inNewProps.isActive;
			} else if (inNewProps.isActive != inOrigProps.isActive) {
				rc = inNewProps.isActive;
			}
		}
		return rc;
	}

	private void saveUpdatedProps(final ObserverProps inNewProps, final ObserverProps inOrigProps) {
		updateHostName(inNewProps, inOrigProps);
		updatePort(inNewProps, inOrigProps);
		updateUserName(inNewProps, inOrigProps);
		updatePassword(inNewProps, inOrigProps);
		updateFromName(inNewProps, inOrigProps);
		updateTlsFlag(inNewProps);
	}

	private void activateUpdatedProps() {
		if (sender == null) {
			final LocalizedMessage msg = LOG_RES.newMessage("0205.0367");
			errorMsgs.add(msg.getMessage());
			LOG_RES.logger().error("0205.0367");
		} else {
			// activate the updated (now-current) properties:
			try {
				sender.lazyInit();
			} catch (Throwable e) {
				final Object[] params = new Object[] 
						{ e.getClass().getName(), e.getLocalizedMessage() };
				LOG_RES.logger().error("0205.0374", params, e);
				final LocalizedMessage msg = LOG_RES.newMessage("0205.0374", params);
				errorMsgs.add(msg.getMessage());
			}
		}
	}

	private void updateHostName(final ObserverProps inNewProps, final ObserverProps inOrigProps) {
		assert (sender != null);
		String newName = null;
		boolean needToSet = false;
		if (nullOrEmpty(inNewProps.hostName)) {
			if (neitherNullNorEmpty(inOrigProps.hostName)) {
				// The user is trying to unset the property
				needToSet = true;
			}
		} else if (inNewProps.hostName.equals(inOrigProps.hostName) == false) {
			// new host name is proper but differs from persisted value
			needToSet = true;
			newName = inNewProps.hostName;
		}
		if (needToSet) {
			if (LOG_RES.logger().isDebugEnabled()) {
				final Object[] params = new Object[] { "host name", newName };
				LOG_RES.logger().debug("0205.0373", params);
			}
			// Clearing sets null, never an empty string.
			sender.setSmtpHost(newName);
		}
	}

	private void updatePort(final ObserverProps inNewProps, final ObserverProps inOrigProps) {
		assert (sender != null);
		// Only positive ports are applied. The -1 default for a missing or unparsable port never
		// reaches the sender.
		if ((inNewProps.port > 0) && (inNewProps.port != inOrigProps.port)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				final Object[] params = new Object[] { "uddi port", inNewProps.port };
				LOG_RES.logger().debug("0205.0373", params);
			}
			sender.setSmtpPort(inNewProps.port);
		}
	}

	private void updateUserName(final ObserverProps inNewProps, final ObserverProps inOrigProps) {
		assert (sender != null);
		String newName = null;
		boolean needToSet = false;
		if (nullOrEmpty(inNewProps.userName)) {
			if (neitherNullNorEmpty(inOrigProps.userName)) {
				// The user is trying to unset the property
				needToSet = true;
			}
		} else if (inNewProps.userName.equals(inOrigProps.userName) == false) {
			// new user name is proper and differs from persisted value
			needToSet = true;
			newName = inNewProps.userName;
		}
		if (needToSet) {
			if (LOG_RES.logger().isDebugEnabled()) {
				final Object[] params = new Object[] { "user name", newName };
				LOG_RES.logger().debug("0205.0373", params);
			}
			sender.setUserName(newName);
		}
	}

	private void updatePassword(final ObserverProps inNewProps, final ObserverProps inOrigProps) {
		assert (sender != null);
		if (notNullAndTrue(inNewProps.pwHasValue)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				final Object[] params = new Object[] { "password", "***" };
				LOG_RES.logger().debug("0205.0373", params);
			}
			// This may set null when the change flag is TRUE but no password was supplied, which
			// clears the sender's password. Persisting it is done separately in storePassword.
			sender.setPassword(inNewProps.password);
		}
	}

	private void updateFromName(final ObserverProps inNewProps, final ObserverProps inOrigProps) {
		assert (sender != null);
		String newName = null;
		boolean needToSet = false;
		if (nullOrEmpty(inNewProps.fromName)) {
			if (neitherNullNorEmpty(inOrigProps.fromName)) {
				// The user is trying to unset the property
				needToSet = true;
			}
		} else if (inNewProps.fromName.equals(inOrigProps.fromName) == false) {
			// new from name is proper but differs from persisted value
			needToSet = true;
			newName = inNewProps.fromName;
		}
		if (needToSet) {
			if (LOG_RES.logger().isDebugEnabled()) {
				final Object[] params = new Object[] { "from name", newName };
				LOG_RES.logger().debug("0205.0373", params);
			}
			sender.setFrom(newName);
		}
	}

	private void updateTlsFlag(final ObserverProps inProps) {
		assert (sender != null);
		if (inProps.enableTls != null) {
			final boolean newFlagValue = inProps.enableTls.booleanValue();
			if (LOG_RES.logger().isDebugEnabled()) {
				final Object[] params = new Object[] { "enableTls", newFlagValue };
				LOG_RES.logger().debug("0205.0373", params);
			}
			sender.setTLSEnabled(newFlagValue);
		}
	}

	/** Return TRUE if inProps contains any particular values.
	 * This method used to determine whether the caller is trying to >set< property values,
	 * or trying to clear-the-object.
	 * For caller efficiency, this method short-circuits after finding any updatedable property
	 * holding a value of particular interest.
	 */
	private boolean paramValuesPresent(final ObserverProps inProps) {
		// These are reference checks against the null or -1 defaults, so they mean "key was
		// present". An empty host string counts as present, but a password counts only when its
		// change flag is TRUE.
		final boolean hostPresent = (inProps.hostName != DEFAULT_STRING_PROP_VALUE);
		if (hostPresent) {
			return true; // short-circuit
		}
		final boolean portPresent = (inProps.port != DEFAULT_INT_PROP_VALUE);
		if (portPresent) {
			return true; // short-circuit
		}
		final boolean userPresent = (inProps.userName != DEFAULT_STRING_PROP_VALUE);
		if (userPresent) {
			return true; // short-circuit
		}
		final boolean pwPresent = notNullAndTrue(inProps.pwHasValue);
		if (pwPresent) {
			return true; // short-circuit
		}
		final boolean fromPresent = (inProps.fromName != DEFAULT_STRING_PROP_VALUE);
		if (fromPresent) {
			return true; // short-circuit
		}

		// We'll let the new use-TLS flag determine the results of this method
		final boolean useTlsPresent = (inProps.enableTls != DEFAULT_BOOLEAN_PROP_VALUE);
		return (useTlsPresent);
	}

	/** Return TRUE if inNewProps contains any particular values which are different than what is 
	 * already housed in inOrigProps.
	 * This method assumes inOrigProps contain the current values held by the SMTP email sender.
	 *<p>
	 * For caller efficiency, this method short-circuits after finding any updatedable property
	 * holding a value of particular interest.
	 *</p>
	 */
	private boolean paramValuesChanged(final ObserverProps inNewProps, final ObserverProps inOrigProps) {
		final boolean hostUpdated = updatedValue(inNewProps.hostName, inOrigProps.hostName);
		if (hostUpdated) {
			return true; // short-circuit
		}
		final boolean portUpdated = updatedValue(inNewProps.port, inOrigProps.port);
		if (portUpdated) {
			return true; // short-circuit
		}
		final boolean userUpdated = updatedValue(inNewProps.userName, inOrigProps.userName);
		if (userUpdated) {
			return true; // short-circuit
		}
		// If the 'update PW' flag is set, the password counts as updated, even if no password
		// is supplied (that means to clear the password).
		final boolean pwUpdated = notNullAndTrue(inNewProps.pwHasValue);
		if (pwUpdated) {
			return true; // short-circuit
		}
		final boolean fromUpdated = updatedValue(inNewProps.fromName, inOrigProps.fromName);
		if (fromUpdated) {
			return true; // short-circuit
		}

		// We'll let the new use-TLS flag determine the results of this method
		final boolean useTlsUpdated = updatedValue(inNewProps.enableTls, inOrigProps.enableTls);
		return useTlsUpdated;
	}

	private static boolean notNullAndTrue(final Boolean inBool) {
		return (inBool != null) && (inBool.booleanValue() == true);
	}

	/** Return TRUE if inStr is either NULL or an empty string, FALSE otherwise. */
	protected static boolean nullOrEmpty(final String inStr) {
		return (inStr == null) || (inStr.length() == 0);
	}

	/** Return TRUE if inStr is not NULL and does not have zero length. */
	protected static boolean neitherNullNorEmpty(final String inStr) {
		return (inStr != null) && (inStr.length() > 0);
	}

	private static final String DEFAULT_STRING_PROP_VALUE = null;
	private static final Boolean DEFAULT_BOOLEAN_PROP_VALUE = null;
	private static final int DEFAULT_INT_PROP_VALUE = -1;

	/** Return TRUE if inNewValue is not NULL and different from inOldValue. */
	private boolean updatedValue(final String inNewValue, final String inOldValue) {
		boolean rc = false;
		if (neitherNullNorEmpty(inNewValue)) {
			// compare against the old value:
			rc = (inNewValue.equals(inOldValue) == false);
		} else {
			// *if* the old value is not empty, then we'll count this as updating to NULL
			rc = neitherNullNorEmpty(inOldValue);
		}
		return rc;
	}

	/** Return TRUE if inNewValue is not NULL and different from inOldValue. */
	private boolean updatedValue(final Boolean inNewValue, final Boolean inOldValue) {
		boolean rc = false;
		if (inNewValue != null) {
			rc = (inNewValue.booleanValue() != inOldValue.booleanValue());
		}
		return rc;
	}

	/** Return TRUE if inNewValue is >= 0 and different from inOldValue. */
	private boolean updatedValue(final int inNewValue, final int inOldValue) {
		return (inNewValue >= 0) && (inNewValue != inOldValue);
	}

	/** 
	 * (Conditionally) store inProps.password via the password manager,
	 * unless the update-PW flag is not set.
	 * If the PW isn't set properly, or contains an empty String value, then this method
	 * will attempt to remove any record of any password for the SMTP sender.
	 */
	private void storePassword(final ObserverProps inProps) {
		if (notNullAndTrue(inProps.pwHasValue)) {
			final String newPw = inProps.password;
			if (neitherNullNorEmpty(newPw)) {
				// The sender's password is kept in the password manager under the same key as the
				// property.
				storePassword(PASSWORD_PROP_KEY, newPw);
			} else {
				removePasswordFromStorage();
			}
		}
	}

	private void storePassword(final String inHandle, final String inPw) {
		try {
			// A failed lookup or cast of the password manager bean is caught below and reported as
			// a message, like a storage failure.
			final IPasswordManager pwMgr = getPassMan();
			pwMgr.storePassword(inHandle, inPw);
		} catch (Exception e) {
			errorMsgs.add(e.toString());
		}
	}

	private void removePasswordFromStorage() {
		removePasswordFromStorage(PASSWORD_PROP_KEY);
	}

	private void removePasswordFromStorage(final String inHandle) {
		try {
			final IPasswordManager pwMgr = getPassMan();
			pwMgr.removePassword(inHandle);
		} catch (Exception e) {
			errorMsgs.add(e.toString());
		}
	}

	/** Remove any 'password' property from inProps. */
	private void removePasswordFrom(final Properties inProps) {
		if (inProps.containsKey(PASSWORD_PROP_KEY)) {
			inProps.remove(PASSWORD_PROP_KEY);
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// Private helper classes

	/** Properties source for (the email sender) Observer methods. */
	class ObserverProps {
		String hostName;
		String userName;
		String password;
		String fromName;
		int port;
		Boolean pwHasValue;
		Boolean enableTls;
		Boolean isActive;

		ObserverProps() {
			hostName = DEFAULT_STRING_PROP_VALUE;
			userName = DEFAULT_STRING_PROP_VALUE;
			password = DEFAULT_STRING_PROP_VALUE;
			fromName = DEFAULT_STRING_PROP_VALUE;

			port = DEFAULT_INT_PROP_VALUE;
			pwHasValue = DEFAULT_BOOLEAN_PROP_VALUE;
			enableTls = DEFAULT_BOOLEAN_PROP_VALUE;

			// isActive is deliberately left unset here.
		}

		/** Convert the current in-memory property values into a String representation. */
		String dump(final String inLabel) {
			final StringBuilder buff = new StringBuilder();
			buff.append(inLabel).append(NL);
			buff.append("..host: ").append(normalize(hostName)).append(NL);
			buff.append("..port: ").append(normalize(port)).append(NL);
			buff.append("..user: ").append(normalize(userName)).append(NL);
			buff.append("..password: not displayed").append(NL);
			buff.append("....pw has value? ").append(pwHasValue).append(NL);
			buff.append("..from: ").append(normalize(fromName)).append(NL);
			buff.append("..enableTLS: ").append(enableTls).append(NL);
			buff.append("..is active: ").append(isActive).append(NL);
			return buff.toString();
		}

		/** Normalize inStr for text display. If inStr is NULL, return a constant
		 * indicating it's unset. Otherwise, return inStr.
		 */
		String normalize(final String inStr) {
			return ((inStr == null) ? "not set" : inStr);
		}

		String normalize(final int inVal) {
			// Any negative port, including the -1 default, is shown as unset.
			return ((inVal < 0) ? "not set" : String.valueOf(inVal));
		}
	}

	///////////////////////////////////////////////////////////////////////////////

	/** Return the currently known defined EmailSender bean, or NULL if not set. */
	protected EmailSender getEmailSender() {
		if (sender == null) {
			final ConfigUtil beanHelper = ConfigUtil.getInstance();
			final Object bean = beanHelper.getBean(EmailSender.BEAN_NAME);
			// A successful lookup is cached. Otherwise sender stays null and the lookup is
			// repeated on the next call.
			if (bean instanceof EmailSender) {
				sender = (EmailSender)bean;
				if (LOG_RES.logger().isDebugEnabled()) {
					LOG_RES.logger().debug("0205.0365", bean);
				}
			} else {
				LOG_RES.logger().error("0205.0413", (bean == null) ? null : bean.getClass().getName());
			}
		}
		return sender;
	}

	/** Return the currently known defined password manager bean, or NULL if not set. */
	protected IPasswordManager getPassMan() {
		if (passMan == null) {
			final ConfigUtil beanHelper = ConfigUtil.getInstance();
			final Object bean = beanHelper.getBean(IPasswordManager.DEFAULT_NAME);
			if (LOG_RES.logger().isDebugEnabled()) {
				LOG_RES.logger().debug("0205.0375", bean);
			}
			passMan = (IPasswordManager)bean;
		}
		return passMan;
	}

}
