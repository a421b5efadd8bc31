package com.zallador.pg.consumers;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Reads and writes service names of APIs to a JAXB file store.
 * RegisteredConsumerNames are persisted as a sequence of elements &lt;registeredNames&gt; 
 * wrapped inside a root element &lt;services&gt;.
 * <br/><br/>By default a list of registered names is persisted in the 'consumers/pg-registeredNames.xml' file,
 * resolved against the server configuration.
 */
public class JaxbNamesStore implements IRegisteredNamesStore {
	/**
	 * Resolved against the server configuration on every read and write; setNamesFileStore
	 * replaces it.
	 */
	public final String DEFAULT_NAMES_FILE = "consumers/pg-registeredNames.xml";

	JAXBContext ctx;
	String namesFileStore;
	Unmarshaller unmarshaller;
	Marshaller marshaller;
	
    private static final PGLoggingResources LOG_RES =
            new PGLoggingResources(JaxbNamesStore.class, PGLoggingResources.LoggingFacility.CORE);

    static WmJournalLogger logger = LOG_RES.logger();
	
	/**
	 * Constructor - uses the default names file and creates the JAXB marshaller and unmarshaller
	 */
    public JaxbNamesStore() {
        super();
        try {
            namesFileStore = DEFAULT_NAMES_FILE; 
            // If this fails, the error is only logged and the marshaller and unmarshaller stay
            // null. Later reads and writes then fail inside their own try blocks and are logged
            // there.
            ctx = JAXBContext.newInstance(ServicesHolder.class);
            unmarshaller = ctx.createUnmarshaller();
            marshaller = ctx.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        }
        catch (javax.xml.bind.JAXBException e)
        {
            logger.error("0010.0316", e.getMessage(), e);
        }
    }
    
    /**
     * Shuts down this instance of JaxbNamesStore and sets our pointer to the JAXBContext, Marshaller and 
     * Unmarshaller to null
     */
    protected void shutdown() {
        ctx = null;
        marshaller = null;
        unmarshaller = null;
	}
        
    /**
	 * Reads a collection of registered names (serviceName name-pairs) from the names file. If the file
	 * is not found, it does not throw exception or error and silently return a collection of size 0.
	 * 
	 * @return read registered names
	 */
	@Override
	public Collection<RegisteredConsumerNames> read() {
		// LinkedHashSet keeps file order and drops an entry equal to one already read.
		Collection<RegisteredConsumerNames> names = new LinkedHashSet<RegisteredConsumerNames>();
        try {
            ConfigUtil cf = ConfigUtil.getInstance(); 
        	String resolvedPath = cf.getResourceByPath(namesFileStore);
        	
            File namesFile = new File(resolvedPath);

            logger.trace("0010.0176", new Object[] { namesFile.getAbsolutePath() });
            // A missing file gives an empty collection, logged as a warning rather than an error.
            if (namesFile.exists()) 
           		readUsingStAX(namesFile, names);
            else logger.warn("0010.0319", namesFile.getAbsolutePath());
        }
        catch(Exception e) {
            logger.error("0010.0317", new Object[] { namesFileStore, e.getMessage()}, e);
            // Besides the log entry, the stack trace also goes to standard error.
            e.printStackTrace();
        }
		return names;
	}

	/*
	 * Read names from a StAX reader
	 */
    private void readUsingStAX(File dataFile, Collection<RegisteredConsumerNames> population) throws Exception {
        XMLInputFactory xif = XMLInputFactory.newInstance();
        // External entities are disabled so the file cannot pull in outside content.
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        int count = 0;

        FileInputStream fis = new FileInputStream(dataFile);
        try {
            XMLEventReader xer = xif.createXMLEventReader(fis);

    	    // Filter START_ELEMENT event
    	    XMLEventReader fer = 
    		    xif.createFilteredReader(xer, 
    				    new EventFilter() {
			                @Override
			                public boolean accept(XMLEvent event) {
			                    // Only start elements pass, so peek below skips whitespace, text
			                    // and end tags between entries.
			                    return event.getEventType() == XMLStreamConstants.START_ELEMENT;
			                }
		    }); 

    	    // Throw away first event which is the <services> element
    	    StartElement firstEl = (StartElement) fer.nextEvent();

    	    // A file whose root is not <services> adds nothing and logs no count.
    	    if (firstEl != null && firstEl.getName().getLocalPart().equals("services")) {
	            while (fer.peek() != null ){ 
	        	    // Unmarshalling from the underlying reader consumes one whole
	        	    // <registeredNames> element. The filtered peek then stops at the next one, or
	        	    // returns null at end.
	        	    Object o = unmarshaller.unmarshal(xer); 
	        	    // With assertions disabled, a wrong element type surfaces as a
	        	    // ClassCastException on the next line.
	        	    assert (o != null && (o instanceof RegisteredConsumerNames));
	        	    population.add((RegisteredConsumerNames)o);
	        	    count++;
	            }
	            logger.info("0010.0320", new Object[] { count, dataFile });
        	    fer.close();
    	    }
        }
        finally {
            // The stream is closed even on failure; the filtered reader is closed only on success.
            fis.close();
        }
    }

	/**
	 * Writes a set of registered names to file store
	 * 
	 * @param names the RegisteredConsumerNames(s) 
	 */
	@Override
	public void write(Collection<RegisteredConsumerNames> names) {
		// Null writes nothing, while an empty collection writes an empty <services> root.
		if (names != null) {
			ServicesHolder holder = new ServicesHolder();
			holder.allNames = names;
			try {
	            ConfigUtil cf = ConfigUtil.getInstance(); 
	        	String resolvedPath = cf.getResourceByPath(namesFileStore);
	        	
	        	File output = new File(resolvedPath);
	            
	            // If creating the directories fails, that is only logged and marshal then fails
	            // and is logged by the catch below.
	            if (!output.exists()) ensurePath(output);
				logger.trace("0010.0321", output.getAbsolutePath() );
				// Overwrites the whole file with exactly the given names.
				marshaller.marshal(holder, output);
            }
			catch (Exception e) {
				logger.error("0010.0318", new Object[] { namesFileStore, e.getMessage()}, e);
			}
		}
	}

	/*
	 * Ensures that the specified file has it's directory structure created.
	 */
    private void ensurePath(File inFile) throws IOException {
        // Canonical form gives an absolute path, so a relative file name still has a parent
        // directory.
        File parentFile = inFile.getCanonicalFile().getParentFile();
        if (!parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                // Log the directory creation failure
                logger.error("0010.0733", new Object[] {parentFile});
            }
        }
    }

    /**
     * Sets the path of the XML file used as a store for registered names.
     */
    public void setNamesFileStore(String inFileName) {
        this.namesFileStore = inFileName;
    }
    
    // ------------------------------------
    @XmlType(name = "")
    @XmlRootElement(name = "services")
    static public class ServicesHolder {
        @XmlElement(name = "registeredNames")
        Collection<RegisteredConsumerNames> allNames;

 		public ServicesHolder() {
    		super();
    		// Never null after default construction; write replaces it with the caller's
    		// collection.
    		this.allNames = new HashSet<RegisteredConsumerNames>();
    	}
    	
 		/**
 		 * Keeps the given collection itself, not a copy, so later changes by the caller appear in
 		 * a subsequent marshal.
 		 */
 		public ServicesHolder(Collection<RegisteredConsumerNames> names) {
    		super();
    		this.allNames = names;
    	}
   }
}
