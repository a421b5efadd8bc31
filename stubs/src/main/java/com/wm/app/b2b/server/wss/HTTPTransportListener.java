// Stands in for the host server's com.wm.app.b2b.server.wss.HTTPTransportListener: feeds the server's HTTP web service requests to Axis2.
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.lang.ns.NSException;
import com.wm.net.HttpHeader;

import org.apache.axis2.AxisFault;
import org.apache.axis2.Constants;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisEngine;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.OutTransportInfo;
import org.apache.axis2.transport.TransportListener;
import org.apache.axis2.transport.http.CommonsHTTPTransportSender;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HTTPTransportUtils;
import org.apache.axis2.transport.http.server.AxisHttpRequest;
import org.apache.axis2.transport.http.server.AxisHttpResponse;
import org.apache.axis2.transport.http.util.RESTUtil;
import org.apache.axis2.util.MessageContextBuilder;
import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.AbstractHttpMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.List;
import java.util.Map;

/**
 * The Axis2 transport listener behind the server's "ws" directive: it receives the request from the server's own
 * HTTP listener ({@link #process(ProtocolState)}), runs it through Axis2 and writes the response into the state's
 * HTTP response. WSDL and XSD requests are answered by {@link #printServiceWSDL}.
 */
public class HTTPTransportListener implements TransportListener {

	protected ConfigurationContext configurationContext;

	protected TransportInDescription transportIn;

	/**
	 * A listener made after the server's start (as a package does to replace the server's one) serves the server's
	 * Axis2 configuration and its "http" transport until {@link #init} says otherwise.
	 */
	public HTTPTransportListener() {
		configurationContext = com.wm.app.b2b.server.Server.getAxisConfigContext();
		if (configurationContext != null) {
			transportIn = configurationContext.getAxisConfiguration().getTransportIn("http");
		}
	}

	public void init(ConfigurationContext context, TransportInDescription transportIn) throws AxisFault {
		this.configurationContext = context;
		this.transportIn = transportIn;
	}

	/** The server's listener owns the socket: nothing to start. */
	public void start() throws AxisFault {
	}

	public void stop() throws AxisFault {
	}

	public EndpointReference getEPRForService(String serviceName, String ip) throws AxisFault {
		EndpointReference[] eprs = getEPRsForService(serviceName, ip);
		return eprs == null || eprs.length == 0 ? null : eprs[0];
	}

	/**
	 * One address per enabled listener of this transport's protocol, at the address the listener is bound to.
	 */
	public EndpointReference[] getEPRsForService(String serviceName, String ip) throws AxisFault {
		String protocol = transportIn == null ? "http" : transportIn.getName();
		String path = configurationContext == null ? "ws" : configurationContext.getServiceContextPath();
		path = path.startsWith("/") ? path : "/" + path;
		java.util.List<EndpointReference> eprs = new java.util.ArrayList<EndpointReference>();
		for (ServerListenerIf listener : ListenerAdmin.listListeners()) {
			if (protocol.equalsIgnoreCase(listener.getProtocol()) && listener.isEnabled()) {
				String bindAddress = listener.getProperties().getString("bindAddress");
				eprs.add(new EndpointReference(protocol + "://" + (bindAddress != null ? bindAddress : ip) + ":"
						+ listener.getPort() + path + "/" + serviceName));
			}
		}
		return eprs.toArray(new EndpointReference[eprs.size()]);
	}

	public SessionContext getSessionContext(MessageContext context) {
		return null;
	}

	public void destroy() {
	}

	/**
	 * Runs the request through Axis2 and fills the response of the state.
	 *
	 * @return true
	 */
	public boolean process(ProtocolState state) throws IOException, AccessException {
		HttpHeader reqHdr = state.getReqHdr();
		String uri = state.getRequestUrl();
		String method = HttpHeader.getMethodName(reqHdr.getRequestType());
		RequestAdapter request = new RequestAdapter(method, uri, reqHdr, state.getRequest().getInputStream());
		ResponseAdapter response = new ResponseAdapter();
		MessageContext msgContext = configurationContext.createMessageContext();
		try {
			msgContext.setIncomingTransportName(transportIn.getName());
			msgContext.setTransportIn(transportIn);
			msgContext.setTransportOut(configurationContext.getAxisConfiguration().getTransportOut(
					transportIn.getName()));
			msgContext.setServerSide(true);
			msgContext.setTo(new EndpointReference(uri));
			msgContext.setFrom(new EndpointReference(state.getRemoteAddr()));
			msgContext.setProperty(MessageContext.REMOTE_ADDR, state.getRemoteAddr());
			msgContext.setProperty(MessageContext.TRANSPORT_HEADERS, reqHdr.getFieldsMap());
			msgContext.setProperty(Constants.OUT_TRANSPORT_INFO, response);
			msgContext.setProperty(MessageContext.TRANSPORT_OUT, response.getOutputStream());
			msgContext.setProperty(HTTPConstants.HTTP_METHOD, method);
			msgContext.setProperty(Constants.Configuration.HTTP_METHOD, method);
			String query = uri.indexOf('?') < 0 ? "" : uri.substring(uri.indexOf('?') + 1).toLowerCase();
			String contentType = reqHdr.getFieldValue("Content-Type");
			// the request's content type, as Axis2's HTTP front ends set it; none: empty
			msgContext.setProperty(Constants.Configuration.CONTENT_TYPE, contentType == null ? "" : contentType);
			if (("GET".equals(method) || "HEAD".equals(method))
					&& (query.equals("wsdl") || query.startsWith("wsdl=") || query.startsWith("xsd"))) {
				printServiceWSDL(uri, msgContext, request, response);
			} else if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
				String soapAction = reqHdr.getFieldValue("SOAPAction");
				HTTPTransportUtils.processHTTPPostRequest(msgContext, request.getInputStream(),
						response.getOutputStream(), contentType, soapAction, uri);
			} else {
				RESTUtil.processURLRequest(msgContext, response.getOutputStream(), contentType);
			}
			response.finish(msgContext, state.getResponse(), response.body.size() > 0 ? 200 : 202);
		} catch (NSException e) {
			throw new IOException(e);
		} catch (AxisFault fault) {
			sendFault(msgContext, fault, response);
			response.finish(msgContext, state.getResponse(), 500);
		}
		return true;
	}

	private void sendFault(MessageContext msgContext, AxisFault fault, ResponseAdapter response) throws AxisFault {
		response.body.reset();
		MessageContext faultContext = MessageContextBuilder.createFaultMessageContext(msgContext, fault);
		faultContext.setProperty(MessageContext.TRANSPORT_OUT, response.getOutputStream());
		faultContext.setProperty(Constants.OUT_TRANSPORT_INFO, response);
		AxisEngine.sendFault(faultContext);
	}

	/**
	 * Answers a WSDL ("?wsdl") or XSD ("?xsd=name") request for the service named by the last path segment.
	 */
	protected void printServiceWSDL(String uri, MessageContext msgContext, AxisHttpRequest request,
			AxisHttpResponse response) throws AccessException, AxisFault, SocketException, NSException {
		int q = uri.indexOf('?');
		String path = q < 0 ? uri : uri.substring(0, q);
		String name = path.substring(path.lastIndexOf('/') + 1);
		AxisService service = configurationContext.getAxisConfiguration().getServiceForActivation(name);
		if (service == null) {
			response.sendError(404, "Service not found: " + name);
			return;
		}
		response.setStatus(200);
		response.setContentType("text/xml");
		String query = q < 0 ? "" : uri.substring(q + 1);
		try {
			if (query.toLowerCase().startsWith("xsd")) {
				int eq = query.indexOf('=');
				service.printXSD(response.getOutputStream(), eq < 0 ? null : query.substring(eq + 1));
			} else {
				service.printWSDL(response.getOutputStream(), getHost(request));
			}
		} catch (IOException e) {
			throw AxisFault.makeFault(e);
		}
	}

	/**
	 * Returns the host name the client addressed (the Host field without port), or null.
	 */
	protected String getHost(AxisHttpRequest request) {
		Header host = request.getFirstHeader("Host");
		if (host == null) {
			return null;
		}
		String value = host.getValue();
		int colon = value.lastIndexOf(':');
		return colon > 0 && value.indexOf(']') < colon ? value.substring(0, colon) : value;
	}

	/**
	 * The server's "http" transport sender: Axis2's, which first writes the transport headers of a message that
	 * answers a request of this listener into the listener's response (a header without value as an empty one).
	 */
	public static class ResponseSender extends CommonsHTTPTransportSender {

		@Override
		public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
			Object response = msgContext.getProperty(Constants.OUT_TRANSPORT_INFO);
			Object headers = msgContext.getProperty(MessageContext.TRANSPORT_HEADERS);
			if (msgContext.isServerSide() && response instanceof ResponseAdapter && headers instanceof Map) {
				for (Map.Entry<?, ?> header : ((Map<?, ?>) headers).entrySet()) {
					if (header.getValue() == null || header.getValue() instanceof String) {
						((ResponseAdapter) response).addHeader(String.valueOf(header.getKey()), (String) header.getValue());
					}
				}
			}
			return super.invoke(msgContext);
		}
	}

	/**
	 * The server's dispatch of REST messages, first in the Dispatch phase: the dispatchers a package puts on the
	 * configuration context under "restMessagesDispatchers" look for the service and operation, in their order,
	 * until one answers ABORT (found).
	 */
	public static class RestDispatch extends AbstractHandler {

		public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
			Object dispatchers = msgContext.getConfigurationContext().getProperty("restMessagesDispatchers");
			if (msgContext.isDoingREST() && dispatchers instanceof List) {
				for (Object dispatcher : (List<?>) dispatchers) {
					if (((Handler) dispatcher).invoke(msgContext) == InvocationResponse.ABORT) {
						break;
					}
				}
			}
			return InvocationResponse.CONTINUE;
		}
	}

	/**
	 * The request as Axis2's HTTP request.
	 */
	private static class RequestAdapter extends AbstractHttpMessage implements AxisHttpRequest {

		private final String method;

		private final String uri;

		private final InputStream body;

		RequestAdapter(String method, String uri, HttpHeader header, InputStream body) {
			this.method = method;
			this.uri = uri;
			this.body = body;
			for (String[] line : header.getLines()) {
				addHeader(line[0], line[1]);
			}
		}

		public ProtocolVersion getProtocolVersion() {
			return HttpVersion.HTTP_1_1;
		}

		public String getMethod() {
			return method;
		}

		public String getRequestURI() {
			return uri;
		}

		public String getContentType() {
			Header type = getFirstHeader("Content-Type");
			return type == null ? null : type.getValue();
		}

		public InputStream getInputStream() {
			return body;
		}
	}

	/**
	 * Collects what Axis2 writes as the response.
	 */
	private static class ResponseAdapter extends AbstractHttpMessage implements AxisHttpResponse, OutTransportInfo {

		private final ByteArrayOutputStream body = new ByteArrayOutputStream();

		private int status = -1;

		private String message;

		private String contentType;

		public ProtocolVersion getProtocolVersion() {
			return HttpVersion.HTTP_1_1;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public void sendError(int status, String message) {
			this.status = status;
			this.message = message;
		}

		public void sendError(int status) {
			this.status = status;
		}

		public void setContentType(String contentType) {
			this.contentType = contentType;
		}

		public OutputStream getOutputStream() {
			return body;
		}

		/**
		 * Writes status, fields and body into the server's response. The status is, in this order: the one the
		 * message context's response code callback gives, the one set here, the one set on the message context,
		 * the default.
		 */
		void finish(MessageContext msgContext, HTTPResponse target, int defaultStatus) throws IOException {
			int code = status > 0 ? status : defaultStatus;
			Object statusProperty = msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
			if (status <= 0 && statusProperty instanceof Integer) {
				code = ((Integer) statusProperty).intValue();
			}
			Object callback = msgContext.getProperty(HTTPResponseCodeCallback.CALLBACK_PROPERTY);
			if (callback instanceof HTTPResponseCodeCallback) {
				HTTPResponseCodeCallback.ResponseCode responseCode = ((HTTPResponseCodeCallback) callback)
						.getResponseCode(msgContext);
				code = responseCode.getResponseCode();
				message = responseCode.getResponseMessage() != null ? responseCode.getResponseMessage() : message;
			}
			HttpHeader header = target.getHeader();
			header.setResponse(code, message != null ? message : code < 300 ? "OK" : "Error");
			for (Header field : getAllHeaders()) {
				header.addField(field.getName(), field.getValue());
			}
			if (contentType != null) {
				header.setField("Content-Type", contentType);
			}
			target.write(body.toByteArray());
		}
	}
}
