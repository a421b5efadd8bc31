/*
 * Manages XSLT aliases whose keys map to .xsl files under a configurable resource folder, keeping
 * a name-keyed map, those files and gateway configuration entries in step. addAlias writes the
 * alias's XSLT content to its file before registering it, addToHolder reads the file back for
 * export, and removeAlias drops map entry, file and configuration entry. preReplaceTemplates
 * reloads the file into a configuration entry under the alias key, and replaceTemplates sends an
 * XSLT updater for the alias and service to the update manager. Every file path goes through
 * extractFilePath, which strips a "uddi:" prefix and rejects absolute keys and ".." segments.
 */
package com.zallador.pg.aliases.type;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.aliases.AbstractAlias;
import com.zallador.pg.aliases.AliasTypes;
import com.zallador.pg.aliases.AliasesHolder;
import com.zallador.pg.aliases.xsltalias.XSLTAlias;
import com.zallador.pg.config.DefaultService;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.PGServiceFactory;
import com.zallador.pg.integration.deployment.aliases.AliasDeploymentManager;
import com.zallador.pg.integration.deployment.aliases.XSLTAliasDeploymentManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.JAXBContextHelper;
import com.zallador.pg.update.PGUpdateManager;
import com.zallador.pg.update.UpdateEvent;
import com.zallador.pg.update.XSLTUpdater;
import com.zallador.pg.util.ConfigUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.config.Entry;
import org.w3c.dom.Document;

public class XSLTAliasManager implements AliasesTypeManager {
	
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(XSLTAliasManager.class, PGLoggingResources.LoggingFacility.CORE);
    /**
     * The default name for the XSLTAliasManager.
     */
    public static final String DEFAULT_NAME = "xsltAliasManager";
    
    private static final String ALIAS_TYPE_NAME= "xsltAlias";
    public static final String DEFAULT_ALIAS_RESOURCE_FOLDER= "aliases/resources/";
    /**
     * Shared by all instances; changed only through setAliasResourceFolder, which keeps a trailing
     * slash.
     */
    private static String aliasResourceFolder = DEFAULT_ALIAS_RESOURCE_FOLDER;

    /**
     * Lazily set by the synchronized getInstance.
     */
    private static volatile XSLTAliasManager me_;
    
    
    XSLTAliasDeploymentManager deploymentHandler = null;
    
    XSLTAliasDeploymentManager clusteredDeploymentHandler = null;
    

    private HashMap<String, XSLTAlias> allXSLTAliases;
    
    private static final JAXBContextHelper JAXB_HELPER = new JAXBContextHelper(XSLTAlias.class);
  
    
    protected XSLTAliasManager(){
    	allXSLTAliases = new HashMap<String, XSLTAlias>();
    }
    
    public static synchronized XSLTAliasManager getInstance() {
        if(me_ == null) {
            me_ = new XSLTAliasManager();
        }
        return me_;
    }
   
    
    @Override
    public void preReplaceTemplates(String aliasName) {
    	    	    
    	// The cast and key lookup assume an alias with this name is registered.
    	XSLTAlias alias = (XSLTAlias)getAlias(aliasName);
		String xsltKey = alias.getKey();

		// Drop any existing entry before registering the current XSLT content
		PGConfiguration pgConfiguration = PolicyGateway.getPGConfiguration();

		// The old entry is removed before the file is read, so if reading or parsing fails, the
		// key is left without any entry.
		if (pgConfiguration.getEntry(xsltKey) != null) {
			pgConfiguration.removeEntry(xsltKey);
		}

		String fullFilePath = extractFilePath(xsltKey);

		try {
			String xsltContent = readFullFile(fullFilePath);
			// The raw file text is parsed into an OMElement and stored as the value of a new Entry
			// under the same key.
			OMElement xsltElement = PGServiceFactory.createOMElement(xsltContent);
			Entry xsltEntry = new Entry(xsltKey);
			xsltEntry.setValue(xsltElement);
			pgConfiguration.addEntry(xsltKey, xsltEntry);
		} catch (Exception e) {
			LOG_RES.logger().error("0010.0866", new Object[] {fullFilePath, e.getMessage()});
		}
    }
    
    
    /**
     * Load the allXSLTAliaes data structure with the list of XSLTAliases from readAllAlias
     * containing XSLTAliases. 
     * 
     * @param readAllAlias AliasesHolder  containing XSLTAlias objects in memory
     */
    @Override
    synchronized public void loadAllAliases(AliasesHolder readAllAlias) {
        int startCount = 0;
        // Unlike the simple manager, a null collection here is not checked before the loop.
        Collection<XSLTAlias> aliasesFromFile = readAllAlias.getXSLTAlias();
        for (XSLTAlias xsltAlias: aliasesFromFile) {
            addAlias (xsltAlias);
            startCount++;
        }
        // Counts every entry read, including nulls that addAlias ignores or aliases whose file
        // write fails.
        LOG_RES.logger().debug("0010.0785", new Object[] {"XSLTAliasManager", startCount});
    }

    /**
     * Adds an XSLTAlias into the data structure with the list of XSLTAliases and also
     * adds the XSLT in memory to the filesystem
     */
    @Override
    synchronized public void addAlias(AbstractAlias alias){
    	XSLTAlias myRecognizedAliases = (XSLTAlias)alias;
    	if(myRecognizedAliases != null){
    		// The path is built outside the try, so an invalid key throws IllegalArgumentException
    		// to the caller instead of being logged.
    		String fullFilePath = extractFilePath(myRecognizedAliases.getKey());
    		try{
    			// The file is written first, and the alias enters the map only if that write
    			// succeeds; on failure it is logged and left unregistered.
    			XSLTAliasDeploymentManager.writeToFile(fullFilePath, myRecognizedAliases.getXsltFileContent());
    			allXSLTAliases.put(myRecognizedAliases.getName(), myRecognizedAliases);
    		} catch(Exception e){
				Object[] params = new Object[] {"updateXSLTAlias",alias.getName(),e.getLocalizedMessage()};
				LOG_RES.logger().error("0030.0396", params);
    		}           
    	}
    }



    @Override
    synchronized public void storeAllAliases(AliasesHolder holder) {
    	holder.setXSLTAliases(getAllXSLTAlias());
    }

    @Override
    synchronized public AbstractAlias getAlias (String name) {
    	return allXSLTAliases.get(name);
    }

    @Override
    synchronized public void removeAlias (String name) {
    	// The map entry goes first, so later failures still leave the alias unregistered.
    	XSLTAlias removedAlias = allXSLTAliases.remove(name);
    	if (removedAlias!=null) {
    		// Delete the corresponding file
    		String fullFilePath = null;
    		try {
        		String key = removedAlias.getKey();
        		fullFilePath = extractFilePath(key);
        		// The boolean result is ignored, and a failed delete does not stop the
        		// configuration cleanup below.
        		deleteFile(fullFilePath);
    		}
    		catch(Exception e) {
    			LOG_RES.logger().error("0010.0867", new Object[] {fullFilePath, e.getMessage()});
    		}
    		
    		// Remove the alias entry from the configuration
    		PGConfiguration pgConfiguration = PolicyGateway.getPGConfiguration();
    		// The configuration entry is removed independently of whether the file was deleted.
    		if (pgConfiguration.getEntry(removedAlias.getKey())!=null) {
    				pgConfiguration.removeEntry(removedAlias.getKey());
    		}
    	}
    }
    
    @Override
    public void replaceTemplates(DefaultService service, String name) {
    	PGUpdateManager updateMgr = (PGUpdateManager)ConfigUtil.getInstance().getBean("pgUpdateManager");
  		XSLTAlias alias = (XSLTAlias)getAlias(name);    	
    	if(alias!=null){
    		// The updater carries only the alias name and key; the XSLT itself is expected under
    		// that key in the configuration, as placed by preReplaceTemplates.
    		XSLTUpdater updaterBean = getXSLTUpdaterBean(alias);
    		UpdateEvent evt = new UpdateEvent();
    		evt.addUpdaters(updaterBean);
    		evt.addService(service);
    		updateMgr.update(evt);
    	}    	
    }
    
    @Override
	public AliasDeploymentManager getDeploymentHandler(boolean isClustered){
    	if(isClustered){
    		return clusteredDeploymentHandler;
    	} else {
    		return deploymentHandler;
    	}
	}
    
    @Override
	public boolean checkType (Object o) {
    	return o instanceof XSLTAlias ; 
    }
    
    @Override
    public boolean checkType(Document doc){
    	String localName = doc.getFirstChild().getNodeName();
    	// Only the document's first child node is compared with "xsltAlias", so anything before
    	// the root element gives false.
    	if("xsltAlias".equals(localName)){
    		return true; 
    	} else {
    		return false;
    	}
    }
    
    @Override
    public void addToHolder(AbstractAlias alias, AliasesHolder holder) {
    	XSLTAlias xslt = (XSLTAlias) alias;
    	try{
    		// Loads the current file text into the alias so the exported holder carries the XSLT
    		// itself.
    		String xsltFileContent = readFullFile(extractFilePath(xslt.getKey()));
    		xslt.setXsltFileContent(xsltFileContent);
    	} catch (Exception e){
			Object[] params = new Object[] {"updateXSLTAlias",alias.getName(),e.getLocalizedMessage()};
			LOG_RES.logger().error("0030.0396", params);
    	}
    	// The alias is added even when reading failed, keeping whatever content it already had.
    	holder.getXSLTAlias().add(xslt);
    }
    
    @Override
    public Collection<XSLTAlias> getAllAliasesForType() {
    	Collection<XSLTAlias> allAliases = null;
    	// After shutdown the map is null, and an empty read-only list is returned instead.
    	if(allXSLTAliases!=null){
    		allAliases = allXSLTAliases.values();
    	} else {
    		allAliases = new ArrayList<XSLTAlias>();
    	}
    	return Collections.unmodifiableCollection(allAliases);
    }
    
    @Override
    public AliasTypes getAliasType(){
    	return AliasTypes.XSLT_ALIAS;
    }
    
    @Override
    public Class getAliasClass(){
    	return XSLTAlias.class;
    }
    
    @Override
    public JAXBContextHelper getJAXBContextHelper(){
    	return JAXB_HELPER;
    }
    
    /**
     * Sets the deployment handler used for non-clustered deployments.
     */
    public void setDeploymentHandler(XSLTAliasDeploymentManager mgr){
    	this.deploymentHandler = mgr;
    }
    
    /**
     * Sets the deployment handler used for clustered deployments.
     */
    public void setClusteredDeploymentHandler(XSLTAliasDeploymentManager mgr){
    	this.clusteredDeploymentHandler = mgr;
    }

    
    
    /**
     * Drops the map reference as well as its contents, unlike clean.
     */
    protected void shutdown() {
    	allXSLTAliases.clear();
    	allXSLTAliases = null;
    	
    }

    /**
     * Return an unmodifiable collection of all Aliases
     */
    private Collection<XSLTAlias> getAllXSLTAlias() {
        // A live read-only view, so later map changes show through the holder that receives it.
        return Collections.unmodifiableCollection(allXSLTAliases.values());
    }
  
    private XSLTUpdater getXSLTUpdaterBean(XSLTAlias alias){
    	XSLTUpdater updater = new XSLTUpdater();
		updater.setAliasName(alias.getName());
		updater.setXSLTKey(alias.getKey());		
		return updater;
    }
    
    
    /**
     * Resolves the path through ConfigUtil, copies the file in 1024-byte chunks, and decodes the
     * bytes with the platform default charset; the stream is closed in finally whether or not
     * reading fails.
     */
    public static String readFullFile(String filePath) throws Exception {
    	FileInputStream fis = null;
        StringBuffer fileContent = new StringBuffer("");
        int n = 0;
        byte[] buffer = new byte[1024];
        
        try {
        	File file = new File(ConfigUtil.getInstance().getResourceByPath(filePath));
			fis = new FileInputStream(file);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while ((n = fis.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			fileContent.append(new String(bytes.toByteArray()));
		}
        catch (IOException e) {
        	throw e;
        }
        finally {
        	if (fis!=null)
				fis.close();
		}        
        
        return fileContent.toString();
    }
  
    public static boolean deleteFile(String filePath) {
    	String fullFilePath = null;
    	try {
    		fullFilePath = ConfigUtil.getInstance().getResourceByPath(filePath);
        	File file = new File(fullFilePath);
        	// A missing file is logged but delete is still called, which then returns false.
        	if (!file.exists()) {
        		LOG_RES.logger().error("0010.0865", new Object[] {file.getAbsolutePath()});
        	}
        	return file.delete();
        }
        catch (Exception e) {
        	// If resolving the path threw, the unresolved path is logged in its place.
        	if (fullFilePath==null) {
        		// This is a fallback in case the original exception is thrown on the 
        		// ConfigUtil.getInstance().getResourceByPath(filePath) statement
        		fullFilePath = filePath;
        	}
        	LOG_RES.logger().error("0010.0867", new Object[] {fullFilePath, e.getMessage()});
        }
    	return false;
    }
    
    /**
     * Adds a trailing slash when missing, e.g. "conf/aliases" becomes "conf/aliases/", so
     * extractFilePath can append names directly.
     */
    public static void setAliasResourceFolder(String resourcePath) {
    	if (resourcePath.endsWith("/")) {
    		aliasResourceFolder = resourcePath;
    	}
    	else {
    		aliasResourceFolder = resourcePath + "/";
    	}
    }

    public static String getAliasResourceFolder() {
    	return aliasResourceFolder;
    }
    
    /**
     * Example with the default folder: key "uddi:abc" loses its five-character prefix and becomes
     * "aliases/resources/abc.xsl".
     */
    public static String extractFilePath(String uddiKey) {
    	if (uddiKey.startsWith("uddi:")) {
    		uddiKey = uddiKey.substring(5, uddiKey.length());
    	}
    	// The check runs on the key after the prefix is stripped, so "uddi:/x" is rejected as an
    	// absolute name.
    	checkRelativeFileName(uddiKey);
		return getAliasResourceFolder() + uddiKey + ".xsl";
    }

    private static void checkRelativeFileName(String name) {
    	// Leading slashes of either kind and absolute paths of the running platform are rejected.
    	if (name.startsWith("/") || name.startsWith("\\") || new File(name).isAbsolute()) {
    		throw new IllegalArgumentException("Invalid alias key: " + name);
    	}
    	// Splitting on both slash kinds means "a/../b" and "a\..\b" are rejected, while "a..b"
    	// stays one segment and passes.
    	for (String segment : name.split("[/\\\\]")) {
    		if ("..".equals(segment)) {
    			throw new IllegalArgumentException("Invalid alias key: " + name);
    		}
    	}
    }
    
	/**
	 * Empties the map but keeps it usable; files and configuration entries are left in place.
	 */
	public void clean(){
    	allXSLTAliases.clear();
    }    
    
}
