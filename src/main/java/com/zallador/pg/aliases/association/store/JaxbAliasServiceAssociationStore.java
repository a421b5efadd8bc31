/*
 * Stores alias-to-service association records as one XML file through JAXB. The relative file path
 * is resolved through ConfigUtil on every read and write. write wraps the collection in an
 * AliasesNamesHolder and marshals it as indented XML under an "aliases" root. read streams the
 * file with StAX and unmarshals each child element on its own into an insertion-ordered set. The
 * JAXB context, marshaller and unmarshaller are built once in the constructor and shared by both
 * methods, and both methods log exceptions instead of throwing them.
 */
package com.zallador.pg.aliases.association.store;

import com.zallador.pg.aliases.association.AssociatedServiceNames;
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
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * 
 * An implementation of aliases to service association store using javax jaxb interface.
 * <p/>
 */
public class JaxbAliasServiceAssociationStore implements IAliasServiceAssociationStore {
	public final String BEAN_NAME = "jaxbAliasServiceAssociationStore";

	public final String DEFAULT_NAMES_FILE = "aliases/pg-registeredServices.xml";

	JAXBContext ctx;

	/**
	 * Relative path, passed to ConfigUtil on each call, so a value set through setNamesFileStore
	 * applies from the next read or write.
	 */
	String namesFileStore;

	Unmarshaller unmarshaller;

	Marshaller marshaller;

	private static final PGLoggingResources LOG_RES = 
            new PGLoggingResources(JaxbAliasServiceAssociationStore.class, PGLoggingResources.LoggingFacility.CORE);
    static WmJournalLogger logger = JaxbAliasServiceAssociationStore.LOG_RES.logger();

	public JaxbAliasServiceAssociationStore() {
		try {
			namesFileStore = DEFAULT_NAMES_FILE;
			ctx = JAXBContext.newInstance(AliasesNamesHolder.class);

			unmarshaller = ctx.createUnmarshaller();

			marshaller = ctx.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		} catch (JAXBException e) {
			// A JAXBException here is only logged, and any of the three fields not yet assigned
			// stays null.
			logger.error("0010.0799",e.getMessage(), e);
		}
	}

	public void write(Collection<AssociatedServiceNames> allAssco) {
		// A null collection writes nothing and logs nothing; an empty one writes an "aliases" root
		// with no children.
		if (allAssco != null) {
			AliasesNamesHolder holder = new AliasesNamesHolder();
			holder.allNames = allAssco;

			try {
				String resolvedPath = ConfigUtil.getInstance()
						.getResourceByPath(namesFileStore);
				File output = new File(resolvedPath);
				// Parent directories are only checked when the file is absent; an existing file is
				// overwritten by marshal.
				if (!output.exists())
					ensurePath(output);

				logger.trace("0010.0800",output.getAbsolutePath());
				marshaller.marshal(holder, output);
			} catch (Exception e) {
				 logger.error("0010.0801",
	                        new Object[]{namesFileStore, e.getMessage()}, e);
			}
		}
	}

	/**
	 * Make sure the parent directories of the file exist - create them if required.
	 *
	 * @param inFile the File object to create the path for.
	 */
	private void ensurePath(File inFile) throws IOException
	{
	    // The canonical form gives a bare relative name such as "x.xml" a real parent directory,
	    // where getParentFile on the raw File would return null.
	    File parentFile = inFile.getCanonicalFile().getParentFile();
	    
	    // A false result from mkdirs is only logged, and write still goes on to marshal.
	    if (!parentFile.exists() && !parentFile.mkdirs())
	      logger.error("0010.0733", new Object[]{parentFile});
	}
	
	

	public Collection<AssociatedServiceNames> read() {
		// LinkedHashSet keeps the file's element order and drops entries that are equal to one
		// already added.
		Collection<AssociatedServiceNames> names = new LinkedHashSet<AssociatedServiceNames>();
		try {

			String resolvedPath = ConfigUtil.getInstance().getResourceByPath(namesFileStore);			
			File namesFile = new File(resolvedPath);	
			logger.trace("0010.0802", new Object[]{namesFile.getAbsolutePath()});
						
			if (namesFile.exists()) {
				// unmarshal associated service names
			
				readUsingStAX(namesFile, names);
				
			}else {
			    // A missing file is not an error, and read returns an empty set.
			    logger.warn("0010.0803", namesFile.getAbsolutePath());
			}
		} catch (Exception e) {
			logger.error("0010.0804",
                    new Object[]{namesFileStore, e.getMessage()}, e);
		}

		// If parsing fails partway, the entries added before the failure are still returned.
		return names;
	}
	
	/**
	 * Read the names file using StAX
	 * 
	 * @param dataFile
	 * @param population
	 * @throws Exception
	 */
	private void readUsingStAX(File dataFile, Collection<AssociatedServiceNames> population) throws Exception{
		XMLInputFactory xif = XMLInputFactory.newInstance();
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		int count = 0;	
		
	    FileInputStream fis = new FileInputStream(dataFile);
	    try {
	    XMLEventReader xer = xif.createXMLEventReader(fis);
	    // fer.peek() discards whitespace and end events from xer until the next start element, so
	    // unmarshal(xer) then reads that element's whole subtree as one AssociatedServiceNames.
	    XMLEventReader fer = xif.createFilteredReader(xer, new EventFilter() {
	      public boolean accept(XMLEvent event)
	      {
	        // only StartElement events pass the filter
	        return event.getEventType() == XMLEvent.START_ELEMENT;
	      }
	    });
	    // The first start element must be the "aliases" root; any other root reads nothing and
	    // logs nothing. A root holding three associatedServiceNames children gives count 3.
	    StartElement firstEl = (StartElement) fer.nextEvent();
	    if (firstEl != null && firstEl.getName().getLocalPart().equals("aliases"))
	    {
			while (fer.peek() != null) {
				// while there's something to read
				Object o = unmarshaller.unmarshal(xer);
				// The assert only runs with assertions enabled; otherwise a wrong type fails at
				// the cast and is caught in read.
				assert ((o != null) && (o instanceof AssociatedServiceNames));				
				population.add((AssociatedServiceNames) o);
				count++;
			}
			logger.info("0010.0805", new Object[] {count, dataFile});
			fer.close();
	    }
	    } finally {
	    	fis.close();
	    }
	}
	
	

	/**
	 * Sets the name of the persistence file.
	 *
	 * @param inFileName the file name.
	 */
	public void setNamesFileStore(String inFileName) {
		namesFileStore = inFileName;
	}

	/**
	 * Maps to the "aliases" root, with each entry written as an "associatedServiceNames" element.
	 */
	@XmlType(name = "")
	@XmlRootElement(name = "aliases")
	public static class AliasesNamesHolder {
		@XmlElement(name = "associatedServiceNames")
		Collection<AssociatedServiceNames> allNames;

		/**
		 * No-arg constructor required by JAXB; it starts with an empty HashSet.
		 */
		public AliasesNamesHolder() {
			allNames = new HashSet<AssociatedServiceNames>();
		}

		public AliasesNamesHolder(Collection<AssociatedServiceNames> names) {
			allNames = names;
		}
	}
}
