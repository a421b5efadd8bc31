/*
 * Saves and loads the complete alias set as one XML file through JAXB. Writing marshals the holder
 * in a single call and creates missing parent folders first. Reading streams the file with StAX
 * and unmarshals each child of an "aliases" root on its own. Each object is handed to the
 * AliasesController bean, which picks its type manager and adds it to the returned holder. Both
 * directions catch and log every exception, so callers never see a failure; a failed read yields
 * an empty or partly filled holder.
 */
package com.zallador.pg.aliases.store;

import com.zallador.pg.aliases.AbstractAlias;
import com.zallador.pg.aliases.AliasesHolder;
import com.zallador.pg.consumers.JaxbFileStore;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * An implementation of {@linkplain IAliasesStore} that writes/reads a set of
 * aliases to/from a file using JAXB.
 */
public class JaxbAliasesStore implements IAliasesStore {
     /**
      * Relative path that getAliasesFile resolves through ConfigUtil, unless setAliasesFileStore
      * replaces it.
      */
     public final String DEFAULT_ALIAS_FILE = "aliases/pg-alias.xml";
     JAXBContext ctx;
     String aliasesFileStore = DEFAULT_ALIAS_FILE;
     /**
      * The unmarshaller and marshaller are created once and reused for every read and write. If
      * context creation fails they stay null, and later reads and writes fail inside their own
      * catch blocks, where the error is logged.
      */
     Unmarshaller unmarshaller;
     Marshaller marshaller;
     
     private static final PGLoggingResources LOG_RES = new PGLoggingResources(JaxbFileStore.class,
                                                                              PGLoggingResources.LoggingFacility.CORE);
     static WmJournalLogger logger = LOG_RES.logger();
    
    public JaxbAliasesStore() {
        super();
        try {
            ctx = JAXBContext.newInstance(AliasesHolder.class);
            
            unmarshaller = ctx.createUnmarshaller();
            marshaller = ctx.createMarshaller();
            // Indents the written XML so the file is easier to read.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        
        } catch (JAXBException e) {
            logger.error("0010.0786", e.getMessage(), e);
        }
    }

    public void writeAliases(AliasesHolder aliases) {
        // A null holder is ignored silently and nothing is written.
        if (aliases != null) {
            try {
                File output = getAliasesFile();
                if(!output.exists()) {
                    // The canonical form is absolute, so getParentFile returns a real folder even
                    // when the configured path has no directory part.
                    File aliasFile = output.getCanonicalFile();
                    File parentFolder = aliasFile.getParentFile();
                    // A mkdirs failure is only logged; marshalling is still attempted and its
                    // exception goes to the catch below.
                    if (!parentFolder.exists() && !parentFolder.mkdirs()) {
                        logger.error("0010.0733", new Object[] { parentFolder });
                    }
                }
                logger.info("010.0789", output.getAbsolutePath());
                marshaller.marshal(aliases, output);
            } catch (Exception e) {
                logger.error("010.0790", new Object[] { aliasesFileStore, e.getMessage() }, e);
            }
        }
    }
    
    /**
     * Always returns a holder and never null. It is empty when the file is missing or unreadable,
     * and if parsing stops partway it keeps the aliases added before the failure.
     */
    public AliasesHolder readAllAlias() {
        AliasesHolder allAliases = new AliasesHolder();
        File aliasFile = null;
        try {
            aliasFile = getAliasesFile();
            if (aliasFile.exists()) {
               readUsingStAX(aliasFile, allAliases);
            } else {
                logger.trace("010.0787", aliasFile.getAbsolutePath());
            }
        } catch (Exception e) {
              logger.error("010.0788", new Object[] { aliasesFileStore, e.getMessage()}, e);
        }
        return allAliases;
    }
    
    private void readUsingStAX(final File dataFile, final AliasesHolder holder) throws Exception {
        final XMLInputFactory xif = XMLInputFactory.newInstance();
        // Stops the parser from resolving external entities declared in the alias file.
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        int count = 0;
        // Read file
        final FileInputStream fis = new FileInputStream(dataFile);
        try {
            final XMLEventReader xer = xif.createXMLEventReader(fis);
            // This filtered view shows only start tags, while unmarshalling reads from the
            // underlying reader xer, and both share one position in the stream.
            final XMLEventReader fer = xif.createFilteredReader(xer, new EventFilter() {
                @Override
                public boolean accept(XMLEvent event) {
                    return event.getEventType() == XMLStreamConstants.START_ELEMENT;
                }
            });
            final StartElement firstEl = (StartElement) fer.nextEvent();
            // Nothing is loaded, and nothing is logged, when the root element is not named
            // "aliases".
            if (firstEl != null && firstEl.getName().getLocalPart().equals("aliases")) {
                // Peeking the filtered reader skips text and end tags on the shared reader, so
                // unmarshal(xer) starts at the next child element and consumes it whole. After the
                // last child no start tag remains, so peek returns null.
                while (fer.peek() != null) {
                    final Object o = unmarshaller.unmarshal(xer);
                    assert (o != null);
                    final AbstractAlias createAliasAndAddToHolder = AliasesBeanHelpher.getAliasesController().addAliasToHolder(o, holder);
                    // A null result means no type manager accepted the object; it is dropped but
                    // still counted. For example, 5 elements with 1 unrecognised give one warning
                    // and a logged count of 5.
                    if (createAliasAndAddToHolder == null) {
                        logger.warn("010.0792");
                    }
                    count++;
                }
                logger.info("010.0791", new Object[] { count, dataFile });
                fer.close();
            }
        } finally {
            // The file stream is closed here even when unmarshalling throws.
            fis.close();
        }
    }

    public File getAliasesFile() throws Exception {
        // The result depends on how ConfigUtil resolves resources; the path is not checked for
        // existence here.
        String resolvedPath = ConfigUtil.getInstance().getResourceByPath(aliasesFileStore);
        return new File(resolvedPath);
    }

    public void setAliasesFileStore(String fileStore) {
        aliasesFileStore = fileStore;
    }
}
