/*
 * Keeps one process-wide gateway that joins a Synapse controller to an existing Axis2
 * configuration, deploys module and service archives from a local repository folder, and removes
 * them again. init resolves the Synapse home and takes the axis configuration from the context
 * supplier. It then sets the axis2 system properties, starts the controller, deploys .mar modules,
 * builds the PGConfiguration and Synapse environment, and loads the offline SOAP encoding schema.
 * init relies on setConfigurationContextSupplier having been called first. Services are deployed
 * by a separate public call, and their names are kept so that shutdown can remove them. Static
 * accessors hand the singleton's configuration objects to other components.
 */
package com.zallador.pg;

import com.zallador.pg.axis2.PGAnonymousServiceFactory;
import com.zallador.pg.axis2.PGSynapseEnvironment;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.FileFilterImpl;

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
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Axis2SynapseController;
import org.apache.synapse.ServerConfigurationInformation;
import org.apache.synapse.ServerConfigurationInformationFactory;
import org.apache.synapse.ServerContextInformation;
import org.apache.synapse.SynapseController;
import org.apache.synapse.core.axis2.MessageContextCreatorForAxis2;
import org.w3c.dom.Document;

/**
 * Entry point for initializing and shutting down the Policy Gateway. Also
 * serves as a Singleton for the other PG components.
 * 
 */
public class PolicyGateway {

	/**
	 * Message codes passed to logger() below are resolved through this resource, which is bound to
	 * this class and the gateway commons facility.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			PolicyGateway.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	/**
	 * Eagerly created when the class loads; with the private constructor, getInstance and the
	 * static accessors all see this one object.
	 */
	private static PolicyGateway instance = new PolicyGateway();

	/**
	 * The word config followed by the platform separator, for example "config/" on Unix.
	 */
	protected static final String CONFIG_INFIX = "config" + File.separator;

	protected static final String MODULE_FILE_NAME_EXTENSION = ".mar";

	/**
	 * Given to listFiles when collecting module archives from the repository's modules folder.
	 */
	static FileFilterImpl moduleFileExtensionFilter = new FileFilterImpl(
			MODULE_FILE_NAME_EXTENSION);

	protected static final String SERVICE_FILE_NAME_EXTENSION = ".aar";

	/**
	 * Given to listFiles when collecting service archives from the repository's services folder.
	 */
	static FileFilterImpl serviceFileExtensionFilter = new FileFilterImpl(
			SERVICE_FILE_NAME_EXTENSION);

	/**
	 * Stays null until prepareSOAPEncOfflineSchema parses the schema file successfully.
	 */
	private Document xsdSOAPEncDocument = null;

	/**
	 * Relative path that BeanConfigUtil.getResourceByPath turns into the file location.
	 */
	private static final String SCHEMAENC_OFFLINE_PATH = "resources/offlineSoapEncodingSchema/SoapEncodingSchema.xsd";

	/**
	 * Set only at the end of a fully successful init; shutdown does not reset it, so a later init
	 * call returns at once.
	 */
	private boolean hasAlreadyInit = false;

	protected PGConfiguration pgConfig;

	/**
	 * Taken from the supplier's context during init or set through setAxisConfiguration; shutdown
	 * clears it.
	 */
	protected AxisConfiguration axisConfig;

	protected PGSynapseEnvironment pgSynEnv;

	public IConfigurationContextSupplier configContextSupplier;

	/**
	 * Created in initSynapseController and destroyed then nulled in shutdownSynapseController.
	 */
	protected SynapseController synapseController = null;

	/**
	 * Folder name resolved against getPGHome; it holds the modules and services subfolders.
	 */
	protected String pgRepoLocation = "repository";

	/**
	 * One slot per service archive found, in file order; a slot stays null when that archive
	 * failed to deploy.
	 */
	private String[] deployedServiceNames;

	protected String targetName;

	protected int tenantId = 0;

	protected Date lastServiceUpdateTime;

	static boolean isLicensed = true;

	protected boolean deleteTempArtifacts = false;
	
	//By default letting API-Gateway as product name
	String productName = "API-Gateway";
	
	/**
	 * Null until setCustomApiKeyHeader is called.
	 */
	String customApiKeyHeader;
	
	private static final String SLASH = "/";

	private static final String BACK_SLASH = "\\";

	public static PolicyGateway getInstance() {
		return instance;
	}

	private PolicyGateway() {

	}

	/**
	 * 
	 * @throws PGException
	 *             - happens if initialization cannot be completed successfully.
	 */
	public void init() throws PGException {
		// Passing null makes init fall back to the mediator configuration path for the Synapse
		// home.
		init(null);
	}

	public Document getSOAPEncOfflineSchemaContent() {
		return this.xsdSOAPEncDocument;
	}

	/**
	 * A missing file or any parse failure only logs a warning and leaves the document unchanged,
	 * so init still completes.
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

	/*
	 * Initialize PolicyGateway once; later calls return immediately.
	 * 
	 * Based on the synapseHome directory passed into this method, the accompanying axis2
	 * XML file is either obtained from this location or a cached/default.
	 * 
	 */
	public void init(String synapseHome) throws PGException {
		
		// Makes repeated init calls cheap no-ops once one has succeeded.
		if (this.hasAlreadyInit) {
			return;
		}

		// An empty value falls back to the configured mediator path.
		String axis2Repo = null;
		// Null or empty input is replaced by the mediator config path; if that is also null, the
		// fatal 0300.0079 branch below is taken.
		synapseHome = resolveSynapseHome(synapseHome);

		if (synapseHome != null) {
			// Format the synapse home path not include '/' or '\\' at the end.
			synapseHome = trimTrailingSlash(synapseHome);
			// Overwrites any existing synapse.home value, unlike setSystemProp, which keeps a
			// non-empty one.
			System.setProperty("synapse.home", synapseHome);

			// This call is where axisConfig gets taken from the supplier, so it must precede the
			// null check below.
			axis2Repo = initAxis2RepoLocation(configContextSupplier);

			if (this.axisConfig == null) {
				LOG_RES.logger().fatal("0300.0078");
				throw new PGException(PolicyGateway.class, "0300.0078");
			}

			initAxis2ConfigFileName(axis2Repo);

			try {

				// Runs in this order: controller start, module deployment, then configuration and
				// environment registration. The hasAlreadyInit flag is set only if all of these
				// succeed, so a failure lets a later init start over.
				initSynapseController(axis2Repo, synapseHome);
				deployModulesFromPGRepository();
				readConfiguration(configContextSupplier.getConfigurationContext());
				prepareSOAPEncOfflineSchema();
				this.hasAlreadyInit = true;

			} catch (PGException pge) {
				// PGException passes through unchanged; any other Throwable, including Errors, is
				// wrapped with code 0300.0080.
				throw pge;
			} catch (Throwable t) {
				LOG_RES.logger().error("0300.0080", new Object[] { t.getMessage() }, t);
				throw new PGException(PolicyGateway.class, t, "0300.0080", t.getMessage());
			}
		} else {
			LOG_RES.logger().fatal("0300.0079");
			throw new PGException(PolicyGateway.class, "0300.0079");
		}
	}
	
	//Getter of ProductName
	public String getProductName() {
		return productName;
	}

	//Setter of ProductName
	public void setProductName(String name) {
		productName=name;
	}
	
	//Getter of CustomApiKeyHeader
	public String getCustomApiKeyHeader() {
		return customApiKeyHeader;
	}
	
	//Setter of CustomApiKeyHeader
	public void setCustomApiKeyHeader(String apiKeyHeader) {
		customApiKeyHeader=apiKeyHeader;
	}
	
	/*
	 * Shutdown PolicyGateway: stops modules, services and the Synapse
	 * controller and releases the configuration references.
	 */
	public void shutdown() {
		// Modules are shut down first, while the supplier and axisConfig they depend on are still
		// set; the references are nulled only at the end.
		shutdownModules();
		shutdownMyServices();
		shutdownSynapseController();

		try {
			// Failure here is logged and does not stop the references from being cleared.
			PGAnonymousServiceFactory.resetFactory(axisConfig);
		} catch (Exception e) {
			LOG_RES.logger().error("0300.9999", e.getMessage());
		}

		this.configContextSupplier = null;
		this.pgConfig = null;
		this.pgSynEnv = null;
		this.axisConfig = null;
	}

	private void shutdownMyServices() {
		// After a run the array becomes empty, so a second shutdown loops over nothing.
		if (this.deployedServiceNames != null) {
			for (String nextSvcName : this.deployedServiceNames) {
				LOG_RES.logger().debug("0300.0081", nextSvcName);
				shutdownMyService(nextSvcName);
			}
			this.deployedServiceNames = new String[0];
		}
	}

	private void shutdownMyService(String inSvcName) {
		try {
			// A null result means the service is not registered; only a warning is logged and
			// nothing is removed.
			AxisService svc = this.axisConfig.getServiceForActivation(inSvcName);
			if (svc != null) {
				// The service is deactivated before being removed from the configuration.
				if (svc.isActive()) {
					this.axisConfig.getService(inSvcName).setActive(false);
				}
				this.axisConfig.removeService(inSvcName);
			} else {
				LOG_RES.logger().warn("0300.0082", inSvcName);
			}
		} catch (AxisFault af) {
			LOG_RES.logger().error("0300.0083", inSvcName, af);
		}
	}

	private void shutdownModules() {
		// Only modules whose archive path starts with this repository's modules folder are shut
		// down; modules loaded from elsewhere are left running.
		File pgRepo = new File(getPGHome(), this.pgRepoLocation);
		if (pgRepo.exists() && pgRepo.isDirectory()) {
			File moduleFileDir = new File(pgRepo, "modules");

			IConfigurationContextSupplier ctxSupplier = getConfigurationContextSupplier();
			// Without a supplier there is no context to hand to Module.shutdown, so nothing is
			// shut down.
			if (ctxSupplier == null) {
				return;
			}
			ConfigurationContext axisCtx = ctxSupplier.getConfigurationContext();

			AxisConfiguration axisConfig = axisCtx.getAxisConfiguration();

			Iterator<AxisModule> itModules = axisConfig.getModules().values()
					.iterator();
			AxisModule axisModule = null;
			
			try {
				// For an existing folder toURI adds a trailing slash, e.g.
				// /opt/pg/repository/modules/, which matches the paths set by deployModules
				// through File.toURI.
				String modulePath = moduleFileDir.toURI().toURL().getPath();
				while (itModules.hasNext()) {
					axisModule = itModules.next();
					if (axisModule.getFileName() != null) {
						String filePath = axisModule.getFileName().getPath();
						// Each module has its own try, so one failing shutdown does not stop the
						// rest.
						try {
							if (filePath.startsWith(modulePath)) {
								LOG_RES.logger().debug("0300.0084", filePath);
								axisModule.getModule().shutdown(axisCtx);
								LOG_RES.logger().debug("0300.0085", filePath);
							}
						} catch (Exception e) {
							LOG_RES.logger().error("0300.0086",
									new Object[] { filePath, e.getMessage() }, e);
						}
					}
				}
			} catch (Exception e) {
				LOG_RES.logger().error("0300.0086",
						new Object[] { moduleFileDir.getAbsoluteFile(), e.getMessage() }, e);
			}
		}
	}

	/**
	 * Builds Synapse server information from the repo, the absolute axis2.xml path, the Synapse
	 * home and the name "synapse", and starts an Axis2SynapseController with it.
	 */
	private void initSynapseController(String axis2Repo, String synapseHome) throws AxisFault {
		File axis2Xml = new File(axis2Repo, "axis2.xml");

		String synapseXmlPath = "synapse";
		ServerConfigurationInformation configurationInformation = ServerConfigurationInformationFactory
				.createServerConfigurationInformation(new String[] { axis2Repo,
						axis2Xml.getAbsolutePath(), synapseHome, synapseXmlPath });

		// A new server context is requested only when there is no supplier or the supplier has no
		// context; otherwise the supplier's existing context is reused.
		boolean createServerContext = ((this.configContextSupplier == null) ? true
				: this.configContextSupplier.getConfigurationContext() == null);
		configurationInformation.setCreateNewInstance(createServerContext);
		this.synapseController = new Axis2SynapseController();
		ServerContextInformation serverContextInformation = new ServerContextInformation(
				configurationInformation);
		if (!createServerContext) {
			serverContextInformation.setServerContext(this.configContextSupplier.getConfigurationContext());
		}

		this.synapseController.init(configurationInformation, serverContextInformation);

		// Stores the server context information on the axis configuration under
		// synapse.server.context.info; init has already checked that axisConfig is not null.
		this.axisConfig.addParameter("synapse.server.context.info", serverContextInformation);
	}

	private void shutdownSynapseController() {
		if (this.synapseController != null) {
			try {
				this.synapseController.destroy();
			} finally {
				// The reference is cleared even if destroy throws.
				this.synapseController = null;
			}
		}
	}

	private void deployModulesFromPGRepository() {
		// Modules are loaded through the thread's context class loader, and the original loader is
		// restored in finally even when deployment throws.
		ClassLoader origMcl = this.axisConfig.getModuleClassLoader();
		try {
			this.axisConfig.setModuleClassLoader(Thread.currentThread().getContextClassLoader());
			File pgRepo = new File(getPGHome(), this.pgRepoLocation);
			if (pgRepo.exists() && pgRepo.isDirectory()) {
				deployModules(pgRepo);
			}
		} finally {
			this.axisConfig.setModuleClassLoader(origMcl);
		}
	}

	private void deployModules(File inRepoDir) {
		File moduleFileDir = new File(inRepoDir, "modules");
		// listFiles returns null when the modules folder is missing; the overload below then does
		// nothing.
		File[] moduleFiles = moduleFileDir.listFiles(moduleFileExtensionFilter);

		ConfigurationContext axisCtx = this.configContextSupplier
				.getConfigurationContext();

		deployModules(moduleFiles, axisCtx);
	}

	/*
	 * Builds, registers and initializes each given module file.
	 */
	public void deployModules(File[] moduleFiles, ConfigurationContext axisCtx) {
		// A null array or null context deploys nothing; each file is handled in its own try, so a
		// bad archive is logged and the next one still deploys.
		if (moduleFiles != null && axisCtx != null) {
			AxisConfiguration axisCfg = axisCtx.getAxisConfiguration();

			for (File nextFile : moduleFiles) {
				try {
					LOG_RES.logger().debug("0300.0087", nextFile.getName());
					AxisModule axisModule = DeploymentEngine.buildModule(nextFile, axisCfg);
					// The file URL recorded here is what shutdownModules later matches against the
					// modules folder path.
					axisModule.setFileName(nextFile.toURI().toURL());
					axisCfg.addModule(axisModule);
					org.apache.axis2.modules.Module module = axisModule.getModule();
					module.init(axisCtx, axisModule);
					LOG_RES.logger().debug("0300.0088", nextFile.getName());
				} catch (Exception e) {
					String errMsg = e.getMessage();
					LOG_RES.logger().error("0300.0089",
							new Object[] { nextFile.getName(), errMsg }, e);
				}
			}
		}
	}


	/**
	 * Not called by init; it uses the supplier's context, so it should run after the supplier is
	 * set.
	 */
	public void deployServicesFromPGRepository() {
		File pgRepo = new File(getPGHome(), this.pgRepoLocation);
		if (pgRepo.exists() && pgRepo.isDirectory()) {

			deployServices(pgRepo);
		}
	}

	private void deployServices(File inRepoDir) {
		// The deployer is initialised with the current configuration context before any archive is
		// handed to it.
		ServiceDeployer deployer = new ServiceDeployer();

		deployer.init(this.configContextSupplier.getConfigurationContext());

		String servicesDirName = "services";

		File servicesFileDir = new File(inRepoDir, servicesDirName);

		File[] serviceFiles = servicesFileDir.listFiles(serviceFileExtensionFilter);
		if (neitherNullNorEmpty(serviceFiles)) {
			// Replaces any earlier list, so names from a previous call are no longer removed at
			// shutdown.
			this.deployedServiceNames = new String[serviceFiles.length];
			for (int ndx = 0; ndx < serviceFiles.length; ndx++) {
				File nextFile = serviceFiles[ndx];
				String svcName = deployService(nextFile, deployer);
				if (svcName != null) {
					this.deployedServiceNames[ndx] = svcName;
				}
			}
		}
	}

	/**
	 * Check for both null and empty values of a file array.
	 * 
	 * @param inArray
	 *            - array to test
	 * @return true, if array is neither null nor empty (length greater than
	 *         zero)
	 */
	private boolean neitherNullNorEmpty(File[] inArray) {
		return inArray != null && inArray.length > 0;
	}

	/**
	 * Deploys the service represented by this file, using the given
	 * (ServiceDeployer)
	 * 
	 * @param inFile
	 *            - the file to use as the source for the service
	 * @return String - name of service successfully deployed, and null
	 *         otherwise
	 */
	private String deployService(File inFile, ServiceDeployer inDeployer) {
		// An IOException from deployment is logged and gives null, which leaves that slot in
		// deployedServiceNames empty.
		String returnName = null;
		try {

			String name = inFile.getName();
			LOG_RES.logger().debugString(
					"Attempting to deploy service from file:" + name);

			DeploymentFileData dfd = new DeploymentFileData(inFile);
			inDeployer.deploy(dfd);

			returnName = extractServiceName(dfd);

			LOG_RES.logger().debugString(
					"Successfully deployed service into the SOAP Stack from file:"
							+ name);

		} catch (IOException ioe) {
			LOG_RES.logger()
					.error("0300.0123",
							new Object[] { inFile, ioe });
			returnName = null;
		}
		return returnName;
	}

	/**
	 * Returns the name of the service being deployed
	 * 
	 * @param inDfd
	 *            - the structure from which to pull the name of the service
	 * @return String - the resulting name to use as the name of the service
	 */
	private String extractServiceName(DeploymentFileData inDfd) {
		String fileName = inDfd.getName();
		String returnSvcName = fileName;
		// Uses the last occurrence: "Orders.aar" gives index 6 and "Orders", "a.aar.aar" gives
		// "a.aar", and a name without ".aar" gives -1 and stays unchanged.
		int extNdx = returnSvcName.lastIndexOf(SERVICE_FILE_NAME_EXTENSION);
		if (extNdx >= 0 && extNdx < returnSvcName.length()) {
			returnSvcName = returnSvcName.substring(0, extNdx);
		}

		return returnSvcName;
	}

	/**
	 * Sets a system property, unless it already has a non-empty value.
	 *
	 * @param propName
	 *            - name of system property/variable
	 * @param propVal
	 *            - value of system property/variable
	 */
	public static void setSystemProp(String propName, String propVal) {
		// Example: an existing value "x" is kept, while a null or "" value is replaced by propVal.
		if (StringUtils.isEmpty(System.getProperty(propName))) {
			LOG_RES.logger().debugString(
					"Property:" + propName + ".value:" + propVal);
			System.setProperty(propName, propVal);
		}
	}

	/**
	 * Creates pgConfig if needed, registers it and the synapse environment
	 * as axis2 parameters and initializes it.
	 * 
	 * @return PGConfiguration
	 */
	private PGConfiguration readConfiguration(ConfigurationContext cfgCtx)
			throws Exception {
		// A PGConfiguration given earlier through setPgConfiguration is reused rather than
		// replaced.
		if (this.pgConfig == null) {
			this.pgConfig = new PGConfiguration();
		}

		this.pgConfig.setAxisConfiguration(cfgCtx.getAxisConfiguration());

		Parameter synapseCtxParam = new Parameter("synapse.config", null);
		synapseCtxParam.setValue(this.pgConfig);
		
		// The configuration and environment are also handed to MessageContextCreatorForAxis2
		// through its static setters.
		MessageContextCreatorForAxis2.setSynConfig(pgConfig);

		Parameter synapseEnvParam = new Parameter("synapse.env", null);

		this.pgSynEnv = new PGSynapseEnvironment(cfgCtx, this.pgConfig);
		synapseEnvParam.setValue(this.pgSynEnv);
		MessageContextCreatorForAxis2.setSynEnv(pgSynEnv);

		try {
			// Both parameters go on the axisConfig field, which init took from the same context's
			// axis configuration when a supplier was present.
			this.axisConfig.addParameter(synapseCtxParam);
			this.axisConfig.addParameter(synapseEnvParam);
		} catch (AxisFault e) {
			LOG_RES.logger().fatal("0300.0090", new Object[] {
					"synapse.config", "synapse.env" }, e);
			// Thrown as a PGException, so init rethrows it without further wrapping.
			throw new PGException(PolicyGateway.class, "0300.0090",
					new Object[] { "synapse.config", "synapse.env" }, e);
		}
		// The configuration is initialised last, after the environment exists and both parameters
		// are registered.
		this.pgConfig.init(pgSynEnv);

		return this.pgConfig;
	}

	protected String resolveSynapseHome(String synapseHome) {
		return StringUtils.isEmpty(synapseHome) ? 
				BeanConfigUtil.getInstance().getMediatorConfigPath() : 
					synapseHome;
	}

	/**
	 * Removes at most one trailing separator: "C:\syn\" becomes "C:\syn", "/opt/syn//" becomes
	 * "/opt/syn/", and "/" becomes "".
	 */
	private static String trimTrailingSlash(String inPath) {
		int ndx = -1;
		if (inPath.endsWith("/")) {
			ndx = inPath.length() - 1;
		} else if (inPath.endsWith("\\")) {
			ndx = inPath.length() - 1;
		}

		return ndx >= 0 ? inPath.substring(0, ndx) : inPath;
	}

	/**
	 * Takes the axis configuration from the supplier's context and resolves
	 * the axis2 repository location, from the "axis2.repo" system property or
	 * else from the axis configuration's repository.
	 * 
	 * @param configContextSupp
	 *            - supplier of the configuration context, may be null
	 */
	private String initAxis2RepoLocation(
			IConfigurationContextSupplier configContextSupp) {
		String repoPropKey = "axis2.repo";
		// A preset axis2.repo property takes priority over the repository of the axis
		// configuration.
		String returnLoc = System.getProperty(repoPropKey);
		ConfigurationContext confCtx = ((configContextSupp != null) ?
				configContextSupp.getConfigurationContext() : null);
		if (confCtx != null) {
			this.axisConfig = confCtx.getAxisConfiguration();
		}
		// The property is written back only when the repository gives a non-empty path; with
		// neither source the result is null.
		if (returnLoc == null && configContextSupp != null && this.axisConfig != null) {
			returnLoc = this.axisConfig.getRepository().getFile();
			if (returnLoc != null && returnLoc.length() > 0) {
				System.setProperty(repoPropKey, returnLoc);
				LOG_RES.logger().info("0300.0117", 
						new Object[] { "", returnLoc });
			}
		}

		return returnLoc;
	}

	private void initAxis2ConfigFileName(String axis2Repo) {
		String cfgPropKey = "axis2.xml";
		String cfgFileName = System.getProperty(cfgPropKey);
		// A preset axis2.xml property wins; otherwise it becomes the repo joined with "axis2.xml",
		// e.g. /opt/repo/axis2.xml.
		if (cfgFileName == null || cfgFileName.length() == 0) {
			cfgFileName = axis2Repo + File.separator + cfgPropKey;
			System.setProperty(cfgPropKey, cfgFileName);
		}
		LOG_RES.logger().info("0300.0118", new Object[] { "", cfgFileName });		
	}

	/**
	 * The static accessors read the singleton's fields, which are null before init and after
	 * shutdown.
	 */
	public static AxisConfiguration getAxisConfiguration() {
		return instance.axisConfig;
	}

	public static void setAxisConfiguration(AxisConfiguration configuration) {
		instance.axisConfig = configuration;

	}

	public static PGSynapseEnvironment getPGSynapseEnvironment() {
		return instance.pgSynEnv;
	}

	public void setConfigurationContextSupplier(
			IConfigurationContextSupplier context) {
		this.configContextSupplier = context;
	}

	public IConfigurationContextSupplier getConfigurationContextSupplier() {
		return this.configContextSupplier;
	}

	public void setRepositoryLocation(String repoLocation) {
		// Null or empty values are ignored, so the folder name stays "repository".
		if (repoLocation != null && repoLocation.length() > 0)
			this.pgRepoLocation = repoLocation;
	}

	public String getPGHome() {
		String pkgPath = BeanConfigUtil.getInstance().getPackageConfigPath();

		// Falls back to "." (the working directory) when no package config path is set.
		return StringUtils.isEmpty(pkgPath) ? "." : pkgPath;
	}

	public String getTargetName() {
		return this.targetName;
	}

	public void setTargetName(String inName) {
		this.targetName = inName;
	}

	public int getTenantId() {
		return this.tenantId;
	}

	public void setTenantId(int id) {
		this.tenantId = id;
	}

	public static void setLicensed(boolean isLic) {
		isLicensed = isLic;
	}

	public static boolean isLicensed() {
		return isLicensed;
	}

	public void setDeleteTempArtifacts(boolean inDeleteFlag) {
		this.deleteTempArtifacts = inDeleteFlag;
	}

	public boolean getDeleteTempArtifacts() {
		return this.deleteTempArtifacts;
	}
	
	public static PGConfiguration getPGConfiguration() {
		return instance.pgConfig;
	}
	
	/**
	 * Only takes effect on init if called before it, because readConfiguration creates a new
	 * configuration only when none is set.
	 */
	public void setPgConfiguration(PGConfiguration inCfg) {
		this.pgConfig = inCfg;
	}
}
