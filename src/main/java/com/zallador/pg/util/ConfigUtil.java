/*
 * Holds one process-wide Spring application context for the gateway and resolves file paths
 * against its configuration directory. init takes the directory from the package config path or
 * the synapse.home property, and the XML bean file from the bean relative path or
 * pg.spring.config.file. It then checks that the file exists and loads a fresh
 * GenericApplicationContext from it, unless an external context was supplied. The path setters
 * take effect only if called before init. Bean lookups log and return null while no context is
 * present, and shutdown closes the context and clears both flags so init can run again.
 */
package com.zallador.pg.util;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * A Pg utility class to get access to the application context of the Policy Gateway.
 * It can also be used to retrieve absolute locations of other resources.
 */

public class ConfigUtil {

    /**
     * Eagerly created singleton; the private constructor makes getInstance the only way in.
     */
    private static ConfigUtil _instance = new ConfigUtil();
    /**
     * Protected, so ConfigUtilContextSetter in this package can assign it directly.
     */
    protected GenericApplicationContext ctx;
    protected File configDir;
    protected File pgConfigFile;
    /**
     * True only after setBeanContext; it makes initAppContext keep the supplied context instead of
     * loading the XML file.
     */
    protected boolean externalCtx=false;
    protected boolean contextLoaded=false;

    private static PGLoggingResources LOG_RES = new PGLoggingResources(ConfigUtil.class, PGLoggingResources.LoggingFacility.CORE);
    private static WmJournalLogger LOGGER = LOG_RES.logger();

    private String packageConfigPath;
    private String beanConfigRelativePath;

    private ConfigUtil(){

    }

    public void init()
    {
        try {
            // Cleared first so that any failure below leaves the flag false.
            contextLoaded=false;
            initConfigDirAndFile();

            if(!pgConfigFile.exists())
            {
                LOGGER.fatal("0010.0041",pgConfigFile.getAbsolutePath());                
                throw new PGException(ConfigUtil.class, LOG_RES.bundleName(), "0010.0041", new Object [] {pgConfigFile.getAbsolutePath()});
            }
            initAppContext();
            contextLoaded=true;
        }catch (PGException pge)
        {
            // A PGException already carries its message key, so it passes through unwrapped; any
            // other failure becomes 0010.0076.
            throw pge;
        }catch (Exception e) {
            LOGGER.fatal("0010.0076",e);
            throw new PGException(ConfigUtil.class, LOG_RES.bundleName(), "0010.0076",e);
        }
        finally
        {
            // Runs even after a failure, so the loaded message is logged whenever some context is
            // active, including an external or earlier one.
            if (ctx != null && ctx.isActive())
                LOGGER.info("0010.0045", new Object[] {PolicyGateway.getInstance().getProductName()});
        }
    }

    public boolean isContextLoaded() {
        return contextLoaded;
    }

    public void shutdown() 
    {   
        if (ctx != null) {
            LOGGER.debug("0010.0044");
            ctx.close();
            ctx = null;
        }
        contextLoaded = false;
        externalCtx = false;
    }

    public void setBeanContext(GenericApplicationContext appContext)
    {
        this.ctx = appContext;
        externalCtx=true;
    }

    public static ConfigUtil getInstance()
    {
        return _instance;
    }

    /**
     * A BeansException is logged and mapped to null, so a null result does not distinguish a
     * missing context from a bean lookup failure.
     */
    public Object getBean(String beanName)
    {
        if(ctx!=null)
        {
            try{
                return ctx.getBean(beanName);
            }catch(BeansException be)
            {
                LOGGER.error("0010.0047", beanName);
                return null;
            }
        }
        else
        {
            return null;
        }

    }

    public boolean containsBean(String beanName)
    {
        boolean flag = false;
        if (ctx != null)
            flag = ctx.containsBean(beanName);

        return flag;
    }

	public BeanDefinition getBeanDefinition(String beanName)
    {
        if(ctx!=null)
        {
            try{
                return ctx.getBeanDefinition(beanName);
            }catch(NoSuchBeanDefinitionException nsbe)
            {
                LOGGER.error("0010.0046", beanName);
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Does not check that the file exists. Before init or an effective setPackageConfigPath,
     * configDir is null and the path is used as given.
     */
    public String getResourceByPath(String pathToResource) throws Exception
    {
    	File tempFile = new File(configDir, pathToResource);
		FileSystemResource res = new FileSystemResource(tempFile);
		return res.getPath();
    }
    
    /**
     * Requires a context to be set. Returns "" when the resource is null or its file does not
     * exist, and getFile throws for resources not backed by a file.
     */
    public String getResource(String pathToResource) throws Exception
    {
        String path = "";
        Resource resource = ctx.getResource(pathToResource);
        if(resource!=null){
        	File file = resource.getFile();
        	if(file != null && file.exists()){
        		path = file.getAbsolutePath();
        	}        
        }        
        return path;
    }

    public String getMediatorConfigPath(){
        return packageConfigPath!=null? packageConfigPath: System.getProperty("synapse.home", ".");
    }

    public String getBeanRelativeConfigurationPath(){
        return beanConfigRelativePath!=null? beanConfigRelativePath: System.getProperty("pg.spring.config.file", "resources/pg-config.xml");
    }

    private void initConfigDirAndFile() throws Exception
    {
        // Explicit setter values win over system properties; the defaults are "." and
        // resources/pg-config.xml.
        String rootDir = getMediatorConfigPath();
        String pgConfigFilePath = getBeanRelativeConfigurationPath();

        configDir = new File(rootDir);

        if (LOGGER.isDebugEnabled() && configDir.exists())
            LOGGER.debug("0010.0042",configDir.getAbsoluteFile());

        pgConfigFile = new File(configDir,pgConfigFilePath);
    }

    protected void initAppContext() throws Exception
    {
        // With an external context, nothing is loaded or closed.
        if (!externalCtx) {
            if (ctx != null) {
                // A previously loaded context is closed before it is replaced, so a repeated init
                // does not leave two live contexts.
                ctx.close();
            }
            ctx = new GenericApplicationContext();
            try {
                XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(ctx);
                // Bean classes resolve through the calling thread's context class loader.
                reader.setBeanClassLoader(Thread.currentThread().getContextClassLoader());
                int numBeansLoaded = reader.loadBeanDefinitions(new FileSystemResource(pgConfigFile));
                LOGGER.debug("0010.0043", numBeansLoaded);
                // refresh instantiates the definitions. Bean errors here and during loading are
                // reported as 0010.0040 together with the file path.
                ctx.refresh();
            }
            catch(BeansException bde){
                Object params [] = {pgConfigFile.getAbsolutePath(), bde.getMessage()};
                LOGGER.fatal("0010.0040", params);
                throw new PGException(ConfigUtil.class, "0010.0040", params);
            }
        }
    }

    public String getPackageConfigPath() {
        return packageConfigPath;
    }

    /**
     * Updates configDir at once only for an existing directory, but init recomputes configDir from
     * this path either way.
     */
    public void setPackageConfigPath(String packageConfigPath) {
        this.packageConfigPath = packageConfigPath;
        File dir = new File(packageConfigPath);
        if(dir.exists() && dir.isDirectory()){
            configDir = dir;
        }
    }

    public String getBeanConfigRelativePath() {
        return beanConfigRelativePath;
    }

    public void setBeanConfigRelativePath(String beanConfigRelativePath) {
        this.beanConfigRelativePath = beanConfigRelativePath;
    }
}
