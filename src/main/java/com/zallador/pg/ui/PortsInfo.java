package com.zallador.pg.ui;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.wss.PortRegistry;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;

/**
 * The class contains all information about various server ports
 * available to be added to the PG.
 */
public class PortsInfo {

    /**
     * Constant for "Regular" 
     */
    public static final String REGULAR_LISTENER = "Regular";

    /**
     * Constant for "regularinternal" 
     */
    public static final String REGULAR_INTERNAL_LISTENER = "regularinternal";


    /**
     * List containing all available HTTP ports
     */
    private List<String> availableHttpPorts = new ArrayList<String>();
    
    /**
     * List containing mediator enabled HTTP ports. 
     */
    private List<String> selectedHttpPorts;
    
    /**
     * List containing all available HTTPS ports
     */
    private List<String> availableHttpsPorts = new ArrayList<String>();
    
    /**
     * List containing mediator enabled HTTPS ports.
     */
    private List<String> selectedHttpsPorts;
    
    /**
     * The Logger object
     */
    public static final WmJournalLogger logger = (new PGLoggingResources(
            PGLoggingResources.LoggingFacility.CORE_RUNTIME)).logger();
    
    /**
     * The set containing listener keys for selected Mediator HTTP ports
     */
    private Set<String> httpKeys;
    
    /**
     * The set containing listener keys for selected Mediator HTTPS ports 
     */
    private Set<String> httpsKeys;
    
    /**
     * Map containing mapping between Listener Port to Listener Key.
     */
    private static Map<String, String> portToKeyMap = new HashMap<String, String>();
    
    
    /**
     * The lists stay empty until the background task started here has seen server startup and run
     * initPorts.
     */
    public PortsInfo() {
    	selectedHttpPorts = new ArrayList<String>();
    	selectedHttpsPorts = new ArrayList<String>();
    	waitAndInitPorts();
    }
    
    /**
     * Will wait for the Server Startup and the check on the available ports.
     */
    private void waitAndInitPorts() {
    	ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new ServerStartupListener()); 
		executor.shutdown();
    }
    
    /**
     * The method returns the set mediator HTTP ports in pg.properties file.
     *
     * @return the mediator http ports
     */
    private String[] getMediatorHttpPorts(Properties props) {
    	// An empty or missing "pg.http.ports" yields an empty array, never null.
    	String[] sortedPorts = new String[0];
        Object o = props.get("pg.http.ports");
        if (o != null && (o instanceof String)) {
			String ports = (String)o;
			if (StringUtils.isNotEmpty(ports)) {
				// Entries are split on "," only. An entry without ':' must parse as an integer
				// after trimming, otherwise NumberFormatException leaves initPorts.
				sortedPorts = sortEnabledPorts(ports.split(","));
				logger.debug("0050.0335", new Object[]{"HTTP", StringUtils.join(sortedPorts, ",")});
			}
        }
        return sortedPorts;
    }
    
    /**
     * The method returns mediator HTTPS ports in pg.properties file.
     *
     * @return the mediator https ports
     */
    private String[] getMediatorHttpsPorts(Properties props) {
    	String[] sortedPorts = new String[0];     
        Object o = props.get("pg.https.ports");
        if (o != null && (o instanceof String)) {
			String ports = (String)o;
			if (StringUtils.isNotEmpty(ports)) {
				sortedPorts = sortEnabledPorts(ports.split(","));
				logger.debug("0050.0335", new Object[]{"HTTPS", StringUtils.join(sortedPorts, ",")});
			}
        }
        return sortedPorts;
    }
    
	/**
	 * The method returns the listener port based on its type(Regular or Regular-Internal).
	 *
	 * @param listener the listener
	 * @return the regular or regular internal port
	 */
	private String getRegularOrRegularInternalPort(ServerListenerIf listener) {
		String portStr = null;
		if (listener != null && listener.isEnabled()) {
			if (isListenerType(listener, REGULAR_LISTENER)) {
				// A Regular listener is keyed by its bare port ("5555"). A regularinternal
				// listener is keyed by proxyHost plus port ("h:9090" for proxyHost h). Both are
				// recorded for getListener.
				portStr = listener.getPort() + "";
				portToKeyMap.put(portStr, listener.getKey());
			} else if (isListenerType(listener, REGULAR_INTERNAL_LISTENER)) {
				portStr = getListenerProperty(listener,"proxyHost") + ":" + listener.getPort();
                portToKeyMap.put(portStr, listener.getKey());
			}
		}
		return portStr;
	}
	
	/**
	 * The method returns true or false based on listener type.
	 *
	 * @param listener  listener port
	 * @param listenerType the listener type
	 * @return true, if is listener type
	 */
	private boolean isListenerType (ServerListenerIf listener, String listenerType) {
		String val = getListenerProperty(listener, "listenerType");
		// Listener types are compared case-insensitively.
		return ((val != null) && (val.equalsIgnoreCase(listenerType)));
	}
	
	/**
	 *The method returns listener property based on property key. 	
	 *
	 * @param listener the listener
	 * @param propName the prop name
	 * @return the listener property
	 */
	private String getListenerProperty(ServerListenerIf listener, String propName) {
		// "" is returned only when the listener has no properties. A missing name yields null.
		String value="";
		Values props = listener.getProperties();
		if(props !=null)
			value = (String)props.get(propName);
		return value;
	}
	
	/**
	 * The method initializes all the HTTP and HTTPS ports available.
	 */
	public void initPorts() {
		// Clearing first keeps repeated calls from piling up entries. httpKeys and httpsKeys are
		// replaced below instead.
		clearAll();
		/**
	     * Get list of all server listeners. Here we are only interested in 
	     * http and https listeners
	     */
		ServerListenerIf[] listeners = ListenerAdmin.listListeners();
        if (listeners != null) {
            for (ServerListenerIf l : listeners) {
            	logger.trace("0050.0336", new Object[]{l.getPort(), l.getKey(), l.getProtocol(), l.isEnabled()});
                // This pass fills portToKeyMap, which getListener below relies on, so it must come
                // before resolving the configured ports.
                String  port = getRegularOrRegularInternalPort(l);
                if (port != null) {
                	if (l.getProtocol().equalsIgnoreCase("http")) {
                		availableHttpPorts.add(port);
                	} else if (l.getProtocol().equalsIgnoreCase("https")) {
                		availableHttpsPorts.add(port);
                	}
                }
            }
        }
    	Properties props = PGPropertyPlaceholderConfigurer.getAllProperties();
    	String[] httpPorts = getMediatorHttpPorts(props);
    	httpKeys = new TreeSet<String>();
    	httpsKeys = new TreeSet<String>();
		if (httpPorts != null) {
    		for (String portVal : httpPorts) {
    			// Resolution goes by the port string through portToKeyMap. A configured port must
    			// match a string built in the pass above.
    			ServerListenerIf listener = getListener (portVal, "HTTP");
    			// Configured ports without an enabled listener are warned about and left out.
    			if((listener != null) && listener.isEnabled()) {
    				selectedHttpPorts.add(portVal);
    				httpKeys.add(listener.getKey());
    			} 
    			else {
    				logger.warn("0050.0337", new Object[]{"HTTP", portVal});
    			}
    		}
    	}
		String[] httpsPorts = getMediatorHttpsPorts(props);
		if (httpsPorts != null) {
    		for (String portVal : httpsPorts) {
    			ServerListenerIf listener = getListener (portVal, "HTTPS");
    			if((listener != null) && listener.isEnabled()) {
    				selectedHttpsPorts.add(portVal);
    				httpsKeys.add(listener.getKey());
    			} 
    			else {
    				logger.warn("0050.0337", new Object[]{"HTTPS", portVal});
    			}
    		}
    	}
        // The primary port is always selected. It is appended after the configured ports unless
        // already present.
        addPrimaryPort();
        // The TreeSet has already collapsed duplicate keys.
        String[] keys = httpKeys.toArray(new String[httpKeys.size()]);
        String[] sortedHTTPListenerPorts = sortListenerPorts(keys);
        logger.trace("0050.0340", new StrBuilder().appendWithSeparators(sortedHTTPListenerPorts,", ").toString());
        PortRegistry.setHttpPortKey(sortedHTTPListenerPorts);
    	
        keys  = httpsKeys.toArray(new String[httpsKeys.size()]);
        String[] sortedHTTPSListenerPorts = sortListenerPorts(keys);
        logger.trace("0050.0341", new StrBuilder().appendWithSeparators(sortedHTTPSListenerPorts,", ").toString());
        PortRegistry.setHttpsPortKey(sortedHTTPSListenerPorts);
        
	}

	/**
	 *  Sorting the new ENG ports according to the user input 
	 *  ex-- {a@6789:PORT2,b@7777,a@9999:PORT3}
	 *  @param keys keys to be sorted
	 *  @return final array of enabled ports in sorted order
	 */
	private static  String[] sortListenerPorts(String[] keys) {
		// Each key is split at its first '@'. Remainders holding another '@' come first in input
		// order, and the rest are sorted numerically. For example, {"a@9999","a@7777"} gives
		// {"a@7777","a@9999"}.
		List<String> unSortedPorts = new ArrayList<String>();
		List<String> sortedPorts = new ArrayList<String>();
		String listener = "";
		for (String  string : keys) {
			listener = string.substring(0,string.indexOf('@')+1);
			String port = string.substring(string.indexOf('@')+1);
			if(!port.contains("@")){
				// Numeric order puts 10000 after 9999, unlike string order.
				unSortedPorts.add(listener + Integer.parseInt(port.trim()));
			}
			else
				sortedPorts.add(listener + port);
		}
		Collections.sort(unSortedPorts, new Comparator<String>() {
			public int compare(String a, String b) {
				return Integer.valueOf(a.substring(a.indexOf('@')+1)).compareTo(Integer.valueOf(b.substring(b.indexOf('@')+1)));
			}
		});
		sortedPorts.addAll(unSortedPorts);
		// The output has one entry per key, so toArray fills this array exactly.
		String[] sortedListenerPorts = new String[keys.length];
		sortedListenerPorts = sortedPorts.toArray(sortedListenerPorts);
		return sortedListenerPorts;
	}
	 
	
	/**
	 * The method to add primary port to the list of HTTP/HTTPS ports.
	 */
	private void addPrimaryPort() {
		// Requires a primary listener, because its port, key and protocol are read without a null
		// check.
		ServerListenerIf primary = ListenerAdmin.getPrimaryListener();
		String port = primary.getPort() + "";
		String key = primary.getKey();
		String protocol = primary.getProtocol().toLowerCase();
		if (protocol.equals("http") &&
				(selectedHttpPorts.isEmpty() || !selectedHttpPorts.contains(port))) {
			logger.debug("0050.0342", new Object[]{"HTTP", port});
			selectedHttpPorts.add(port);
			httpKeys.add(key);
		} else if (protocol.equals("https") &&
				(selectedHttpsPorts.isEmpty() || !selectedHttpsPorts.contains(port))) {
			logger.debug("0050.0342", new Object[]{"HTTPS", port});
			selectedHttpsPorts.add(port);
			httpsKeys.add(key);
		}
	}
	
	/**
	 * portToKeyMap is static, so clearing it affects every instance.
	 */
	private void clearAll() {
		availableHttpPorts.clear();
		availableHttpsPorts.clear();
		selectedHttpPorts.clear();
		selectedHttpsPorts.clear();
		portToKeyMap.clear();
	}
	
	/**
	 * The method returns ServerListenerIf object for the specified port and protocol.
	 *
	 * @param portStr
	 *            string containing the port address listened by the server
	 * @param protocol
	 *            string containing the protocol associated with the port.
	 * @return the listener
	 */
	public static ServerListenerIf getListener(String portStr, String protocol) {
        // Returns null for an empty port, a port not in portToKeyMap, or a key with no current
        // listener. Keys are compared ignoring case.
        ServerListenerIf listener =null;
		if (StringUtils.isNotEmpty(portStr)) {
            String listenerKey = "";
			try {
                listenerKey = portToKeyMap.get(portStr);
				ServerListenerIf[] ifs = ListenerAdmin.listListeners();
                for (ServerListenerIf l : ifs) {
                    if (l.getKey().equalsIgnoreCase(listenerKey)) {
                        listener = l;
                        break;
                    }
                }
            } catch (NumberFormatException ex) {
                listener = null;
            }
        }
        return listener;
    }

	/**
	 * Returns the list of available HTTP ports that can be added to the mediator.
	 *
	 * @return the available http ports
	 */
	public List<String> getAvailableHttpPorts() {
		// A read-only view: callers see later rebuilds by initPorts but cannot change the list.
		return Collections.unmodifiableList(availableHttpPorts);
	}

	/**
	 * Returns the list of HTTP ports that mediator is configured to run.
	 *
	 * @return the selected http ports
	 */
	public List<String> getSelectedHttpPorts() {
		return Collections.unmodifiableList(selectedHttpPorts);
	}

	/**
	 * Returns the list of available HTTPS ports that can be added to the mediator.
	 *
	 * @return the available https ports
	 */
	public List<String> getAvailableHttpsPorts() {
		return Collections.unmodifiableList(availableHttpsPorts);
	}

	/**
	 * Returns the list of HTTPS ports that mediator is configured to run.
	 *
	 * @return the selected https ports
	 */
	public List<String> getSelectedHttpsPorts() {
		return Collections.unmodifiableList(selectedHttpsPorts);
	}
	
	
	/**
	 * The Class ServerStartupListener.
	 */
	class ServerStartupListener implements Runnable {

		@Override
		public void run() {
			logger.trace("0050.0338");
			// Blocks this background thread until the server has started, so listeners exist
			// before ports are read.
			Server.waitForStartup();
			logger.trace("0050.0339");
            initPorts();
		}

	}
	
	
	/**
	 * Sorts the given ports: host:port entries first, then the numeric ports in ascending order.
	 * @param str the ports to sort
	 * @return the sorted ports
	 */
	private String[] sortEnabledPorts(String[] str)
	{
		List<Integer> unSortedPorts = new ArrayList<Integer>();
		List<String> sortedPorts = new ArrayList<String>();
		ArrayList<String> egPorts = new ArrayList<String>();
		for (String port : str) {
			// Entries with ':' are kept first in input order, and plain ports are sorted
			// numerically. For example, {"8080"," 5555","h:9090"} gives {"h:9090","5555","8080"},
			// with whitespace trimmed.
			if(!port.contains(":")){
				unSortedPorts.add(Integer.parseInt(port.trim()));
			}
			else
				egPorts.add(port);
		}
		for(String egPort : egPorts){
			sortedPorts.add(egPort);	
		}
		Collections.sort(unSortedPorts);
		for (Integer integer : unSortedPorts) {
			sortedPorts.add(integer.toString());	
		}        
		String[] sortedListenerPorts = new String[str.length];
		sortedListenerPorts = sortedPorts.toArray(sortedListenerPorts);
		return sortedListenerPorts;
	}

		
}
