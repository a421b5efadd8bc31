package com.zallador.pg.pgmen.events.eda.bundle;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;

/**
 * A simple java class to generate the require files for creating a MEN (Nerv Emitter) Blueprint Layer.
 * 
 * Uses the configured SAG home directory as the location of the generated bundle.
 */
public class EDANervBundler implements EDAConstants 
{
    
    // Comment separators delimiting the blocks within blueprint template.
    // notice the surrounding backslashes (regex) that must be manually 
    // inserted here at compile time.
    
    /** Enable EDA Default End point component start and end */
    private static String ENABLE_EDA_DEFAULT_EMDPOINT_COMMENT_START_TEMPLATE = "\\$\\{pg.eda.default.endpoint.start\\}";
    /** Enable EDA Default End point component start and end */
    private static String ENABLE_EDA_DEFAULT_EMDPOINT_COMMENT_END_TEMPLATE =  "\\$\\{pg.eda.default.endpoint.end\\}";
    
    /** OSGI BluePrint Multicast route Error Handling stopOnException property. */
    private static String EDA_MUTLICAST_STOPONEXCEPTION = "\\$\\{pg.nerv.muticast.stoponexception\\}";
    
    /** Enable DefaultJMS component start */
    private static String EDA_DEFAULT_JMS_COMPONENT_START = "\\$\\{pg.eda.defaultjms.component.start\\}";
    /** Enable DefaultJMS component End */
    private static String EDA_DEFAULT_JMS_COMPONENT_END = "\\$\\{pg.eda.defaultjms.component.end\\}";
    
    /** Mediator code jar containing Nerv Event Generation for Mediator */
    private static String EVENTS_JAR = "mediator-events.jar";
    /** Mediator code jar directory root location relative to mediator package. */
    private static String CODE_JARS_DIR = "/code/jars/";
    
    /** output jar created by this class implementation */
    private static FileOutputStream fileOutputStream = null;
    /** jar output stream representing MANIFEST.MF file of jar to be manually created */
    private static JarOutputStream jarOutputStream = null;
    
    
    
    /** Represents the location of the SAG Home directory. */
    private String sagHome;
    
    /** Represents weather to publish sample OOB EP to EDA for OSGI Blueprint generation. */
    private boolean emitToEDADefEP;
    
    /** multicast.stopOnException: if boolean true, the processing of the Multicast will stop if an exception occurred. */
    private boolean stopOnException = true;

    /** init logging facility */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EDANervBundler.class, PGLoggingResources.LoggingFacility.MEN);
    
    /**
     * Generates the bundle by creating emit.xml, blueprint.xml and packaging them in a jar file.
     * @throws Exception in case of any error in bundle.
     */
    public void bundle() throws Exception
    {
        // Order matters: packageIntoJar reads emit.xml and blueprint.xml from BLUEPRINT_PATH,
        // which the two populate steps write first.
        populateEmitFromTemplate();
        populateBlueprintFromTemplate();
        packageIntoJar();
    }
    
    /**
     * Method to create the emit.xml (Definition of Nerv Endpoint) 
     * based on template emit.xml by replacing strings.
     * 
     *  Details injected by replacing:
     *  <ol>
     *  <li>the comment markers around the default EDA endpoint block.</li>
     *  <li>the multicast stopOnException flag.</li>
     *  </ol>
     *  
     * @throws Exception in case of any error in population.
     */
    public void populateEmitFromTemplate() throws Exception{
        String templateString = null;
        Map<String,String> templateReplacableValues = new HashMap<String,String>();
        try {
            
            File emittemplateFile = new File(ConfigUtil.getInstance().
                    getResourceByPath(EDAConstants.EMIT_XML_TEMPLATE));

            // commons-io reads here with the platform default encoding; writeStringToFile below
            // uses the same, so the round trip keeps the encoding.
            templateString = FileUtils.readFileToString(emittemplateFile);
                           
            // When enabled, the markers are removed and the block stays active. Otherwise they
            // become XML comment delimiters, so the block must not itself contain "--" or another
            // comment.
            if(getEmitToEDADefEP())
            {
                //If emit to default endpoint is set to true then uncomment the respective blocks.
                templateReplacableValues.put(ENABLE_EDA_DEFAULT_EMDPOINT_COMMENT_START_TEMPLATE, "");
                templateReplacableValues.put(ENABLE_EDA_DEFAULT_EMDPOINT_COMMENT_END_TEMPLATE, "");     
            }
            else
            {
                //If emit to default endpoint is set to false then replace by respective blocks.
                templateReplacableValues.put(ENABLE_EDA_DEFAULT_EMDPOINT_COMMENT_START_TEMPLATE, " <!--");
                templateReplacableValues.put(ENABLE_EDA_DEFAULT_EMDPOINT_COMMENT_END_TEMPLATE, " --> ");
            }

            // The flag is written into the template as the text "true" or "false".
            templateReplacableValues.put(EDA_MUTLICAST_STOPONEXCEPTION, String.valueOf(isStopOnException()));
           
            
            // The generated file overwrites any emit.xml left from an earlier run in the bundle
            // blueprint directory.
            String replacedEmitFile = ConfigUtil.getInstance().getResourceByPath(EDAConstants.BLUEPRINT_PATH + EDAConstants.FILE_SEPARATOR + EDAConstants.EMIT_XML_FILE);
           
            // Keys are regular expressions with escaped "$", "{" and "}". The replacement values
            // contain no "$" or backslash, so replaceAll inserts them literally.
            String finalEmit = replaceTemplates(templateString, templateReplacableValues);
            FileUtils.writeStringToFile(new File(replacedEmitFile),finalEmit);
          
        } catch(Exception e){
            throw e;
        } 
    }
    
    
    /**
     * Method to create the Blueprint XML (OSGi Deployment configuration) 
     * based on template blueprint.xml by replacing strings.
     * 
     *  Details injected by replacing:
     *  <ol>
     *  <li>the comment markers around the default JMS component block.</li>
     *  </ol>
     *  
     * @throws Exception in case of any error in population
     */
    public void populateBlueprintFromTemplate() throws Exception{
        String templateString = null;
        Map<String,String> templateReplacableValues = new HashMap<String,String>();
        try {

           
            File bluePrinttemplateFile = new File(ConfigUtil.getInstance().
                    getResourceByPath(BLUEPRINT_XML_TEMPLATE));
            
            templateString = FileUtils.readFileToString(bluePrinttemplateFile);
            
            if(getEmitToEDADefEP())
            {
                //If emit to default endpoint is set to true then uncomment the respective blocks.
                templateReplacableValues.put(EDA_DEFAULT_JMS_COMPONENT_START, "");
                templateReplacableValues.put(EDA_DEFAULT_JMS_COMPONENT_END, ""); 
            }
            else
            {
                //If emit to default endpoint is set to false then replace by respective blocks.
                templateReplacableValues.put(EDA_DEFAULT_JMS_COMPONENT_START, " <!--");
                templateReplacableValues.put(EDA_DEFAULT_JMS_COMPONENT_END, "-->"); 
            }
            
            
            String replacedBlueprintFile = ConfigUtil.getInstance().getResourceByPath(EDAConstants.BLUEPRINT_PATH + EDAConstants.FILE_SEPARATOR + EDAConstants.BLUEPRINT_XML_FILE);
            String finalBluePrint = replaceTemplates(templateString, templateReplacableValues);
            FileUtils.writeStringToFile(new File(replacedBlueprintFile),finalBluePrint);
            
            
        } catch(Exception e){
            throw e;
        } 
    }
    
    
    /**
     * Packages Mediator's Nerv emitter artifacts into a jar file complying
     * to OSGI requirement. Uses no 3rd party jar. Uses standard java libs. 
     * 
     *   
     * @throws Exception in case of any error in packaging
     */
    private void packageIntoJar() throws Exception{
        
        // Must run first: it opens the static jarOutputStream that addJarEntry writes to.
        createManifest();
        String source = null;
        String target = null;
        List<String> jarEntries = new ArrayList<String>();
        jarEntries.add(new String(BLUEPRINT_XML_FILE));
        jarEntries.add(new String(EMIT_XML_FILE)); 
        
        for(String entry:jarEntries){
            try {
                source = ConfigUtil.getInstance().getResourceByPath(EDAConstants.BLUEPRINT_PATH)+ FILE_SEPARATOR + entry ;
                // For example, emit.xml is stored in the jar as "OSGI-INF/blueprint/emit.xml".
                target = EDAConstants.OSGI_DIR + FILE_SEPARATOR  + EDAConstants.BLUEPRINT_DIR + FILE_SEPARATOR + entry;
                addJarEntry(target, source);
                
            } catch (Exception e) {
                try {
                    if (jarOutputStream != null) {
                        jarOutputStream.close();
                    }
                } catch(IOException ce) {
                    LOG_RES.logger().error("0205.0707", new Object[]{ce.getMessage()});
                }
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch(IOException ce) {
                    LOG_RES.logger().error("0205.0707", new Object[]{ce.getMessage()});
                }
                throw e;
            }
        }
        try {
            // Closing the jar stream completes the archive. Close failures here are only logged,
            // so bundle() still returns normally.
            if (jarOutputStream != null) {
                jarOutputStream.close();
            }
        } catch(IOException e) {
            LOG_RES.logger().error("0205.0707", new Object[]{e.getMessage()});
        }
        try {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        } catch(IOException e) {
            LOG_RES.logger().error("0205.0707", new Object[]{e.getMessage()});
        }
    }
    
    /**
     * Creates the manifest file.
     * @throws Exception in case of any error in creating Manifest file.
     */
    private void createManifest() throws Exception{
        FileInputStream fileInputStream = null;
        try{
            String manifestFile = MANIFEST_DIR + FILE_SEPARATOR + MANIFEST_FILE;
            String manifestRel = ConfigUtil.getInstance().getResourceByPath(manifestFile);
            // Creates the bundles directory and an empty bundle file. Its return value is ignored,
            // so a failure shows up as an exception from the FileOutputStream below.
            checkFileExistence();
            fileInputStream = new FileInputStream(manifestRel);
            Manifest manifest = new Manifest(fileInputStream);
            fileOutputStream = new FileOutputStream(getMediatorBundleLocation());
            // JarOutputStream writes the parsed manifest as the first jar entry when it is
            // constructed.
            jarOutputStream = new JarOutputStream(fileOutputStream, manifest);
            jarOutputStream.flush();
        } catch(Exception e){
            throw e;
        } finally {
            if(fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch(IOException e) {
                    LOG_RES.logger().error("0205.0707", new Object[]{e.getMessage()});
                }
            }
        }
    }
    
    
    /**
     * Adds a jar entry in the jar output stream.
     * @param target Target of the entry.
     * @param source Source file being added.
     * @throws Exception in case of any error in adding entry to Jar file.
     */
    private void addJarEntry(String target, String source) throws Exception{
        
        FileInputStream fileInputStream = null;
        try {
        
            // Target names use "/" as jar entries require.
            JarEntry jarEntry = new JarEntry(target);
            fileInputStream = new FileInputStream(source);
            byte[] readBytes = new byte[fileInputStream.available()];
            fileInputStream.read(readBytes);
            jarEntry.setSize(readBytes.length);
            jarOutputStream.putNextEntry(jarEntry);
            jarOutputStream.write(readBytes);
            jarOutputStream.flush();
        } catch (Exception e) {
            throw e;
        } finally {
            if(fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch(IOException e) {
                    LOG_RES.logger().error("0205.0707", new Object[]{e.getMessage()});
                }
            }
        }
    }
    
    /**
     * Checks whether directories are present and if not, creates new ones,
     * recreates the bundle file and copies the events jar if it is not yet in the Nerv bundles directory.
     * @return whether the bundle file could be created
     * @throws IOException Exception for IO.
     */
    private boolean checkFileExistence() throws IOException{
        boolean returnValue = false;
        boolean shouldCopyEventJar = false;
        // The mediator package is the parent of the config path, so the events jar is expected at
        // its code/jars/mediator-events.jar.
        String mediatorPackage = new File(ConfigUtil.getInstance().getMediatorConfigPath()).getParent();
        
        File mediatorEventsJarSource = new File(mediatorPackage + CODE_JARS_DIR + EVENTS_JAR);
        // The events jar is copied only when absent, so an existing copy under the Nerv bundles
        // directory is never refreshed.
        File mediatorEventsJarTarget = new File(getSagHome() + NERV_BUNDLE_LOC);
        File mediatorEventsInNervLoc = new File(mediatorEventsJarTarget + "/" + EVENTS_JAR);
        if(!mediatorEventsInNervLoc.exists()) {
            shouldCopyEventJar = true;
        }
        String mediatorEmitBundle = getMediatorBundleLocation();
        //Get the bundles dir first
        File nervBundlesDir = new File(mediatorEmitBundle);
        // This resolves to the same directory as mediatorEventsJarTarget, since the bundle file
        // lives in it.
        File bundlesDir =  new File(nervBundlesDir.getParent());
        if(!bundlesDir.exists()){
            LOG_RES.logger().info("0205.0704");
            returnValue = bundlesDir.mkdirs();
            if(returnValue)
            {
               File fileForJar = new File(mediatorEmitBundle);
               // True only if both the directory and the empty bundle file were created.
               returnValue = returnValue && fileForJar.createNewFile();
            }
        } else {
            // The previous bundle is deleted so each run starts from an empty file. If the delete
            // fails, createNewFile below returns false.
            if(nervBundlesDir.exists()){
                nervBundlesDir.delete();
            }
            File fileForJar = new File(mediatorEmitBundle);
            returnValue=fileForJar.createNewFile();
        }
        if (shouldCopyEventJar) {
            FileUtils.copyFileToDirectory(mediatorEventsJarSource, mediatorEventsJarTarget);
        }
        LOG_RES.logger().debug("0205.0705", new Object[]{Boolean.valueOf(returnValue)});
        return returnValue;
    }

    //Fetch the location of the bundle.
    private String getMediatorBundleLocation(){
        // A null SAG home is only logged; concatenation then yields a path starting with "null".
        if (getSagHome() == null) {
            LOG_RES.logger().error("0205.0706");
        }
        return getSagHome() + NERV_BUNDLE_LOC + "/" + MEDIATOR_BUNDLE_NAME;
    }
    
    //Simple method to replace templates.
    private String replaceTemplates(String content, Map<String,String> allReplacableValues){
        // HashMap order is unspecified, so no replacement may produce another key's pattern. A
        // null map returns the content unchanged.
        if(allReplacableValues != null){
            for(String key: allReplacableValues.keySet()){
                content = content.replaceAll(key, allReplacableValues.get(key));
            }
        }
        return content;
    }
    
    public String getSagHome() {
        return sagHome;
    }

    public void setSagHome(String sagHome) {
        this.sagHome = sagHome;
    }

    public boolean getEmitToEDADefEP() {
        return emitToEDADefEP;
    }

    public void setEmitToEDADefEP(boolean emitToEDADefEP) {
        this.emitToEDADefEP = emitToEDADefEP;
    }
    
    /** 
     * @param stopOnException Sets the configuration property multicast.stopOnException
     */
    public void setStopOnException(boolean stopOnException) {
        this.stopOnException = stopOnException;
    }

    /** 
     * @return multicast.stopOnException: if boolean true, the processing of the Multicast will stop if an exception occurred.
     * @see org.apache.camel.builder.AggregateBuilder
     */
    public boolean isStopOnException() {
        return stopOnException;
    }
}
