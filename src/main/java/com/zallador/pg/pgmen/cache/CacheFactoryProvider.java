/*
 * Picks and builds the process-wide cache factory, which is either Ignite-based or Ehcache-based.
 * Setters fill the Ignite and Terracotta settings first, then initialize() chooses a backend, and
 * only after that does getCacheFactory() return a non-null factory, which
 * CacheManager.initCacheFactory fetches through BEAN_NAME. Ignite is used only when
 * isIgniteConfigured accepts the settings. If Ignite startup throws a RuntimeException, the code
 * falls back to standalone Ehcache and, depending on the configured action, hands "shutdown" or
 * "quiesce" to the cluster failure handler. Ehcache setup parses the distributed cache config
 * file, rewrites it for clustered or local use, writes it back through the config writer, and
 * builds the Ehcache manager from it.
 */
package com.zallador.pg.pgmen.cache;

import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.ehcache.EhcacheCacheFactory;
import com.zallador.pg.pgmen.cache.ignite.IgniteCacheFactory;
import com.zallador.pg.pgmen.cache.ignite.IgniteLoggerAdapter;
import com.zallador.pg.utils.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.config.TerracottaClientConfiguration;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.configuration.TransactionConfiguration;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.kubernetes.TcpDiscoveryKubernetesIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;

public class CacheFactoryProvider
{
    /**
     * CacheManager.initCacheFactory looks this provider up in the bean provider under this key, so
     * renaming it breaks that lookup.
     */
    public final static String BEAN_NAME = "cacheFactoryProvider";

    private static GatewayLoggingResources LOG_RES = new GatewayLoggingResources(CacheFactoryProvider.class, ILoggerProvider.LoggingFacility.CACHING);

    /**
     * Timeout and frequency defaults are in milliseconds: 1000 * 30 is 30 seconds, and the metrics
     * log default 1000 * 300 is 5 minutes.
     */
    private static final int IGNITE_FAILURE_DETECTION_TIMEOUT_DEFAULT = 1000 * 30;
    private static final int IGNITE_SOCKET_TIMEOUT_DEFAULT            = 1000 * 30;
    private static final int IGNITE_ACK_TIMEOUT_DEFAULT               = 1000 * 30;
    private static final int IGNITE_METRICS_LOG_FREQUENCY_DEFAULT     = 1000 * 300;
    private static final int IGNITE_METRICS_UPDATE_FREQUENCY_DEFAULT  = 1000 * 30;
    /**
     * Passed unchanged to the discovery SPI's statistics print frequency unless a setter replaces
     * it.
     */
    private static final int IGNITE_STATISTICS_PRINT_FREQUENCY_DEFAULT= 0;

    // action to take when ignite cluster info is present, but startup of the ignite node fails
    public static final String ACTION_ON_STARTUP_ERROR_STANDALONE = "standalone";
    /**
     * initialize compares these with equals, so matching is case-sensitive, and any other value,
     * including "standalone" itself, ends in the plain standalone branch.
     */
    public static final String ACTION_ON_STARTUP_ERROR_SHUTDOWN   = "shutdown";
    public static final String ACTION_ON_STARTUP_ERROR_QUIESCE    = "quiesce";

    // bigmemory parameters
    private boolean tsa_isBigMemoryLicensed;
    /**
     * setupEhcache configures distributed Terracotta caches only when both this flag and the
     * licensed flag are true; setupStandalone clears both before calling it.
     */
    private boolean tsa_isCurrentlyClustered;
    private String tsa_Urls;
    private File   tsa_distributedCacheConfigFile;
    private BiConsumer<Configuration, File> tsa_configWriter; // so we can write the updated cache config to distributedCacheConfigFile
    
    // ignite parameters
    private String ignite_clusterAware;
    private String ignite_clusterName;
    private String ignite_actionOnStartupError;
    private String ignite_discoveryPort;

    private String ignite_communicationPort;
    private String ignite_k8sServiceName;
    private String ignite_k8sNamespace;
    private String ignite_hostnames;
    /**
     * isIgniteConfigured overwrites this from the string discovery port, so a value given through
     * the int setter lasts only if that parsing step is never reached.
     */
    private int ignite_discoveryPortNumber;
    private int ignite_communicationPortNumber;
    /**
     * Number of extra ports tried above each base port. At 0, getIgniteHostnames leaves entries
     * unchanged; setupIgnite rejects negative values.
     */
    private int ignite_portRange;

    // config for Ignite failure detection
    private long ignite_failureDetectionTimeout = IGNITE_FAILURE_DETECTION_TIMEOUT_DEFAULT;
    private int ignite_socketTimeout = IGNITE_SOCKET_TIMEOUT_DEFAULT;
    private int ignite_ackTimeout = IGNITE_ACK_TIMEOUT_DEFAULT;
    // config for Ignite metrics
    private int ignite_metricsLogFrequency = IGNITE_METRICS_LOG_FREQUENCY_DEFAULT;
    private int ignite_metricsUpdateFrequency = IGNITE_METRICS_UPDATE_FREQUENCY_DEFAULT;
    private int ignite_statisticsPrintFrequency = IGNITE_STATISTICS_PRINT_FREQUENCY_DEFAULT;
    
    // function to handle various failure cluster failure prevention situations
    private Consumer<String> ignite_clusterFailureHandler;
    private boolean ignitePendingRestart;
    

    public void setIgniteFailureDetectionTimeout(long failureDetectionTimeout) {
        this.ignite_failureDetectionTimeout = failureDetectionTimeout;
    }

    public void setIgniteSocketTimeout(int socketTimeout) {
        this.ignite_socketTimeout = socketTimeout;
    }

    public void setIgniteAckTimeout(int ackTimeout) {
        this.ignite_ackTimeout = ackTimeout;
    }
    public void setIgniteMetricsLogFrequency(int metricsLogFrequency) {
        this.ignite_metricsLogFrequency = metricsLogFrequency;
    }
    public void setIgniteMetricsUpdateFrequency(int metricsUpdateFrequency) {
        this.ignite_metricsUpdateFrequency = metricsUpdateFrequency;
    }
    public void setIgniteStatisticsPrintFrequency(int statisticsPrintFrequency) {
        this.ignite_statisticsPrintFrequency = statisticsPrintFrequency;
    }


    public void setBigMemoryLicensed(boolean isBigMemoryLicensed) {
        tsa_isBigMemoryLicensed = isBigMemoryLicensed;
    }

    public void setCurrentlyClustered(boolean isCurrentlyClustered) {
        tsa_isCurrentlyClustered = isCurrentlyClustered;
    }

    public void setDistributedCacheConfigFile(File distributedCacheConfigFile) {
        tsa_distributedCacheConfigFile = distributedCacheConfigFile;
    }
    
    public void setConfigWriter(BiConsumer<Configuration, File> configWriter) {
        tsa_configWriter = configWriter;
    }

    public void setTsaUrls(String tsaURLs) {
        tsa_Urls = tsaURLs;
    }

    public void setIgniteClusterAware(String clusterAware)
    {
        ignite_clusterAware = clusterAware;
    }

    public void setIgniteClusterName(String clusterName)
    {
        ignite_clusterName = clusterName;
    }

    public void setIgniteActionOnStartupError(String actionOnStartupError)
    {
        // Null or empty input becomes "standalone". If this setter is never called, the field
        // stays null, and initialize also takes the standalone branch.
        ignite_actionOnStartupError = StringUtils.isEmpty(actionOnStartupError) ? ACTION_ON_STARTUP_ERROR_STANDALONE : actionOnStartupError;
    }
    
    public void setIgniteDiscoveryPort(String discoveryPort)
    {
        ignite_discoveryPort = discoveryPort;
    }
    public void setIgniteDiscoveryPortNumber(int discoveryPort)
    {
        ignite_discoveryPortNumber = discoveryPort;
    }
        
    public void setIgniteCommunicationPort(String communicationPort)
    {
        ignite_communicationPort = communicationPort;
    }

    public void setIgnitePortRange(int portRange)
    {
        ignite_portRange = portRange;
    }
    public void setIgniteK8sServiceName(String k8sServiceName)
    {
        ignite_k8sServiceName = k8sServiceName;
    }
    public void setIgniteK8sNamespace(String k8sNamespace)
    {
        ignite_k8sNamespace = k8sNamespace;
    }


    public void setIgniteHostnames(String hostnames)
    {
        ignite_hostnames = hostnames;
    }
    

    public boolean isIgnitePendingRestart() {
        return ignitePendingRestart;
    }
    
    public void setIgnitePendingRestart(boolean ignitePendingRestart) {
        this.ignitePendingRestart = ignitePendingRestart;
    }
    
    public void setIgniteClusterFailureHandler(Consumer<String> igniteClusterFailureHandler) {
        this.ignite_clusterFailureHandler = igniteClusterFailureHandler;
    }

    private CacheFactory cacheFactory;

    /**
     * Null until initialize has run; after an Ignite startup failure it holds the Ehcache factory
     * built by setupStandalone.
     */
    public CacheFactory getCacheFactory()
    {
        return cacheFactory;
    }

    /**
     * Any checked exception, and any runtime exception from the Ehcache path, propagates to the
     * caller; only RuntimeExceptions thrown on the Ignite path trigger the fallback below. A port
     * of 80, for example, passes isIgniteConfigured but fails verifyPortNumber inside setupIgnite,
     * so it lands in the catch block.
     */
    public void initialize() throws Exception
    {
        if (isIgniteConfigured())
        {
            try
            {
                // The factory has to exist before setupIgnite, because setupIgnite casts this
                // field to IgniteCacheFactory to hand it the started runtime.
                cacheFactory = new IgniteCacheFactory();
                setupIgnite();
            }
            catch(RuntimeException e)
            {
                // startup failure. one of the ways out is to switch to standalone mode
                LOG_RES.logger().fatal("0012.0010", e);
                if (ACTION_ON_STARTUP_ERROR_SHUTDOWN.equals(ignite_actionOnStartupError))
                {
                    // shutdown ASAP after switching to standalone mode
                    LOG_RES.logger().info("0012.0011");
                    // setupStandalone replaces the Ignite factory first, so the handler runs with
                    // a working Ehcache factory already in place.
                    setupStandalone();
                    ignite_clusterFailureHandler.accept(ACTION_ON_STARTUP_ERROR_SHUTDOWN);
                }
                else if (ACTION_ON_STARTUP_ERROR_QUIESCE.equals(ignite_actionOnStartupError))
                {
                    LOG_RES.logger().info("0012.0013");
                    setupStandalone();
                    // put into quiesce-mode
                    ignite_clusterFailureHandler.accept(ACTION_ON_STARTUP_ERROR_QUIESCE);
                }
                else
                {
                    LOG_RES.logger().info("0012.0014");
                    // possible/likely to cause unexpected results, as the caches differ
                    setupStandalone();
                }
            }
        }
        else
        {
            cacheFactory = new EhcacheCacheFactory();
            setupEhcache();
        }
    }

    /**
     * Clearing both Terracotta flags forces setupEhcache into its local branch, even where
     * distributed caching was licensed and configured.
     */
    private void setupStandalone()
    {
        tsa_isBigMemoryLicensed = false;
        tsa_isCurrentlyClustered = false;

        cacheFactory = new EhcacheCacheFactory();
        setupEhcache();
    }

    /**
     * All checks must pass. Cluster awareness must be the string "true" (any case), the name and
     * both ports must be non-empty, and both ports must parse as integers. After that, either the
     * Kubernetes service and namespace are both set, or a non-empty host list has no empty
     * entries.
     */
    private boolean isIgniteConfigured()
    {
        // need to specify all the attributes etc. beneath ignite tag when clustering
        if (!"true".equalsIgnoreCase(ignite_clusterAware))
        {
            return false;
        }
        if (   Strings.isEmpty(ignite_clusterName)
            || Strings.isEmpty(ignite_discoveryPort)
            || Strings.isEmpty(ignite_communicationPort))
        {
            return false;
        }
        try
        {
            ignite_discoveryPortNumber = Integer.valueOf(ignite_discoveryPort) ;
        }
        catch(NumberFormatException e)
        {
            LOG_RES.logger().warn("0012.0016", ignite_discoveryPort);
            return false;
        }
        try
        {
            ignite_communicationPortNumber = Integer.valueOf(ignite_communicationPort) ;
        }
        catch(NumberFormatException e)
        {
            LOG_RES.logger().warn("0012.0017", ignite_communicationPort);
            return false;
        }

        // A Kubernetes pair skips the host-list check entirely, matching the IP-finder choice in
        // igniteConfiguration.
        if (!Strings.isEmpty(ignite_k8sServiceName) && !Strings.isEmpty(ignite_k8sNamespace))
        {
        	return true;
        }

        // Called only after both ports are parsed, so any port ranges appended to host names use
        // the parsed discovery port.
        List<String> hostnames = getIgniteHostnames();
        if (hostnames.isEmpty())
        {
        	return false;
        }
        else
        {
            // String.split drops trailing empty strings, so "a,b," yields two entries and passes,
            // while an inner gap as in "a,,b" yields an empty entry that is passed to
            // Strings.isEmpty.
            for(String hostname : hostnames)
            {
                if (Strings.isEmpty(hostname))
                {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * obtain the ignite hostname list from the configured ignite_hostnames value
     * the list may consist of host names or host:port combinations, either comma-separated, with one port number as in:
     * node1.example:45600,node2.example:45600
     * node1.example,node2.example
     * or it consist of an equivalent comma separated list of items like node1.example or hostname:port
     * @return list
     */
    public List<String> getIgniteHostnames()
    {
        if (!Strings.isEmpty(ignite_hostnames))
        {
            String[] hostnameArray = ignite_hostnames.split(",");
            List<String> hostnameList = new ArrayList<>();
            for (String hostname: hostnameArray)
            {
                // Entries that already contain ":" are kept as given, and empty entries are added
                // unchanged. With discovery port 47500 and range 10, "node1" becomes
                // "node1:47500..47510", while "node2:47600" stays as it is.
                if (ignite_portRange != 0)
                {
                    // if a port range is given, we append the discovery port range to the hostname
                    // we only do this if the hostname does not specify the port and it is not empty
                    if (!hostname.isEmpty() && !hostname.contains(":"))
                    {
                        hostname = hostname + ":" +
                                (ignite_discoveryPortNumber) + ".." +
                                (ignite_discoveryPortNumber + ignite_portRange);
                        LOG_RES.logger().debugString("adapted Ignite host name with port range: " + hostname);
                    }
                }
                hostnameList.add(hostname);
            }


            // Returns a new list on each call; entries are not trimmed, so surrounding spaces stay
            // part of the address.
            return hostnameList;
        }
        return Collections.emptyList();
    }

    /**
     * Port and range checks throw IllegalArgumentException before anything starts, which lets
     * initialize fall back without a half-started node.
     */
    private void setupIgnite()
    {
        LOG_RES.logger().info("0012.0009");

        verifyPortNumber("discoveryPort", ignite_discoveryPortNumber);
        verifyPortNumber("communicationPort", ignite_communicationPortNumber);

        if (ignite_portRange < 0)
            throw new IllegalArgumentException("Port range needs to be a non-negative number");

        // Disable the Ignite update notifier
        System.setProperty("IGNITE_UPDATE_NOTIFIER", "false");

        String hostname = obtainHostname();
        IgniteConfiguration config = igniteConfiguration(hostname);

        // Ignition.start reports failures as IgniteException, a RuntimeException, so a failed join
        // also reaches the fallback in initialize.
        Ignite igniteRuntime = Ignition.start(config);
        IgniteCacheFactory igniteCacheFactory = (IgniteCacheFactory)cacheFactory;
        igniteCacheFactory.setIgniteRuntime(igniteRuntime);
        // init runs only after the runtime is set on the factory.
        igniteCacheFactory.init();
    }

    /** 
     * create the Ignite configuration provided with hostname, which is either still empty or
     * already set by an administrator) 
     * @param hostname if not empty, provides the setting for the ignite Host name
     * @return Ignite configuration
     */
    public IgniteConfiguration igniteConfiguration(String hostname)
    {
        IgniteConfiguration config = new IgniteConfiguration();
        // configure Ignite to use our own logger adapter facade
        config.setGridLogger(new IgniteLoggerAdapter());
        // Ignite records only the event types listed here.
        config.setIncludeEventTypes(new int[]{63, 65});

        // disable the client connector and the connector
        config.setClientConnectorConfiguration(null);
        config.setConnectorConfiguration(null);

        // log metrics according to period defined in config
        config.setMetricsLogFrequency(ignite_metricsLogFrequency);
        config.setMetricsUpdateFrequency(ignite_metricsUpdateFrequency);

        // place the Ignite work dir under ./work/ignite
        Path igniteWorkPath = Paths.get(".","work","ignite").normalize().toAbsolutePath();
        config.setWorkDirectory(igniteWorkPath.toString());

        TransactionConfiguration txCfg = new TransactionConfiguration();
        // 10 seconds
        txCfg.setTxTimeoutOnPartitionMapExchange(10000);
        config.setTransactionConfiguration(txCfg);

        TcpDiscoverySpi discoverySpi = new TcpDiscoverySpi();
        // set discovery port for host
        discoverySpi.setLocalPort(ignite_discoveryPortNumber);
        // The same range applies to the communication SPI below, so both listeners try base port
        // through base port plus range.
        discoverySpi.setLocalPortRange(ignite_portRange);
        
        // Both Kubernetes values must be set to use the Kubernetes finder; otherwise the static
        // finder gets the list from getIgniteHostnames, including any appended port ranges.
        if (!Strings.isEmpty(ignite_k8sNamespace) && !Strings.isEmpty(ignite_k8sServiceName))
        {
        	TcpDiscoveryKubernetesIpFinder k8sIpFinder = new TcpDiscoveryKubernetesIpFinder();
        	k8sIpFinder.setNamespace(ignite_k8sNamespace);
        	k8sIpFinder.setServiceName(ignite_k8sServiceName);
            k8sIpFinder.setShared(true);
            k8sIpFinder.includeNotReadyAddresses(true); // include pods that are not ready
        	discoverySpi.setIpFinder(k8sIpFinder);
        }
        else
        {
        	TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
        	ipFinder.setAddresses(getIgniteHostnames());
        	ipFinder.setShared(true);
        	discoverySpi.setIpFinder(ipFinder);
        }
        discoverySpi.setSocketTimeout(ignite_socketTimeout);
        discoverySpi.setAckTimeout(ignite_ackTimeout);
        discoverySpi.setStatisticsPrintFrequency(ignite_statisticsPrintFrequency);
        
        // A null or empty hostname from obtainHostname leaves the local host unset, and Ignite
        // applies its own default.
        if ((hostname != null) && (!hostname.isEmpty())) {
            config.setLocalHost(hostname);
        }

        config.setDiscoverySpi(discoverySpi);

        TcpCommunicationSpi communicationSpi = new TcpCommunicationSpi();
        communicationSpi.setLocalPort(ignite_communicationPortNumber);
        communicationSpi.setLocalPortRange(ignite_portRange);
        communicationSpi.setSharedMemoryPort(-1); // disable shared memory communication

        config.setCommunicationSpi(communicationSpi);

        // The values from the failure-detection setters are applied here, and the SPI timeouts
        // above come from their own setters.
        config.setFailureDetectionTimeout(ignite_failureDetectionTimeout);
        return config;
    }
    
    /**
     * Bounds are inclusive: 1024 and 65535 pass, and 1023 or 65536 throws.
     */
    private void verifyPortNumber(String portName, int portNumber)
    {
        if ((portNumber < 1024) || (portNumber > 65535))
            throw new IllegalArgumentException(portName + " needs to be a number in the range 1024..65535");
    }

    // TODO: if this functionality proves to be needed elsewhere, it would have to be encapsulated into a suited utility class
    private String obtainHostname()
    {
        try
        {
            String[] command;
            if (SystemUtils.IS_OS_LINUX)
                command = new String[]{"cat", "/proc/sys/kernel/hostname"};
            else
                command = new String[]{"hostname"};

            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(true);
            Process process = pb.start();

            // Waits at most 10 seconds. On a timeout, rc is set to -1 instead of calling
            // exitValue, which would throw for a running process.
            boolean finished = process.waitFor(10, TimeUnit.SECONDS);
            int rc = finished ? process.exitValue() : -1;

            LOG_RES.logger().debugString(() -> "hostname process finished with rc: " + rc);

            String hostname = null;

            // Output is read only after a normal finish; on a timeout the method returns null.
            if (finished)
            {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
                {
                    String nextline;
                    while((nextline = reader.readLine()) != null)
                    {
                        // the last line of output is taken as the hostname
                        hostname = nextline.trim();
                        if (LOG_RES.logger().isDebugEnabled())
                            LOG_RES.logger().debugString("hostname result: " + hostname);
                    }
                }
            }

            // Forcibly ends the process in every path through here, including after a timeout.
            process.destroyForcibly();

            // return null is a valid return value!
            return (rc == 0) ? hostname : null;
        }
        catch(Exception e)
        {
            LOG_RES.logger().errorStackTrace("failed to determine local hostname", e);
            return null;
        }
    }


    /**
     * Mutates the parsed configuration in place and writes it back to the same file it was read
     * from, so the file on disk always matches the mode chosen on the latest run.
     */
    private void setupEhcache()
    {
        // Initialize cache based on licensed feature
        Configuration distributedConfiguration = ConfigurationFactory.parseConfiguration(tsa_distributedCacheConfigFile);
        if (tsa_isBigMemoryLicensed && tsa_isCurrentlyClustered)
        {
            LOG_RES.logger().info("0012.0003");

            // A missing client section is created so that the URL and rejoin settings below always
            // have a target.
            TerracottaClientConfiguration tcc = distributedConfiguration.getTerracottaConfiguration();
            if (tcc == null)
            {
                tcc = new TerracottaClientConfiguration();
                distributedConfiguration.addTerracottaConfig(tcc);
            }

            LOG_RES.logger().debugString(() -> "TSA URLs configured : " + tsa_Urls);
            distributedConfiguration.getTerracottaConfiguration().setUrl(tsa_Urls);
            distributedConfiguration.getTerracottaConfiguration().setRejoin(true);

            for (Map.Entry<String, CacheConfiguration> entry : distributedConfiguration.getCacheConfigurations().entrySet())
            {
                CacheConfiguration cacheConfiguration = entry.getValue();
                PersistenceConfiguration persistenceConfiguration;

                if (cacheConfiguration.getPersistenceConfiguration() == null)
                    persistenceConfiguration = new PersistenceConfiguration();
                else
                    persistenceConfiguration = cacheConfiguration.getPersistenceConfiguration();

                persistenceConfiguration.setStrategy(PersistenceConfiguration.Strategy.DISTRIBUTED.toString());

                // Only caches that already have a Terracotta section are marked clustered; none is
                // added here.
                if (cacheConfiguration.getTerracottaConfiguration() != null)
                    cacheConfiguration.getTerracottaConfiguration().setClustered(true);
            }
        }
        else
        {
            // Local mode: every cache is unclustered and given persistence strategy NONE, then the
            // client section is replaced with null.
            LOG_RES.logger().info("0012.0004");

            for (Map.Entry<String, CacheConfiguration> entry : distributedConfiguration.getCacheConfigurations().entrySet())
            {
                CacheConfiguration cacheConfiguration = entry.getValue();

                if (cacheConfiguration.getTerracottaConfiguration() != null)
                    cacheConfiguration.getTerracottaConfiguration().setClustered(false);

                if (cacheConfiguration.getPersistenceConfiguration() != null)
                    cacheConfiguration.getPersistenceConfiguration().setStrategy(PersistenceConfiguration.Strategy.NONE.toString());
            }

            distributedConfiguration.addTerracottaConfig(null);
        }

        // Written before the manager is built, so the saved file reflects the configuration
        // actually in use.
        tsa_configWriter.accept(distributedConfiguration, tsa_distributedCacheConfigFile);
        
        net.sf.ehcache.CacheManager cm = net.sf.ehcache.CacheManager.newInstance(distributedConfiguration);

        EhcacheCacheFactory ehcacheFactory = (EhcacheCacheFactory)cacheFactory;
        ehcacheFactory.setCacheManager(cm);
        // Replicators depend on the "clusterManager" bean reporting clustered, independent of the
        // Terracotta flags above.
        if (CacheManager.isClusterMember())
        	ehcacheFactory.registerCacheReplicators();
    }

    /**
     * Does nothing if initialize has not set a factory; the field itself is kept.
     */
    public void destroy()
    {
        if (cacheFactory != null)
            cacheFactory.destroy();
    }
}
