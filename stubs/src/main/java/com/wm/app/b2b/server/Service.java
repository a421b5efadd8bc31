// Stands in for the host server's com.wm.app.b2b.server.Service: calls to the server's services.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.util.Values;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls services by folder and name. The services are the ones registered here (the stand-in has no namespace
 * of its own).
 */
public class Service {

	/**
	 * The body of a registered service: it reads and writes the pipeline.
	 */
	public interface Body {
		void invoke(IData pipeline) throws Exception;
	}

	private static final Map<String, Body> SERVICES = new ConcurrentHashMap<String, Body>();

	public static void register(String folder, String name, Body body) {
		SERVICES.put(folder + ":" + name, body);
	}

	/**
	 * Returns the session of the current call, or null.
	 */
	public static Session getSession() {
		InvokeState state = InvokeState.getCurrentState();
		return state == null ? null : state.getSession();
	}

	/**
	 * Runs the service on the pipeline and returns the pipeline.
	 */
	public static IData doInvoke(String folder, String name, IData pipeline) throws Exception {
		Body body = SERVICES.get(folder + ":" + name);
		if (body == null) {
			throw new ServiceException("Service not found: " + folder + ":" + name);
		}
		body.invoke(pipeline);
		return pipeline;
	}

	public static Values doInvoke(String folder, String name, Values pipeline) throws Exception {
		return Values.use(doInvoke(folder, name, (IData) pipeline));
	}
}
