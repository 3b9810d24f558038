package com.zallador.cloudstreams;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;

import org.apache.axiom.om.util.UUIDGenerator;

/**
 * Spring bean that sets up a mock IS user and session on the current invoke state.
 * 
 */
public class ISInvokeStateMockBean {

	public static final String BEAN_NAME = "ISInvokeState";
	
	public static final String DEFAULT_SESSION_NAME = "MyCloudStreamsSession";

	/**
	 * Generated once when the class loads, so every instance in the JVM shares it.
	 */
	public static final String DEFAULT_SESSION_TOKEN = UUIDGenerator.getUUID();

	public static final String DEFAULT_USER_NAME = "MyCloudStreamsUser";

	private User user = null;

	private Session session = null;

	private String userName = null;

	private String sessionName = null;

	private String ssnid = null;

	public ISInvokeStateMockBean() {
		// Initialize the IS invoke state.
		new InvokeState();
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String username) {
		this.userName = username;
	}

	public String getSsnid() {
		return ssnid;
	}

	public void setSsnid(String ssnid) {
		this.ssnid = ssnid;
	}

	/**
	 * @return the sessionName
	 */
	public String getSessionName() {
		return sessionName;
	}

	/**
	 * @param sessionName
	 *            Name of the mock session; defaults to DEFAULT_SESSION_NAME when null.
	 */
	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	/**
	 * The user is created and made current only on the first call; a later setUserName does not
	 * change it.
	 */
	public User getUser() {
		if (user == null) {
			// Create a new IS User object and register it with the InvokeState component.
			if (userName == null) {
				userName = "mockUser";
			}
			user = new User(userName);
			InvokeState.setCurrentUser(user);
		}
		return user;
	}

	/**
	 * Created and made current on the first call only. A null ssnid gets a fresh UUID, and a null
	 * name falls back to DEFAULT_SESSION_NAME. The session timeout is 0.
	 */
	public Session getSession() {
		if (session == null) {
			if (ssnid == null) {
				// Generate a unique session id.
				ssnid = UUIDGenerator.getUUID();
			}
			if (sessionName == null) {
				sessionName = DEFAULT_SESSION_NAME;
			}
			long timeout = 0;
			session = new Session(ssnid, timeout, sessionName);
			InvokeState.setCurrentSession(session);
		}
		return session;
	}

	/**
	 * Sets the JAAS property before the user and session are created.
	 */
	public void init() throws Exception {
		System.setProperty("watt.server.security.useJAAS", "false");
		getUser();
		getSession();
	}

	/**
	 * Only drops this bean's references; the user and session already set on InvokeState stay
	 * current. The next getUser or getSession builds new ones with the kept names and ssnid.
	 */
	public void destroy() throws Exception {
		user = null;
		session = null;
	}

}
