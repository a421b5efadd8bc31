// Stands in for the host server's com.wm.app.b2b.server.Session: a client session holding named objects.
package com.wm.app.b2b.server;

import com.wm.net.HttpContext;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A client session: an id and named objects kept across calls.
 */
public class Session {

	private final String sessionID;

	private final Map<String, Object> objects = new ConcurrentHashMap<String, Object>();

	public Session() {
		this(UUID.randomUUID().toString());
	}

	public Session(String sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * Returns the HTTP client context of the current session, kept under "http-ctx"; a new one when asked for,
	 * when there is no session or when the session holds none (then it is kept there).
	 *
	 * @param createNew true for a context not kept in the session
	 * @param name the name of the caller (unused)
	 */
	public static HttpContext getHttpContext(boolean createNew, String name) {
		Session session = Service.getSession();
		if (createNew || session == null) {
			return new HttpContext();
		}
		HttpContext context = (HttpContext) session.get("http-ctx");
		if (context == null) {
			context = new HttpContext();
			session.put("http-ctx", context);
		}
		return context;
	}

	public String getSessionID() {
		return sessionID;
	}

	public Object get(String key) {
		return objects.get(key);
	}

	public void put(String key, Object value) {
		objects.put(key, value);
	}

	public void remove(String key) {
		objects.remove(key);
	}
}
