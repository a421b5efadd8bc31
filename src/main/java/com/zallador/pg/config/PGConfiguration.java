/*
 * Extends the Synapse configuration with the gateway's deployment support: locating and deleting
 * proxy service directories on disk, resolving the WSDL file a service's manifest names, and
 * calculating the endpoint addresses a service is reachable at. Endpoint lookup runs a cascade of
 * strategies. REST services ask the URL dispatcher. Other services try the Axis2 endpoints and
 * PGEndpointHelper first, then the running transport listeners. The proxy directory and the
 * failed-services backup directory are resolved lazily, cached in fields and created when absent.
 * The constructor registers the default "fault" sequence. Handler lists, pool sizes and
 * collaborators are injected through setters and only stored here.
 */
package com.zallador.pg.config;

import com.zallador.pg.axis2.endpoint.PGAxisEndpoint;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.axis2.SoapFaultMediator;
import com.zallador.pg.pgmen.axis2.StatsFaultMediator;
import com.zallador.pg.service.PGRestService;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.UrlDispatcher;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.ListenerManager;
import org.apache.commons.io.FileUtils;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * <code>PGConfiguration</code> class adds deployment handling functionality to the Synapse
 * configuration, such as deleting proxy services from disk and calculating their endpoints
 */
public class PGConfiguration extends SynapseConfiguration {
  
  /**
   * Logging resources for the core runtime facility; the logger below and the bundle name used in
   * thrown PGExceptions both come from it.
   */
  protected static final PGLoggingResources LOG_RES = 
      new PGLoggingResources(PGConfiguration.class, 
          PGLoggingResources.LoggingFacility.CORE_RUNTIME); 
  
  protected static final WmJournalLogger logger = LOG_RES.logger();
  
  public static final String BEAN_NAME = "pgconfiguration";
  
  // proxy location determined by the ProxyLoader
  protected File proxyLocation;
  
  // list of the deployment handlers
  protected List<IDeploymentHandler> deploymentHandlerList = 
          new ArrayList<IDeploymentHandler>();
  
  // list of creation handlers
  protected List<ICreationHandler> creationHandlerList;
  
  /**
   * Only stored and exposed here; getBackupDir resolves the folder such services go to.
   */
  private boolean isBackupFailedServices = false;

  /**
   * Relative path, first tried against the working directory and otherwise resolved through
   * ConfigUtil in getBackupDir.
   */
  private String failedServicesDirPath = "failed-proxies";
  /**
   * Cached by getBackupDir on first call, so a later setFailedServicesDirPath does not change it;
   * set the path before the first call.
   */
  private File backupDir;
  
  /**
   * Defaults to 10; only stored and exposed here.
   */
  private int schemaValidationPoolSize = 10;
  
  /**
   * Left at the int default of 0 unless set.
   */
  private int transformerPoolSize;
  
  private ServiceManager serviceManager;
  
  private UrlDispatcher urlDispatcher;
  
  private boolean safeDeployment;
  
  /**
   * Gets called on shutdown and clears all lists of handlers.
   */
  protected void shutdown() {
    // Both lists are cleared and then dropped, so any later getter call returns null and this
    // instance is not meant to be used after shutdown.
    deploymentHandlerList.clear();
    deploymentHandlerList = null;
    creationHandlerList.clear();
    creationHandlerList = null;
  }

  /**
   * Default constructor
   */
  public PGConfiguration() {
    // Every instance gets the "fault" sequence before any other configuration is added.
    setDefaultFaultSequence();
  }
  
  /**
   * Deletes a given PGService from file system.
   */
  protected void deleteFromDisk(Service proxyService) {
    // handleException always throws, so a null service never reaches the name lookup below.
    if (proxyService == null) {
      handleException("0050.0045", "PGService:null");
    }
    //proxy location may have been changed or initialized later
    proxyLocation = getProxyLocation();
    // Each service lives in a directory named after its service name directly under the proxy
    // location.
    File proxyDir = new File(proxyLocation, proxyService.getName());
    if (proxyDir.exists()) {
      logger.debug("0050.0213", new Object[] {proxyDir,
              VersioningUtils.getServiceNameWithVersion(proxyService)});
      delete(proxyDir);
    }
  }

  /**
   * Internal helper method to delete a directory (including all sub-directories) or file
   * from the file system.
   * @param f File to delete (can be a directory or file)
   */
  private void delete(File f) {

    // Depth first: children are removed before their parent because File.delete fails on a
    // non-empty directory; listFiles returns null for a plain file, which skips straight to
    // deleting it.
    File[] files = f.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          delete(file);
        } else {
          boolean isDeleted = file.delete();
          if (!isDeleted) {
            // A failed deletion is only logged and the walk continues, so the parent directory's
            // delete may then fail and be logged too.
            logger.error("0050.0685", new Object[] {file});
          }
        }
      }
    }
    boolean isDeleted = f.delete();
    if (!isDeleted) {
      logger.error("0050.0685", new Object[] {f});
    }
  }
  
  public String[] getEndpointsForService(Service service) throws PGException {
    String[] endpointReferences;
    
    // REST services take their addresses solely from the URL dispatcher, one external-form string
    // per URL, without consulting Axis2.
    if (service instanceof PGRestService) {
      List<URL> urls = getUrlDispatcher().obtainServiceUrls(service);
      String[] endpoints = new String[urls.size()];
      for (int i = 0; i < urls.size(); i++) {
        endpoints[i] = urls.get(i).toExternalForm();
      }      
      return endpoints;
    }
    
    String serviceName = service.getName();
    String displayName = VersioningUtils.getServiceNameWithVersion(service);
    if (displayName == null) {
      displayName = serviceName;
    }

    // Each check below throws through handleException, so later lines can rely on a name, an Axis
    // configuration and an Axis service being present.
    if (serviceName == null) {
      handleException("0050.0045", "null");
    }
    AxisConfiguration axisCfg = getAxisConfiguration();
    if (axisCfg == null) {
      handleException("0050.0042", displayName);
    }
    AxisService axisSvc = axisCfg.getServiceForActivation(serviceName);
    if (axisSvc == null) {
      handleException("0050.0040", displayName);
    }
    try {
      PGAxisEndpoint endpoint = null; 
      Map<String, AxisEndpoint> endpointMap = axisSvc.getEndpoints();
      Iterator<AxisEndpoint> axisEprItr = endpointMap.values().iterator();
      endpointReferences = null;
      // A single endpoint, or the "nonUsedEndpoint" marker, lets PGEndpointHelper ask the
      // transport listeners; it may return null or an empty array, which falls through to the
      // listener-manager path below.
      if (endpointMap.containsKey("nonUsedEndpoint") || endpointMap.size() == 1) {
        endpointReferences = PGEndpointHelper.calculateEPRs(axisSvc);
      } else if ((endpointMap.size() > 1) && (endpointMap.containsKey(axisSvc.getEndpointName()))) {
        List<String> endpoints = new ArrayList<String>();
        while (axisEprItr.hasNext()) {
          endpoint = (PGAxisEndpoint) axisEprItr.next();
          String calculatedEndpointURL = endpoint.calculateEndpointURL();
          // For a two-endpoint service with REST invoke enabled, a null URL stops the loop
          // entirely, so any endpoint after it in the map's iteration order is not collected.
          if ((calculatedEndpointURL == null) && (endpointMap.size() == 2) && 
              ((PGService)service).isRESTInvokeEnabled()) {
            // this is a combined SOAP/REST service so just ignore the REST endpoint 
            break;
          }
          if (calculatedEndpointURL != null) {
            endpoints.add(calculatedEndpointURL);
          }
        }
        if (!endpoints.isEmpty()) {
          endpointReferences = CollectionUtils.getAsStringArray(endpoints);
        }
        
      }

      // Only a non-empty result is returned directly; null or empty sends the lookup on to the
      // listener manager.
      if (endpointReferences != null && endpointReferences.length > 0) {
        return endpointReferences;
      } else {
        ConfigurationContext cCtx = getConfigurationContext();
        if (cCtx != null) {
          ListenerManager listenerManager = cCtx.getListenerManager();
          if (listenerManager != null) {
            try {
              EndpointReference epr;
              
              // Both conditions must hold: every exposed transport's listener is running and the
              // manager yields an EPR; otherwise 0050.0211 is logged and thrown, and the outer
              // catch then logs and wraps it again under 0050.0048.
              if ((!isTransportListenersConfigured(axisSvc, listenerManager)) || 
                      (epr = listenerManager.getEPRforService(serviceName, null, null)) == null ) {
                logger.error("0050.0211",
                        new Object[] {VersioningUtils.getServiceNameWithVersion(axisSvc)});
                throw new PGException(PGConfiguration.class, 
                        PGLoggingResources.getBundleName(PGConfiguration.class), "0050.0211",
                        new Object[] {VersioningUtils.getServiceNameWithVersion(axisSvc)});
              }
              endpointReferences = new String[] { epr != null ? epr.getAddress() : "" };
            } catch (PGException pgE) {
              throw pgE;
            } catch (Throwable t) {
              logger.error("0050.0212", 
                  new Object[] {displayName, t.getMessage()},
                  t);    
              throw new PGException(PGConfiguration.class, 
                  t, "0050.0212", new Object[] {displayName, t.getMessage()});
            } 
          }
        }
      }
    } catch (Throwable t) {
      logger.error("0050.0048", 
          new Object[] {displayName, t.getMessage()},
          t);
      throw new PGException(PGConfiguration.class, 
          t, "0050.0048", new Object[] {displayName, t.getMessage()});
    }
    // Reached when no context or listener manager exists; the result is then whatever the earlier
    // strategies produced, null or an empty array.
    return endpointReferences;
  }
  
  private boolean isTransportListenersConfigured(AxisService service, 
          ListenerManager listenerManager) throws AxisFault {
    // Starts true and is ANDed per exposed transport, so a null service or an empty transport list
    // counts as configured, and a single stopped listener makes the result false.
    boolean listenersRunning = true;
    if (service != null) {
      List<String> exposedTransports = service.getExposedTransports();
      for(String transport : exposedTransports) {
        listenersRunning = listenersRunning && 
            listenerManager.isListenerRunning(transport);
      }
    }
    return listenersRunning;
  }
  
  /**
   * Helper method to obtain the Axis2 configuration context
   * 
   * @return The configuration context or <code>null</code> if none was found.
   */
  protected ConfigurationContext getConfigurationContext() {
    IConfigurationContextSupplier cSupplier = 
            (IConfigurationContextSupplier) ConfigUtil.getInstance().
            getBean("configurationcontextsupplier");
    // A missing supplier bean raises PGException through handleException rather than returning
    // null.
    if (cSupplier == null) {
      handleException("0050.0044", null);
    }
    return cSupplier != null ? cSupplier.getConfigurationContext() : null;
  }
  
  /**
   * Internal helper method to log an error and throw a PGException
   * @param key The log message key
   * @param msg The message itself
   */
  protected void handleException(String key, String msg) {
    // Always throws after logging, so callers may treat a call to this method as the end of their
    // control flow.
    logger.error(key, msg);
    throw new PGException(PGConfiguration.class, 
            PGLoggingResources.getBundleName(PGConfiguration.class), 
            key, new Object[] {msg});
  }
  
  /**
   * @return Gets a list of all currently registered deployment handlers
   */
  public List<IDeploymentHandler> getDeploymentHandlers() {
    return deploymentHandlerList;
  }
  
  public void setDeploymentHandlers(List<IDeploymentHandler> deploymentHandlerList) {
    this.deploymentHandlerList = deploymentHandlerList;
  }

  public void setCreationHandlers(List<ICreationHandler> creationHandlerList) {
    this.creationHandlerList = creationHandlerList;
  }
  
  public List<ICreationHandler> getCreationHandlers() {
    return creationHandlerList;
  }
  
  /**
   * Creates and registers the default fault handling sequence.
   */
  protected void setDefaultFaultSequence() {   
    SequenceMediator fault = new SequenceMediator();    
    fault.setName("fault");
    // The sequence runs its children in the order added: fault statistics are recorded before the
    // SOAP fault mediator acts.
    fault.addChild(new StatsFaultMediator());
    fault.addChild(new SoapFaultMediator());
    this.addSequence("fault", fault);
  }  
  
  /**
   * Obtains the proxy location directory.
   * @return The proxy location
   */
  protected File getProxyLocation() {
    // The cached location is re-resolved when unset or when the directory has disappeared from
    // disk.
    if ((proxyLocation == null) || !proxyLocation.exists()) {
      ProxyLoader proxyLoader = (ProxyLoader) 
          ConfigUtil.getInstance().getBean("proxyLoader");      
      String proxyLocString = proxyLoader.getProxyLocation();
      // A non-empty location configured on the ProxyLoader bean wins; if it is empty or does not
      // exist, the loader's default virtual service directory is used instead.
      if ((proxyLocString != null) && (proxyLocString.length() > 0)) {
        proxyLocation = new File(proxyLocString);  
      }
      if ((proxyLocation == null) || !proxyLocation.exists()) {
        proxyLocation = new File( proxyLoader.getDefaultVirtualServiceDirectory());
      }
      if (!proxyLocation.exists()) {
        // mkdir creates only the last path element; a failure is logged and the non-existent
        // location is still returned.
        if (!proxyLocation.mkdir()) {
          logger.error("0050.0609", new Object[] {proxyLocation});
        }
      }      
    }
    
    return proxyLocation;
  }
  
  /**
   * Gets service directory for a given service.
   * @param service
   * @return Directory of the service
   */
  protected File getServiceDir(PGService service) {
    File proxiesParentDir = getProxyLocation();
    String name = service.getName();
    return new File(proxiesParentDir, name);
  }
  
  /**
   * Extracts WSDL URI from service Manifest file.
   * @param service
   * @return WSDL URI if found in manifest
   */
  public URI getWsdlUriFromManifest(PGService service) {
    URI wsdlUri = null;
    File serviceDir = getServiceDir(service);
    if (serviceDir.exists()) { 
      // The manifest is expected at META-INF/MANIFEST.MF inside the service directory; with no
      // directory or no manifest the method returns null.
      File manifest = new File(serviceDir, "META-INF/MANIFEST.MF"); 
      if (manifest.exists()) {
        FileInputStream is = null;
        try {
          is = new FileInputStream(manifest);
          Manifest mf = new Manifest(is);
          Attributes ma = mf.getMainAttributes();
          String wsdlLoc = ma.getValue("WSDL-Location");          
          // The WSDL-Location attribute is resolved relative to the service directory.
          File wsdlFile = new File(serviceDir, wsdlLoc);
          // create the dirs and wsdl file
          FileUtils.forceMkdir(wsdlFile.getParentFile());
          // Creates an empty placeholder only when the file is absent; an existing WSDL is left
          // untouched and either way its URI is returned.
          final boolean isCreated = wsdlFile.createNewFile();
          final String wsdlFilePath = wsdlFile.getAbsolutePath();
          if (!isCreated) {
            logger.debug("0050.0224", new Object[] {wsdlFilePath});
          } else {
            logger.debug("0050.0225", new Object[] {wsdlFilePath});
          }          
          wsdlUri = wsdlFile.toURI();          
        } catch (Exception e) {
         // could not determine the wsdl location 
         logger.error("0050.0214", 
             new Object[] {"reading", VersioningUtils.getServiceNameWithVersion(service), 
             e.getMessage()}, e); 
        } finally {
          // The stream is closed on every path; a close failure is logged at debug level only and
          // does not change the result.
          try {
            if (is != null) {
              is.close();
            }  
          } catch (IOException e) {
            // non critical log message
            logger.debug("0050.0214", 
                new Object[] {"closing", VersioningUtils.getServiceNameWithVersion(service), 
                e.getMessage()}, e);
          }
        }
      }
    }
    return wsdlUri;
  }

  
  /**
   * Gets the backup folder for failed services. Creates this folder if it doesn't exist.
   * @return backupDir backup folder for failed services
   */
  protected File getBackupDir() {
    if (backupDir == null) {
      // First tries the path as given, relative to the working directory; only if that does not
      // exist is it resolved through ConfigUtil and created.
      backupDir = new File(failedServicesDirPath);
      if (!backupDir.exists()) {
        try {
          String path = ConfigUtil.getInstance().getResourceByPath(failedServicesDirPath);
          backupDir = new File(path);
          if (!backupDir.exists()) {
            // mkdirs also creates missing parents; a failure is logged as a warning and the
            // non-existent directory is still cached and returned.
            final boolean isCreated = backupDir.mkdirs();
            if (!isCreated) {
              logger.warn("0050.0329", backupDir.getAbsolutePath());
            }
            else {
              logger.debug("0050.0330", backupDir.getAbsolutePath());
            }
          }
        } catch (Exception e) {
          // On a resolution error the field keeps the unresolved File from above, so later calls
          // return it without retrying.
          logger.error("0050.0331", failedServicesDirPath, e);
        }
      }
    }
    return backupDir;
  }


  /**
   * Access to the flag is synchronized on this instance, so a value set on one thread is visible
   * to readers on others.
   */
  public synchronized boolean isSafeDeployment() {
    return safeDeployment;
  }

  public synchronized void setSafeDeployment(boolean safeDeployment) {
    this.safeDeployment = safeDeployment;
  }

  protected void setProxyLocation(File loc) {
    this.proxyLocation = loc;
  }

  public boolean isBackupFailedServices() {
    return isBackupFailedServices;
  }

  public void setBackupFailedServices(boolean backupFailedServices) {
    this.isBackupFailedServices = backupFailedServices;
  }

  public String getFailedServicesDirPath() {
    return failedServicesDirPath;
  }
  
  public void setSchemaValidationPoolSize(int poolSize) {
    this.schemaValidationPoolSize = poolSize;
  }
  
  public int getSchemaValidationPoolSize() {
    return schemaValidationPoolSize;
  }
  
  public int getTransformerPoolSize() {
    return transformerPoolSize;
  }

  public void setTransformerPoolSize(int transformerPoolSize) {
    this.transformerPoolSize = transformerPoolSize;
  }

  public void setFailedServicesDirPath(String failedServicesDirPath) {
    this.failedServicesDirPath = failedServicesDirPath;
  }
  
  public void setServiceManager(ServiceManager serviceManager) {
    this.serviceManager = serviceManager;
  } 
  
  public ServiceManager getServiceManager() {
    return serviceManager;
  }

  public void setUrlDispatcher(UrlDispatcher urlDispatcher) {
    this.urlDispatcher = urlDispatcher;
  }

  public UrlDispatcher getUrlDispatcher() {
    return urlDispatcher;
  }

}
