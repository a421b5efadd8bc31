package com.zallador.pg.security.ws.saml.impl;

import com.zallador.pg.security.ws.saml.ISTSClientConfig;
import com.zallador.pg.security.ws.saml.ISTSClientConfigStore;
import com.zallador.pg.util.ConfigUtil;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A simple implementation class that loads and stores a non-duplicate set of
 * {@link ISTSClientConfig} configurations to a preset or default location on file system. An
 * STSClientConfig bundles a set of configurations used to communicate with a Security Token Service (STS)
 * via an STS client.
 */
public class DefaultSTSClientConfigStore implements ISTSClientConfigStore {

    // Default location of STS client configurations.
    public static final String DEFAULT_LOCATION = "resources/security/sts";
    /**
     * Read only when the directory is first resolved and cached. A setConfigLoc call after the
     * first store, load or delete does not move the store.
     */
    private String configLoc = DEFAULT_LOCATION;
    // All configurations in this store must have this suffix.
    public static final String CFG_FILE_SUFFIX = "xml";
    private File configDir;
    private Unmarshaller unmarshaller;
    private Marshaller marshaller;

    /**
     * Constructor that creates the JAXB marshaller and unmarshaller for DefaultSTSClientConfig.
     */
    public DefaultSTSClientConfigStore() {
        try {
            // The context knows only DefaultSTSClientConfig. If creating it fails, the error is
            // logged and both marshaller and unmarshaller stay null.
            JAXBContext ctx = JAXBContext.newInstance(DefaultSTSClientConfig.class);
            unmarshaller = ctx.createUnmarshaller();
            marshaller = ctx.createMarshaller();
        }
        catch(JAXBException e) {
            logger.error("0050.0364", e);  
        }//end of try-catch.
    }//end of constructor.
    
private void shutdown() {
    marshaller = null;
    unmarshaller = null;
    }

                                                                        //********** Customized methods **********//

    /**
     * Get the location of STS client configurations as a File. Initialize it if needed.
     * @return The location as a File.
     */
    private File getConfigDir() {
        // Resolved once, then cached for the life of this store.
        if(configDir == null) {
            configDir = initConfigLocation();
        }
        return configDir;
    }//end of getConfigDir.

    /**
     * Initialize location for configurations.
     */
    private File initConfigLocation() {
        // Tries configLoc as given, relative to the working directory, first. Only if that path is
        // missing does it ask ConfigUtil for the resource path and create it.
        File configDir = new File(configLoc);
        if(!configDir.exists()) {
            try {
                String path = ConfigUtil.getInstance().getResourceByPath(configLoc);
                configDir = new File(path);
                if(!configDir.exists()) {
                    boolean isCreated = configDir.mkdirs();
                    if(!isCreated) {
                        // A directory that could not be created is still returned. Only a warning
                        // is logged.
                        logger.warn("0050.0355", configDir.getAbsolutePath());
                    }
                    else {
                        logger.debug("0050.0356", configDir.getAbsolutePath());
                    }//end of if-else.
                }//end of if.
            }
            catch (Exception e) {
                // On failure, the unresolved File from configLoc is returned, so callers still get
                // a non-null directory.
                logger.error("0050.0357", configLoc, e);
            }//end of try-catch.
        }//end of if.
        return configDir;
    }//end of initConfigLocation.

    @Override
    public void delete(String cfgName) {
        // A null or empty name is ignored without any log entry.
        if(StringUtils.isNotEmpty(cfgName)) {
            // The file name is the config name plus ".xml", the same rule that store and load use.
            File cfgFile = new File(getConfigDir() , cfgName + "." + CFG_FILE_SUFFIX);
            if(cfgFile.exists()) {
                boolean isDeleted = cfgFile.delete();
                if(!isDeleted) {
                    logger.error("0050.0366", cfgFile.getAbsolutePath());
                }//end of if.
            }//end of if.
            else {
                // A missing file is only logged. Callers get no exception either way.
                logger.error("0050.0365", cfgFile.getAbsolutePath());
            }//end of if-else.
        }//end of if.
    }//end of delete.

    @Override
    public void store(ISTSClientConfig config) {
        // For example, name "sts1" gives "sts1.xml". Storing a config whose name already exists
        // replaces that file.
        String cfgFileName = config.getName() + "." + CFG_FILE_SUFFIX;
        File cfgFile = new File(getConfigDir() , cfgFileName);
        try {
            // Marshalling errors are only logged, so the caller cannot tell whether the write
            // succeeded.
            marshaller.marshal(config,cfgFile);
        }
        catch(JAXBException e) {
            logger.error("0050.0367", e);
        }//end of try-catch.
    }//end of store.

    @Override
    public Collection<ISTSClientConfig> load() {
        // The immutable empty set is returned when there are no files, so callers must not add to
        // the result.
        Collection<ISTSClientConfig> configs = Collections.emptySet();
        // Not recursive: only files directly inside the directory that end in the suffix are read.
        Collection<File> cfgFiles = FileUtils.listFiles(getConfigDir(), new String[]{CFG_FILE_SUFFIX}, false);
        if(cfgFiles != null && cfgFiles.size() > 0) {
            // Configs that are equal by equals/hashCode collapse into one entry.
            configs = new HashSet<ISTSClientConfig>();
            for(File f : cfgFiles) {
                try {
                    Object o = unmarshaller.unmarshal(f);
                    if(o != null && o instanceof ISTSClientConfig ) {
                        ISTSClientConfig config = (ISTSClientConfig) o;
                        configs.add(config);
                        logger.debug("0050.0369", config.getName());
                    }
                }//end of try.
                catch(JAXBException e) {
                    // A file that fails to parse is logged and skipped, and the remaining files
                    // still load.
                    logger.error("0050.0368", new Object[]{f.getPath()}, e);
                }//end of try-catch.
            }//end of for.
        }//end of if.
        return configs;
    }//end of load.

    /**
     * @param configLoc the configLoc to set
     */
    public void setConfigLoc(String configLoc) {
        this.configLoc = configLoc;
    }

    /**
     * @return the unmarshaller
     */
    public Unmarshaller getUnmarshaller() {
        return unmarshaller;
    }

    /**
     * @return the marshaller
     */
    public Marshaller getMarshaller() {
        return marshaller;
    }

    
}//end of class DefaultSTSClientConfigStore.
