/*
 * Loads the Axis-free content-type definitions from a fixed XML resource using JAXB. The
 * constructor builds one unmarshaller for the content-type object factory. readFromStore resolves
 * the file path through ConfigUtil, unmarshals it and returns the wrapped content types. It
 * returns null when the path can't be resolved, unmarshalling fails or no element comes back.
 * Writing back to the store does nothing.
 */
package com.zallador.pg.axisfree.contenttype;

import com.zallador.pg.axis2.contenttype.ContentTypeStore;
import com.zallador.pg.axis2.contenttype.IContentTypeStore;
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

/**
 * Axis-free implementation of ContentTypeStore
 */
public class ContentTypeStoreAxisFree implements IContentTypeStore {
	/**
	 * Logging facility
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ContentTypeStore.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	/**
	 * Entries are logged under ContentTypeStore's category and identified by message codes.
	 */
	private static WmJournalLogger logger = LOG_RES.logger();

	/**
	 * Path of the content types file.
	 */
	private static final String CONTENT_TYPES_FILE_PATH = "resources/content-types-axisfree.xml";

	/**
	 * JAXB Unmarshaller for fetching the objects (content types) from the XML file.
	 */
	private Unmarshaller unmarshaller;

	/**
	 * Create the unmarshaller.
	 */
	public ContentTypeStoreAxisFree() {
		try {
			JAXBContext ctx;
			ctx = JAXBContext.newInstance(JaxbContentTypeObjectFactory.class);
			unmarshaller = ctx.createUnmarshaller();
		} catch (JAXBException e) {
			// The failure is only logged, so construction still completes with the unmarshaller
			// left unset.
			logger.error("0050.0610", e);
		}
	}

	@Override
	public JaxbContentTypes readFromStore() {
		File cntTypeJaxbFile = null;
		try {
			// The path is relative to the configuration resources. Any exception here leaves the
			// file null, so the method returns null below.
			String path = ConfigUtil.getInstance().getResourceByPath(CONTENT_TYPES_FILE_PATH);
			cntTypeJaxbFile = new File(path);
		} catch (Exception e) {
			logger.error("0050.0611", new Object[] { CONTENT_TYPES_FILE_PATH }, e);
		}
		/**
		 * unmarshal content type file and return the content types it contains.
		 */
		if (cntTypeJaxbFile != null) {
			try {
				// The unmarshalled root is cast to a JAXBElement whose value holds the content
				// types.
				JAXBElement<?> jaxbElement = (JAXBElement<?>) unmarshaller.unmarshal(cntTypeJaxbFile);
				if (jaxbElement == null) {
					return null;
				} else {
					JaxbContentTypes allCntTypes = (JaxbContentTypes) jaxbElement.getValue();
					return allCntTypes;
				}
			} catch (JAXBException e) {
				// This logs the resolved file path rather than the relative constant used for the
				// lookup failure.
				logger.error("0050.0611", new Object[] { cntTypeJaxbFile.getPath() }, e);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Does nothing -- content types files immutable
	 */
	@Override
	public void writeToStore() {
	}
}
