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
 * Reads and writes Consumers of APIs to a JAXB file store.
 * Consumers are persisted as a sequence of elements &lt;consumer&gt; 
 * wrapped inside a root element &lt;consumers&gt;.
 * 
 * <br/><br/>By default the Consumers are kept in the XML file 'consumers/pg-consumers.xml',
 * resolved against the server configuration. If the file is missing, reading returns an
 * empty collection.
 * 
 * @see IConsumerStore
 * 
 */
public class JaxbFileStore implements IConsumerStore {
	/**
	 * Resolved against the server configuration on every read and write; setConsumerFileStore
	 * replaces it.
	 */
	public final String DEFAULT_CONSUMERS_FILE = "consumers/pg-consumers.xml";

	JAXBContext ctx;
	String consumerFileStore;
	Unmarshaller unmarshaller;
	Marshaller marshaller;
    private static final PGLoggingResources LOG_RES =
            new PGLoggingResources(JaxbFileStore.class, PGLoggingResources.LoggingFacility.CORE);

    static WmJournalLogger logger = LOG_RES.logger();
	
	/**
	 * Constructor - uses the default consumers file and creates the JAXB marshaller and unmarshaller
	 */
    public JaxbFileStore() {
        super();
        try {
            consumerFileStore = DEFAULT_CONSUMERS_FILE; 
            // If this fails, the error is only logged and the marshaller and unmarshaller stay
            // null. Later reads and writes then fail inside their own try blocks and are logged
            // there.
            ctx = JAXBContext.newInstance(ConsumersHolder.class);
            unmarshaller = ctx.createUnmarshaller();
            marshaller = ctx.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        }
        catch (javax.xml.bind.JAXBException e)
        {
        	logger.error("0010.0183", e.getMessage(), e);
        }
    }
    
    /**
     * Shuts down this instance of JaxbFileStore and sets our pointer to the JAXBContext, Marshaller and 
     * Unmarshaller to null
     */
    private void shutdown() {
        ctx = null;
        marshaller = null;
        unmarshaller = null;
	}
    
    /**
     * Gets the consumers file
     */
	protected File getConsumerFile() throws Exception {
        ConfigUtil cf = ConfigUtil.getInstance();
    	String resolvedPath = cf.getResourceByPath(consumerFileStore);
    	
        File f = new File(resolvedPath);
        return f;
	}
        
    /**
	 * Reads a collection of consumers from the consumers file. If the file is not found,
	 * it does not throw exception or error and silently return a collection of size 0.
	 * 
	 * @return read consumers
	 */
	@Override
	public Collection<Consumer> read() {
		// LinkedHashSet keeps file order and drops a consumer equal to one already read.
		Collection<Consumer> consumers = new LinkedHashSet<Consumer>();
        try {
            File consumerFile = getConsumerFile();
            
            logger.trace("0010.0176", new Object[] { consumerFile.getAbsolutePath()});
            // A missing file is not an error and gives an empty collection. On any failure,
            // whatever was read before it is returned and no exception escapes.
            if (consumerFile.exists()) 
           		readUsingStAX(consumerFile, consumers);
            else logger.trace("0010.0020", consumerFile.getAbsolutePath());
        }
        catch(Exception e) {
            logger.error("0010.0184", new Object[] { consumerFileStore, e.getMessage()}, e);
        }
		return consumers;
	}
	
	/*
	 * Read consumers from a StAX reader
	 */
    private void readUsingStAX(File dataFile, Collection<Consumer> population) throws Exception {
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
				                // and end tags between consumers.
				                return event.getEventType() == XMLStreamConstants.START_ELEMENT;
				            }
        		}); 

        	// Throw away first event which is the <consumers> element
        	StartElement firstEl = (StartElement) fer.nextEvent();

        	// A file whose root is not <consumers> adds nothing and logs no count.
        	if (firstEl != null && firstEl.getName().getLocalPart().equals("consumers")) {
		        while (fer.peek() != null ){ 
		        	// Unmarshalling from the underlying reader consumes the whole element. The
		        	// filtered peek then stops at the next start element, or returns null at end
		        	// of document.
		        	Object o = unmarshaller.unmarshal(xer); 
		        	// With assertions disabled, an element of another type shows up as a
		        	// ClassCastException on the next line, caught in read.
		        	assert (o != null && (o instanceof Consumer));
		        	population.add((Consumer)o);
		        	count++;
		        }
		        logger.info("0010.0021", new Object[] { count, dataFile });
	        	fer.close();
        	}
        }
        finally {
        	// The stream is closed even when parsing fails; the filtered reader is closed only on
        	// the success path.
        	fis.close();
        }
    }

	/**
	 * Writes a set of consumers to file store
	 * 
	 * @param consumers of APIs
	 */
	@Override
	public void write(Collection<Consumer> consumers) {
		// Null writes nothing, while an empty collection writes a file with an empty root.
		if (consumers != null) {
			ConsumersHolder holder = new ConsumersHolder();
			holder.allConsumers = consumers;
			try {
	            File output = getConsumerFile();
	            
	            // If creating the directories fails, that is only logged and marshal then fails
	            // and is logged too.
	            if (!output.exists()) ensurePath(output);
				logger.info("0010.0022", output.getAbsolutePath() );
				// Replaces the whole file with exactly the given collection.
				marshaller.marshal(holder, output);
			}
			catch (Exception e) {
				logger.error("0010.0185", new Object[] { consumerFileStore, e.getMessage()}, e);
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

    /*
     * Sets the path of the consumers file
     */
    public void setConsumerFileStore(String consumerFileStore) {
        this.consumerFileStore = consumerFileStore;
    }
    
    // ------------------------------------
    @XmlType(name = "")
    @XmlRootElement(name = "consumers")
    static public class ConsumersHolder {
    	
    	public ConsumersHolder() {
    		super();
    	}
    	
        /**
         * Default only; write replaces it with the caller's collection before marshalling.
         */
        @XmlElement(name = "consumer")
        Collection<Consumer> allConsumers = new HashSet<Consumer>();
    }
}
