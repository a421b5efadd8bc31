/*
 * Builds the externally visible endpoint URLs of a service for the HTTP and HTTPS transports it
 * enables. The public obtainServiceUrls joins "/" plus the directive with the path from
 * obtainServicePath. For each enabled transport the private overload either uses the Axis2
 * transport's redirectLocation parameter or, failing that, builds one URL per registered listener,
 * with the host resolved by getHostName. The directive field is shared state read on every call,
 * so setDirective should run before URLs are requested.
 */
package com.zallador.pg.axisfree;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.service.Service;
import com.zallador.pg.util.UrlDispatcher;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.wss.PortRegistry;
import com.wm.util.Config;
import com.wm.util.Values;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.util.Utils;

public class DefaultUrlDispatcher implements UrlDispatcher {
	
	private String directive;
	
	public DefaultUrlDispatcher(){}
	
	public List<URL> obtainServiceUrls(Service service) 
	{
		List<URL> urls = new ArrayList<URL>();
		// With directive "mediator", service URL "a", display name "Svc" and version "1.0", path
		// becomes "/mediator/a/Svc/1.0".
		String context = "/" + getDirective();
		String servicePath = obtainServicePath(service);
		String path = context + servicePath;
        ArrayList<String> transports = service.getTransports();
        // The value "all" enables both this block and the HTTPS block below, so such a service
        // gets URLs from both listener sets.
        if(transports.contains("http") || transports.contains("all"))
        {
        	ServerListenerIf[] listeners = PortRegistry.getHttpListener(true);
        	urls.addAll(obtainServiceUrls(listeners, path, "http"));
        }
        if(transports.contains("https") || transports.contains("all"))
        {
        	ServerListenerIf[] listeners = PortRegistry.getHttpsListener(true);
        	urls.addAll(obtainServiceUrls(listeners, path, "https"));
        }
        return urls;
	}
	
	/**
	 * The context argument receives the full path built by the public method, not just the
	 * directive.
	 */
	private List<URL> obtainServiceUrls(ServerListenerIf[] listeners, String context, String transport)
	{
	    List<URL> urls = new ArrayList<URL>();
	    TransportInDescription trIn = PolicyGateway.getAxisConfiguration().getTransportIn(transport);
	    if (trIn != null)
	    {
	        Parameter redirectLocationParam = trIn.getParameter("redirectLocation");
	        if (redirectLocationParam != null) {
	          try
	          {
	            String redirectLocaton = VersioningUtils.removeTrailingSlash(redirectLocationParam.getValue().toString());
	            URL url = new URL(redirectLocaton + context);
	            urls.add(url);
	          }
	          catch (MalformedURLException e)
	          {
	            Server.logError(e);
	          }
	          
	        }
	    }
	    // Listener URLs are built only when no redirect URL was added, which includes a malformed
	    // redirectLocation value.
	    if (urls.isEmpty()) {
	        String ipAddress = getIpAddress();
	        for(ServerListenerIf listener:listeners)
	        {
	          // The address from getIpAddress is the default host, used unless the listener's bind
	          // address or the current socket gives another.
	          String hostName = getHostName(listener, ipAddress);
	          int port = listener.getPort();
	          try
	          {
	            URL url = new URL(listener.getProtocol(), hostName, port, context);
	            urls.add(url);
	          }
	          catch (MalformedURLException e)
	          {
	            Server.logError(e);
	          }
	        }
	    }
	    return urls;
	}

	public String obtainServicePath(Service service) 
	{
	    // Without a service URL the result is just "/Svc/1.0" for name "Svc" and version "1.0".
	    String path = "/";
	    if (service.getUrl() != null) {
	      path = path + service.getUrl() + "/";
	    }
        path = path + service.getDisplayName();
        path = path + "/" + service.getDisplayVersion();
        return path;
	}
	
	private String getIpAddress() 
	{
		// If the lookup throws, the empty string is returned and becomes the default host name.
		String ipAddress = "";
		try
		{
			ipAddress = Utils.getIpAddress(PolicyGateway.getAxisConfiguration());
		} 
		catch (SocketException e) {
			e.printStackTrace();
		}
		return ipAddress;
	}
	
	  private static String getHostName(ServerListenerIf listener, String hostName)
	  {
	    Values properties = listener.getProperties();
	    String bindAddress = properties.getString("bindAddress");
	    // Without a bind address, the host comes from the current HTTP request's local socket
	    // address, else the default passed in.
	    if (bindAddress == null)
	    {
	      InvokeState state = InvokeState.getCurrentState();
	      if (state != null && state.getProtocolInfoIf() instanceof HTTPState)
	      {
	        HTTPState httpState = (HTTPState)state.getProtocolInfoIf();
	        if (httpState.getSocket() != null) {
	          hostName = httpState.getSocket().getLocalAddress().getCanonicalHostName();
	        }
	      }
	      // A null or "localhost" host is replaced by the canonical name of the address returned
	      // by Config.getLocalHost.
	      if ((hostName == null) || (hostName.equalsIgnoreCase("localhost"))) {
	        try
	        {
	          hostName = Config.getLocalHost().getCanonicalHostName();
	        }
	        catch (UnknownHostException e)
	        {
	          Server.logError(e);
	        }
	      }
	    }
	    else
	    {
	      try
	      {
	        // A configured bind address takes precedence over the request socket and the default
	        // address.
	        hostName = InetAddress.getByName(bindAddress).getCanonicalHostName();
	      }
	      catch (UnknownHostException e)
	      {
	        Server.logError(e);
	      }
	    }
	    return hostName;
	  }

	public String getDirective() {
		return directive;
	}

	public void setDirective(String directive) {
		// Null, empty, or any value containing the literal text pg.mediator.directive falls back
		// to "mediator".
		if (directive == null || directive.isEmpty() || directive.indexOf("pg.mediator.directive") != -1)
		{
			this.directive = "mediator";
		}
		else
		{
			this.directive = directive;
		}
	}

}
