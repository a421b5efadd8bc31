// Stands in for the host server's com.wm.app.b2b.server.InvokeState: the state of the call the current thread runs.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSService;
import com.wm.security.ClientSecurityCredentials;

import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The state of one call: user, session, service, transport and private data. Each thread has a current one.
 */
public class InvokeState {

	private static final ThreadLocal<InvokeState> CURRENT = new ThreadLocal<InvokeState>();

	private User user;

	private Session session;

	private NSService service;

	private ProtocolInfoIf protocolInfo;

	private Locale locale;

	private boolean rgConnection;

	private ClientSecurityCredentials clientSecurityCredentials;

	private Object keyAndChain;

	private IData oAuthError;

	private final Map<String, Object> privateData = new HashMap<String, Object>();

	public static InvokeState getCurrentState() {
		return CURRENT.get();
	}

	public static void setCurrentState(InvokeState state) {
		if (state == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(state);
		}
	}

	/**
	 * Returns the user of the current call, or null.
	 */
	public static User getCurrentUser() {
		InvokeState state = getCurrentState();
		return state == null ? null : state.getUser();
	}

	/**
	 * Sets the user of the current call, creating the thread's state when there is none.
	 */
	public static void setCurrentUser(User user) {
		InvokeState state = getCurrentState();
		if (state == null) {
			state = new InvokeState();
			setCurrentState(state);
		}
		state.setUser(user);
	}

	public static NSService getCurrentService() {
		InvokeState state = getCurrentState();
		return state == null ? null : state.service;
	}

	public static Locale getCurrentLocale() {
		InvokeState state = getCurrentState();
		return state == null || state.locale == null ? Locale.getDefault() : state.locale;
	}

	/**
	 * Tells whether the current call came through a reverse gateway connection.
	 */
	public static boolean isRGConnection() {
		InvokeState state = getCurrentState();
		return state != null && state.rgConnection;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public void setService(NSService service) {
		this.service = service;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setRGConnection(boolean rgConnection) {
		this.rgConnection = rgConnection;
	}

	public ProtocolInfoIf getProtocolInfoIf() {
		return protocolInfo;
	}

	public void setProtocolInfoIf(ProtocolInfoIf protocolInfo) {
		this.protocolInfo = protocolInfo;
	}

	/**
	 * Returns the client connection's socket when the call came over HTTP, else null.
	 */
	public Socket getSocket() {
		return protocolInfo instanceof HTTPState ? ((HTTPState) protocolInfo).getSocket() : null;
	}

	public Object getPrivateData(String key) {
		return privateData.get(key);
	}

	public void setPrivateData(String key, Object value) {
		privateData.put(key, value);
	}

	public ClientSecurityCredentials getClientSecurityCredentials() {
		return clientSecurityCredentials;
	}

	public void setClientSecurityCredentials(ClientSecurityCredentials credentials) {
		this.clientSecurityCredentials = credentials;
	}

	/**
	 * Returns the private key and certificate chain for outbound SSL set for this call, or null.
	 */
	public Object getKeyAndChain() {
		return keyAndChain;
	}

	public void setKeyAndChain(Object keyAndChain) {
		this.keyAndChain = keyAndChain;
	}

	public IData getOAuthError() {
		return oAuthError;
	}

	public void setOAuthError(IData oAuthError) {
		this.oAuthError = oAuthError;
	}
}
