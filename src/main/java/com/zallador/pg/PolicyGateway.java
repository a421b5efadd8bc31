/*
 * Starts, configures and stops a single shared Axis2/Synapse mediation runtime, and deploys module
 * (.mar) and service (.aar) archives from a local repository directory into it. A caller sets the
 * configuration context supplier, then calls init. init resolves the synapse home, sets the
 * related system properties, takes the Axis2 configuration from the supplier's context, starts a
 * Synapse controller, deploys modules, and binds a PGConfiguration and PGSynapseEnvironment to
 * both the Axis2 configuration and the message-context factory. shutdown undoes these steps in
 * order and clears the singleton. Service, consumer and registered-consumer update times are not
 * kept here; they are read from and written to the cluster status cache.
 */
package com.zallador.pg;

import com.zallador.pg.axis2.PGSynapseEnvironment;
import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.config.IPGServiceDeployer;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.FileFilterImpl;
import com.zallador.pg.util.PropertyUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.deployment.DeploymentEngine;
import org.apache.axis2.deployment.ServiceDeployer;
import org.apache.axis2.deployment.repository.util.DeploymentFileData;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.modules.Module;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Axis2SynapseController;
import org.apache.synapse.ServerConfigurationInformation;
import org.apache.synapse.ServerConfigurationInformationFactory;
import org.apache.synapse.ServerContextInformation;
import org.apache.synapse.SynapseController;
import org.apache.synapse.core.axis2.MessageContextCreatorForAxis2;
import org.w3c.dom.Document;

public class PolicyGateway {
    /**
     * Log calls pass message keys such as "0010.0001" rather than message text; the same key is
     * passed to PGException so the log entry and the exception carry the same message.
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyGateway.class, PGLoggingResources.LoggingFacility.CORE);
    
    /**
     * Created lazily by getInstance and set back to null by shutdown, so the next getInstance call
     * after a shutdown builds a fresh object.
     */
    private static PolicyGateway instance;
    
    protected static final String CONFIG_INFIX = "config" + File.separator;
    protected static final String MODULE_FILE_NAME_EXTENSION = ".mar";
    /**
     * Static filters passed to File.listFiles to select archives by extension; shutdown replaces
     * both with new instances.
     */
    protected static FileFilterImpl moduleFileExtensionFilter = new FileFilterImpl(MODULE_FILE_NAME_EXTENSION);
    protected static final String SERVICE_FILE_NAME_EXTENSION = ".aar";
    protected static FileFilterImpl serviceFileExtensionFilter = new FileFilterImpl(SERVICE_FILE_NAME_EXTENSION);
    
    /**
     * Set only after every init step has succeeded, so a failed init can be retried while a
     * successful one makes later init calls no-ops.
     */
    private boolean hasAlreadyInit = false;
    
    protected PGConfiguration pgConfig;
    
    /**
     * Filled in initAxis2RepoLocation from the supplier's configuration context; init throws if it
     * is still null afterwards, so later steps can rely on it being set.
     */
    protected AxisConfiguration axisConfig;
    
    protected PGSynapseEnvironment pgSynEnv;
    
    /**
     * Must be set before init: it provides the configuration context used for the repository
     * location, the Synapse server context, module deployment and reading the configuration.
     */
    protected IConfigurationContextSupplier configContextSupplier;
    
    protected SynapseController synapseController = null;
    
    /**
     * Directory name resolved against getPGHome(); setRepositoryLocation changes it only for a
     * non-empty value.
     */
    protected String pgRepoLocation = "repository";
    
    /**
     * Filled by deployServices with one slot per archive; a slot stays null when that archive
     * failed to deploy.
     */
    private String[] deployedServiceNames;
    
    protected String targetName;
    
    protected int tenantId = 0;
    
    protected Date lastServiceUpdateTime;
    
    /**
     * Static flags are not reset by shutdown, so their values carry over into the next instance.
     */
    protected static boolean isLicensed = true;
    
    protected static boolean deleteTempArtifacts = false;
    
    String productName = "Mediator"; 
    
    String customApiKeyHeader;

    private IPGServiceDeployer deployer;
    
	
	private static final String SLASH = "/"; 
	
	private static final String BACK_SLASH = "\\";
    
    /**
     * Synchronized so concurrent first callers cannot create two instances.
     */
    public synchronized static PolicyGateway getInstance() {
        
        if (instance == null) {
            instance = new PolicyGateway();
        }
        
        return instance;
    }
    
    private PolicyGateway() {
        
    }
       
    public void init() throws PGException {
        init(null);
    }
    
    /**
     * Steps run in a fixed order: resolve and normalise the home, derive the repository and
     * axis2.xml locations, start Synapse, deploy modules, then read the configuration, which needs
     * the Axis2 configuration that the earlier steps set.
     */
    public void init(String synapseHome) throws PGException {

        if (hasAlreadyInit) { return; }

        String axis2Repo = null;
        
        // A null or empty argument falls back to the mediator config path from ConfigUtil.
        synapseHome = resolveSynapseHome(synapseHome);
        
        if (synapseHome != null) {
            
            // Drops one trailing separator so the "synapse.home" property is consistent; for
            // example "/opt/med/" becomes "/opt/med".
            synapseHome = trimTrailingSlash(synapseHome);
            
            // Overwrites any existing "synapse.home" value, unlike setSystemProp, which keeps
            // existing values.
            System.setProperty("synapse.home", synapseHome);
            
            // Also sets axisConfig as a side effect; the result is null when "axis2.repo" is unset
            // and the supplier gives no context.
            axis2Repo = initAxis2RepoLocation(configContextSupplier, synapseHome);
            
            // axisConfig is set only when the supplier returns a configuration context, so a
            // missing or empty supplier ends init here.
            if (axisConfig == null) {
                LOG_RES.logger().fatal("0010.0001");
                throw new PGException(PolicyGateway.class, "0010.0001");
            }
            
            initAxis2ConfigFileName(axis2Repo);
        } else {
            LOG_RES.logger().fatal("0010.0004");
            throw new PGException(PolicyGateway.class, "0010.0004");
        }
        
        try {
            // Runs before module deployment and readConfiguration because it registers the server
            // context information on axisConfig.
            initSynapseController(axis2Repo, synapseHome);
            
            // Regular modules
            deployModulesFromPGRepository();
            
            // Read PG mediator configuration
            readConfiguration(configContextSupplier.getConfigurationContext());
        
            // Reached only if every step above returned normally.
            hasAlreadyInit = true;
            
        } catch (PGException pge) {
            // Rethrown unchanged so the original message key survives; any other Throwable is
            // wrapped below under key "0010.0174".
            throw pge;
        } catch (Throwable t) {
            // Any other failure is wrapped in a PGException
            LOG_RES.logger().error("0010.0174", new Object[] {t.getMessage()}, t);
            throw new PGException(PolicyGateway.class, t, "0010.0174", t.getMessage());
        }
        
        LOG_RES.logger().info("0010.0175", new Object[] { productName, PropertyUtils.NL });  
        // The startup message is written to the log and also printed to standard error.
        System.err.println(LOG_RES.newMessage("0010.0175", new Object[] { productName, PropertyUtils.NL }).getMessage());
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String name) {
        this.productName = name;
    }
    
    public String getCustomApiKeyHeader() {
        return customApiKeyHeader;
    }

    public void setCustomApiKeyHeader(String apiKeyHeader) {
        this.customApiKeyHeader = apiKeyHeader;
    }

	/**
	 * Shutdown order: modules, services deployed by this class, services of the injected deployer,
	 * then the Synapse controller. Only after that are the references and the singleton cleared.
	 */
	public void shutdown() {
        shutdownModules();
        
        shutdownMyServices();
        
        shutdownPGServices();
        
        shutdownSynapseController();
        
        configContextSupplier = null;
        
        pgConfig = null;
        pgSynEnv = null;
        axisConfig = null;
        
        instance = null;
        
        serviceFileExtensionFilter = new FileFilterImpl(SERVICE_FILE_NAME_EXTENSION);
        moduleFileExtensionFilter = new FileFilterImpl(MODULE_FILE_NAME_EXTENSION);
    }

    private void shutdownPGServices() {
        // Delegates to the deployer supplied through setDeployer.
        getDeployer().shutdown();
    }
    
    private void shutdownMyServices() {
        // Null when deployServices never ran or found no archives.
        if (deployedServiceNames != null) {
            for (String nextSvcName : deployedServiceNames) {
                LOG_RES.logger().debug("0010.0016", nextSvcName);
                shutdownMyService(nextSvcName);
            }
            
            // Replaced by an empty array so a second shutdown has nothing to remove.
            deployedServiceNames = new String[0];
        }
    }

    /**
     * getServiceForActivation also finds inactive services, so a service is deactivated if active
     * and then removed. A missing service is only warned about, and an AxisFault is logged rather
     * than thrown, so the remaining services are still shut down.
     */
    private void shutdownMyService(String inSvcName) {
        try {
            AxisService svc = axisConfig.getServiceForActivation(inSvcName);
            if (svc != null) {
                if (svc.isActive()) {
                    axisConfig.getService(inSvcName).setActive(false);
                }   
                axisConfig.removeService(inSvcName);
            } else {
                LOG_RES.logger().warn("0010.0017", inSvcName);
            }      
        } catch (AxisFault af) {
            LOG_RES.logger().error("0010.0014", inSvcName, af);
        }
    }

    private void shutdownModules() {
        // Only modules whose archive lies under the repository's "modules" directory are shut
        // down; modules Axis2 loaded from elsewhere are left alone.
        File pgRepo = new File(getPGHome(), pgRepoLocation);
        if (pgRepo.exists() && pgRepo.isDirectory()) {
            File moduleFileDir = new File(pgRepo, "modules");
            IConfigurationContextSupplier ctxSupplier = getConfigurationContextSupplier();
            // Without a supplier there is no context to pass to Module.shutdown, so nothing is
            // done.
            if (ctxSupplier == null) {
                return;
            }
            ConfigurationContext axisCtx = ctxSupplier.getConfigurationContext();
            
            AxisConfiguration axisConfig = axisCtx.getAxisConfiguration();
            
            Iterator<AxisModule> itModules = axisConfig.getModules().values().iterator();
            
            AxisModule axisModule = null;
                
            try {
                // Compared as URL paths because deployModules records each module's file name as
                // file.toURI().toURL(). For example, "/opt/pg/repository/modules/" is a prefix of
                // "/opt/pg/repository/modules/throttle.mar".
                String modulePath = moduleFileDir.toURI().toURL().getPath();
                while (itModules.hasNext()) {
                    axisModule = itModules.next();
                
                    if (axisModule.getFileName() != null) {
                        String filePath = axisModule.getFileName().getPath();
                        
                        try {
                            if (filePath.startsWith(modulePath)) {
                                LOG_RES.logger().debug("0010.0015", filePath);
                                axisModule.getModule().shutdown(axisCtx);
                                LOG_RES.logger().debug("0010.0009", filePath);
                            }
                        } catch (Exception e) {
                            LOG_RES.logger().error("0010.0007", new Object[]{ filePath, e.getMessage() }, e);
                        }
                    }
                }
            } catch (Exception e) {
                // Reached when building the directory URL fails or the iteration itself throws;
                // the loop stops there.
                LOG_RES.logger().error("0010.0007", new Object[]{ moduleFileDir.getAbsoluteFile(), e.getMessage() }, e);
            }
        }
    }
    
    /**
     * The four arguments are the Axis2 repository, the absolute axis2.xml path, the synapse home
     * and the relative Synapse config path "synapse".
     */
    private void initSynapseController(String axis2Repo, String synapseHome) throws AxisFault {
        File axis2Xml = new File(axis2Repo, "axis2.xml");
        String synapseXmlPath = "synapse";
        
        ServerConfigurationInformation configurationInformation = ServerConfigurationInformationFactory.createServerConfigurationInformation(new String[]{axis2Repo, axis2Xml.getAbsolutePath(), synapseHome, synapseXmlPath});
        
        // A new Axis2 server context is created only when no supplier or supplier context exists;
        // otherwise the existing context is handed to Synapse below.
        boolean createServerContext = configContextSupplier == null ? true : (configContextSupplier.getConfigurationContext() == null);
        
        configurationInformation.setCreateNewInstance(createServerContext);
            
        synapseController = new Axis2SynapseController();
            
        ServerContextInformation serverContextInformation = new ServerContextInformation(configurationInformation);
        
        if (!createServerContext) {
            serverContextInformation.setServerContext(configContextSupplier.getConfigurationContext());
        }
        
        // Inits synapseControllerInstance
        synapseController.init(configurationInformation, serverContextInformation);
       
        // Stores the server context information on the Axis2 configuration under
        // "synapse.server.context.info" for later lookup.
        axisConfig.addParameter("synapse.server.context.info", serverContextInformation);
    }
    
    private void shutdownSynapseController() {
        if (synapseController != null) { 
            try {
                synapseController.destroy();
            } finally {
                synapseController = null;
            }
        }
    }
    
    private void deployModulesFromPGRepository() {

        // Module classes are loaded through the thread's context class loader during deployment.
        // The original loader is restored in finally, even if deployment fails.
        ClassLoader origMcl = axisConfig.getModuleClassLoader();
        
        try {
            
            axisConfig.setModuleClassLoader(Thread.currentThread().getContextClassLoader());
        
            File pgRepo = new File(getPGHome(), pgRepoLocation);
            if (pgRepo.exists() && pgRepo.isDirectory()) {
                deployModules(pgRepo);
            }
            
        } finally {
            axisConfig.setModuleClassLoader(origMcl);
        }
    }
    
    private void deployModules(File inRepoDir) {
        File moduleFileDir = new File(inRepoDir, "modules");
        // listFiles returns null when "modules" is missing or not a directory; the overload below
        // then returns without doing anything.
        File[] moduleFiles = moduleFileDir.listFiles(moduleFileExtensionFilter);

        ConfigurationContext axisCtx = configContextSupplier.getConfigurationContext();
        deployModules(moduleFiles, axisCtx);
    }
    
    /**
     * Each archive is built, given its URL as file name (shutdownModules relies on it), added to
     * the configuration and then initialised. A failure is logged per file, and a module whose
     * init throws stays added.
     */
    public void deployModules(File[] moduleFiles, ConfigurationContext axisCtx) {
        if (moduleFiles == null || axisCtx == null)
            return;

        AxisConfiguration axisCfg = axisCtx.getAxisConfiguration();
        
        for (File nextFile : moduleFiles) {
            try {
                LOG_RES.logger().debug("0010.0011", nextFile.getName());
                
                AxisModule axisModule = DeploymentEngine.buildModule(nextFile, axisCfg);
                axisModule.setFileName(nextFile.toURI().toURL());
                axisCfg.addModule(axisModule);
                Module module = axisModule.getModule();
                module.init(axisCtx, axisModule);
                
                LOG_RES.logger().debug("0010.0008", nextFile.getName());
            } catch (Exception e) {
                String errMsg = e != null ? e.getMessage() : "Null!";
                LOG_RES.logger().error("0010.0006", new Object[]{ nextFile.getName(), errMsg }, e);
            }
        }
    }
    
    /**
     * Not called by init; it uses the configuration context supplier, so it is meant to run after
     * init has succeeded.
     */
    public void deployServicesFromPGRepository() {
        File pgRepo = new File(getPGHome(), pgRepoLocation);
        if (pgRepo.exists() && pgRepo.isDirectory()) {
            deployServices(pgRepo);
        }
    }

    // Deploys the service archives found directly in the repository's "services" directory
    // and remembers their names so they can be removed again on shutdown.
    private void deployServices(File inRepoDir) {
        ServiceDeployer deployer = new ServiceDeployer();
        
        // Bound to the supplier's current configuration context, so that context must exist when
        // this runs.
        deployer.init(configContextSupplier.getConfigurationContext());
        
        String servicesDirName = "services";
        
        File servicesFileDir = new File(inRepoDir, servicesDirName);
        
        File[] serviceFiles = servicesFileDir.listFiles(serviceFileExtensionFilter);
        
        // When no archive is found, deployedServiceNames keeps whatever value it had before.
        if (neitherNullNorEmpty(serviceFiles)) {
            
            // Sized to the archive count, so the number logged below counts archives, including
            // any that failed and left a null slot.
            deployedServiceNames = new String[serviceFiles.length];
            
            for (int ndx = 0; ndx < serviceFiles.length; ndx++) {
                File nextFile = serviceFiles[ndx];
                
                String svcName = deployService(nextFile, deployer);

                if (svcName != null) {
                    deployedServiceNames[ndx] = svcName;
                }
            }

            LOG_RES.logger().debug("0010.0013", Integer.valueOf(deployedServiceNames.length));
            
        } else {
            LOG_RES.logger().debug("0010.0210");
        }
    }

    private boolean neitherNullNorEmpty(File[] inArray) {
        return inArray != null && inArray.length > 0;
    }
    
    /**
     * Only IOException is caught and turned into a null result; any other exception propagates to
     * the caller.
     */
    private String deployService(File inFile, ServiceDeployer inDeployer) {
        String returnName = null;
            
        try {
            LOG_RES.logger().debug("0010.0011", inFile.getName());

            DeploymentFileData dfd = new DeploymentFileData(inFile);
            inDeployer.deploy(dfd);
            
            returnName = extractServiceName(dfd);
            LOG_RES.logger().debug("0010.0012", inFile.getName());
            
        } catch (IOException ioe) {
            LOG_RES.logger().error("0010.0010", inFile, ioe);
            returnName = null;
        }
        
        return returnName;
    }
    
    /**
     * Cuts the name at the last ".aar": "orders.aar" becomes "orders" and "a.aar.aar" becomes
     * "a.aar"; a name without ".aar" is returned whole.
     */
    private String extractServiceName(DeploymentFileData inDfd) {
        String fileName = inDfd.getName();
        
        String returnSvcName = fileName;
        
        int extNdx = returnSvcName.lastIndexOf(SERVICE_FILE_NAME_EXTENSION);
        
        if (extNdx >= 0 && extNdx < returnSvcName.length()) {
            returnSvcName = returnSvcName.substring(0, extNdx);
        }
        
        return returnSvcName;
    }

    /**
     * An existing non-empty value always wins; the new value is set only when the property is
     * unset or empty.
     */
    public static void setSystemProp(String propName, String propVal) {
        // only set the property if it has no value yet
        if (StringUtils.isEmpty(System.getProperty(propName))) {
            LOG_RES.logger().debug("0010.0018", new Object[]{ propName, propVal });
            System.setProperty(propName, propVal);
        }
    }
      
    /**
     * Creates a PGConfiguration only if none was injected with setPgConfiguration. It publishes
     * the configuration and a new environment both as Axis2 parameters and through
     * MessageContextCreatorForAxis2, and initialises the configuration last, once the environment
     * exists.
     */
    private PGConfiguration readConfiguration(ConfigurationContext cfgCtx) {
        if (pgConfig == null) {
            pgConfig = new PGConfiguration();
        }
        
        pgConfig.setAxisConfiguration(cfgCtx.getAxisConfiguration());
        Parameter synapseCtxParam = new Parameter("synapse.config", null);
        synapseCtxParam.setValue(pgConfig);
        MessageContextCreatorForAxis2.setSynConfig(pgConfig);
        
        Parameter synapseEnvParam = new Parameter("synapse.env", null);
        pgSynEnv = new PGSynapseEnvironment(cfgCtx, pgConfig);
        synapseEnvParam.setValue(pgSynEnv);
        MessageContextCreatorForAxis2.setSynEnv(pgSynEnv);
        
        try {
            axisConfig.addParameter(synapseCtxParam);
            axisConfig.addParameter(synapseEnvParam);
        } catch (AxisFault e) {
            LOG_RES.logger().fatal("0010.0005", new Object[]{ "synapse.config", "synapse.env" }, e);
            // The AxisFault is converted to a PGException, which init rethrows unchanged.
            throw new PGException(PolicyGateway.class, "0010.0005", new Object[]{ "synapse.config", "synapse.env" }, e);
        }
        
        pgConfig.init(pgSynEnv);
        
        return pgConfig;        
    }
    
    protected String resolveSynapseHome(String synapseHome) {
        return StringUtils.isEmpty(synapseHome) ? ConfigUtil.getInstance().getMediatorConfigPath() : synapseHome;
    }

    /**
     * Removes exactly one trailing separator: "C:\\med\\" becomes "C:\\med", "/a//" becomes "/a/"
     * and "/" becomes "".
     */
    private static String trimTrailingSlash(String inPath) {
        int ndx = -1;
        if (inPath.endsWith(SLASH)) {
        	ndx = inPath.lastIndexOf(SLASH);
        } else if (inPath.endsWith(BACK_SLASH)) {
        	ndx = inPath.lastIndexOf(BACK_SLASH);
        }
        return ndx >= 0 ? inPath.substring(0, ndx) : inPath;
    }
    
    /**
     * The "axis2.repo" system property takes precedence; otherwise the Axis2 configuration's
     * repository file path is used and written back into that property.
     */
    private String initAxis2RepoLocation(IConfigurationContextSupplier configContextSupp, String inSynHome) {
        final String repoPropKey = "axis2.repo";
        String returnLoc = System.getProperty(repoPropKey);

        ConfigurationContext confCtx = configContextSupp != null ? configContextSupp.getConfigurationContext() : null;
        if (confCtx != null) {
            axisConfig = confCtx.getAxisConfiguration();
        }

        if (returnLoc == null && (configContextSupp != null) && (axisConfig != null)) {
            returnLoc = axisConfig.getRepository().getFile();
            
            if (returnLoc != null && returnLoc.length() > 0) {
                System.setProperty(repoPropKey, returnLoc);
                LOG_RES.logger().info("0010.0002", returnLoc);             
            }
        }
        
        return returnLoc;
    }
    
    /**
     * Keeps a non-empty "axis2.xml" property; otherwise it sets it to the repository path plus
     * separator plus "axis2.xml", for example "/opt/med/repository" + "/axis2.xml".
     */
    private void initAxis2ConfigFileName(String axis2Repo) {
        String cfgPropKey = "axis2.xml";
        
        String cfgFileName = System.getProperty(cfgPropKey);
        if (cfgFileName == null || cfgFileName.length() == 0) {
            cfgFileName = axis2Repo + File.separator + cfgPropKey;
            System.setProperty(cfgPropKey, cfgFileName);
        } 
        
        LOG_RES.logger().info("0010.0003", cfgFileName);
    }
    
    /**
     * These static accessors read the current singleton's fields, so they return values that init
     * set only between init and shutdown.
     */
    public static PGConfiguration getPGConfiguration() {
        return instance.pgConfig;
    }
    
    public static AxisConfiguration getAxisConfiguration() {
        return instance.axisConfig;
    }

    public static PGSynapseEnvironment getPGSynapseEnvironment() {
        return instance.pgSynEnv;
    }
    
    public void setConfigurationContextSupplier(IConfigurationContextSupplier inSupp) {
        configContextSupplier = inSupp;
    }
    
    public IConfigurationContextSupplier getConfigurationContextSupplier() {
        return configContextSupplier;
    }
    
    public void setPgConfiguration(PGConfiguration inCfg) {
        pgConfig = inCfg;
    }
    
    /**
     * Null or empty values are ignored, so the repository name keeps its previous value.
     */
    public void setRepositoryLocation(String repoLocation) {
        if (repoLocation != null && repoLocation.length() > 0) {
            pgRepoLocation = repoLocation;
        }
    }
    
    public String getPGHome() {
        String pkgPath = ConfigUtil.getInstance().getPackageConfigPath();
        // Falls back to the working directory "." when no package config path is configured.
        return StringUtils.isEmpty(pkgPath) ? "." : pkgPath;
    }
    
    public String getTargetName() {
        return targetName;
    }
    
    public void setTargetName(String inName) {
        targetName = inName;
    }
    
    public int getTenantId() {
        return tenantId;
    }
    
    public void setTenantId(int inId) {
        tenantId = inId;
    }
    
    public static void setLicensed(boolean isLic) {
        isLicensed = isLic;
    }
    
    public static boolean isLicensed() {
        return isLicensed;
    }
    
    public void setDeleteTempArtifacts(boolean inDeleteFlag) {
        deleteTempArtifacts = inDeleteFlag;
    }
    
    public boolean getDeleteTempArtifacts() {
        return deleteTempArtifacts;
    }
   
    public void updateLastServiceUpdateTime() {
        setLastServiceUpdateTime(new Date());
    }
    
    /**
     * A null time is replaced with the current time and reported as an error. If the cluster cache
     * is unavailable, the update is dropped and only an error is logged.
     */
    public void setLastServiceUpdateTime(Date inTime) {
        if (inTime == null) {
            inTime = new Date();
            LOG_RES.logger().error("0010.0086", new Object[]{ inTime });
        }
        
        ClusterStatusCache cache = getClusterStateCache();
        if (cache != null) {
            cache.setLastServiceUpdateTime(inTime);
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[]{ "Service", inTime.toString(), cache.getCacheUpdatingMember() };
                LOG_RES.logger().debug("0010.0826", params);
            }
        } else {
            LOG_RES.logger().error("0010.0085");
        }
    }
    
    /**
     * Returns null when the cluster cache is unavailable.
     */
    public Date getLastServiceUpdateTime() {
        ClusterStatusCache cache = getClusterStateCache();
        
        Date returnDate = null;
        
        if (cache != null) {
            returnDate = cache.getLastServiceUpdateTime();
        } else {
            LOG_RES.logger().error("0010.0085");
        }
        
        return returnDate;
    }
    
    public void updateLastConsumerUpdateTime() {
        setLastConsumerUpdateTime(new Date());
    }
    
    /**
     * Same null and missing-cache handling as setLastServiceUpdateTime, with its own error key.
     */
    public void setLastConsumerUpdateTime(Date inTime) {
        if (inTime == null) {
            inTime = new Date();
            LOG_RES.logger().error("0010.0088", new Object[]{ inTime });
        }
        
        ClusterStatusCache cache = getClusterStateCache();
        if (cache != null) {
            cache.setLastConsumerUpdateTime(inTime);
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[]{ "Consumer", inTime.toString(), cache.getCacheUpdatingMember() };
                LOG_RES.logger().debug("0010.0826", params);
            }
        } else {
            LOG_RES.logger().error("0010.0085");
        }
    }
    
    public Date getLastConsumerUpdateTime() {
        ClusterStatusCache cache = getClusterStateCache();
        
        Date returnDate = null;
        
        if (cache != null) {
            returnDate = cache.getLastConsumerUpdateTime();
        } else {
            LOG_RES.logger().error("0010.0085");
        }
        
        return returnDate;
    }
    
    public void updateLastRegisteredConsumerNamesUpdateTime() {
        setLastRegisteredConsumerNamesUpdateTime(new Date());
    }
    
    /**
     * Same pattern again, for the registered consumer names timestamp.
     */
    public void setLastRegisteredConsumerNamesUpdateTime(Date inTime) {
        if (inTime == null) {
            inTime = new Date();
            LOG_RES.logger().error("0010.0211", new Object[]{ inTime });
        }
        
        ClusterStatusCache cache = getClusterStateCache();
        if (cache != null) {
            cache.setLastRegisteredConsumerNamesUpdateTime(inTime);
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[]{ "RegisteredConsumer", inTime.toString(), cache.getCacheUpdatingMember() };
                LOG_RES.logger().debug("0010.0826", params);
            }
        } else {
            LOG_RES.logger().error("0010.0085");
        }
    }
    
    public Date getLastRegisteredConsumerNamesUpdateTime() {
        ClusterStatusCache cache = getClusterStateCache();
        
        Date returnDate = null;
        
        if (cache != null) {
            returnDate = cache.getLastRegisteredConsumerNamesUpdateTime();
        } else {
            LOG_RES.logger().error("0010.0085");
        }
        
        return returnDate;
    }
    
    private ClusterStatusCache getClusterStateCache() {
        // Looked up from CacheManager on every call rather than held, so each read sees the cache
        // manager's current cache.
        return CacheManager.inst().getClusterStatusCache();
    }
    
    public void setDeployer(IPGServiceDeployer inDeployer) {
        deployer = inDeployer;
    }
    
    public IPGServiceDeployer getDeployer() {
        return deployer;
    }

	/**
	 * Cached parsed schema; it stays null after a failed load, so each later request tries to load
	 * it again.
	 */
	private Document xsdSOAPEncDocument = null;

	private static final String SCHEMAENC_OFFLINE_PATH = "resources/offlineSoapEncodingSchema/SoapEncodingSchema.xsd";

	/**
	 * The offline SOAP 1.1 encoding schema, read on first use. Null when the file is missing or
	 * does not parse.
	 */
	public Document getSOAPEncOfflineSchemaContent() {
		if (this.xsdSOAPEncDocument == null) {
			prepareSOAPEncOfflineSchema();
		}
		return this.xsdSOAPEncDocument;
	}

	/**
	 * A missing file only logs a warning and leaves the cache null; a parse or builder failure is
	 * caught and logged as a warning as well.
	 */
	private void prepareSOAPEncOfflineSchema() {

		try {
			/*
			 * Initiating Offline SOAP 1.1 schema document for axis2
			 * XML validation
			 */

			String schemaFilePath = BeanConfigUtil.getInstance()
					.getResourceByPath(SCHEMAENC_OFFLINE_PATH);

			// reading SOAP encoding schema from file
			File xsdFile = new java.io.File(schemaFilePath);
			if (!xsdFile.exists()) {
				LOG_RES.logger().warn("0010.9999",
						new Object[] { "soapencoding.xsd",
								"Invalid off-line schema!" });
			} else {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				this.xsdSOAPEncDocument = dBuilder.parse(xsdFile);
			}
		} catch (Exception exp) {
			LOG_RES.logger().warn("0030.9999",
					new Object[] { "soapencoding.xsd",
							exp.getMessage() + " Cause: " }, exp);
		}
	}
}
