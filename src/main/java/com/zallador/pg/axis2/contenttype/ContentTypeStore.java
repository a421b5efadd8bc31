/*
 * Loads the content type definitions from an XML resource through JAXB and returns them as a
 * JaxbContentTypes tree. Whenever locating, parsing or unwrapping fails, it logs the failure and
 * returns null instead of throwing. The unmarshaller is built once in the constructor and reused
 * by every read on the instance.
 */
package com.zallador.pg.axis2.contenttype;

import com.zallador.pg.axis2.contenttype.model.JaxbContentTypeObjectFactory;
import com.zallador.pg.axis2.contenttype.model.JaxbContentTypes;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class ContentTypeStore implements IContentTypeStore {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ContentTypeStore.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
    private static WmJournalLogger logger = LOG_RES.logger();
    private static final String CONTENT_TYPES_FILE_PATH = "resources/content-types.xml";
    /**
     * Created once in the constructor and shared by all reads on this instance; it stays null if
     * the JAXB context cannot be built.
     */
    private Unmarshaller unmarshaller;

    public ContentTypeStore() {
        try {
            JAXBContext ctx = JAXBContext.newInstance(JaxbContentTypeObjectFactory.class);
            unmarshaller = ctx.createUnmarshaller();
        } catch (JAXBException e) {
            logger.error("0050.0610", e);
        }

    }

    @Override
    public JaxbContentTypes readFromStore() {
        File cntTypeJaxbFile = null;
        try {
            // ConfigUtil resolves the relative path. If it yields null, the File constructor
            // throws NullPointerException, which the catch below logs, leaving the file null so
            // that the method returns null.
            String path = ConfigUtil.getInstance().getResourceByPath(CONTENT_TYPES_FILE_PATH);
            cntTypeJaxbFile = new File(path);
        } catch (Exception e) {
            logger.error("0050.0611", new Object[] { CONTENT_TYPES_FILE_PATH }, e);
        }
        if (cntTypeJaxbFile != null) {
            try {
                // The root is expected to be a JAXBElement wrapper, as produced for root elements
                // declared through an object factory; its value is then cast to JaxbContentTypes.
                JAXBElement<?> jaxbElement = (JAXBElement<?>) this.unmarshaller.unmarshal(cntTypeJaxbFile);
                if (jaxbElement == null)
                    return null;
                JaxbContentTypes allCntTypes = (JaxbContentTypes) jaxbElement.getValue();
                return allCntTypes;
            } catch (JAXBException e) {
                logger.error("0050.0611", new Object[] { cntTypeJaxbFile.getPath() }, e);
            }
            return null;
        }

        return null;
    }

    @Override
    public void writeToStore() {

    }

}
