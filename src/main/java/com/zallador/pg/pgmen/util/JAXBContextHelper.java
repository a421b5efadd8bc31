/*
 * Wraps one JAXBContext, built by either constructor from a context path or a class list, and
 * creates its Unmarshaller and Marshaller on first request, then hands back the same instances on
 * later calls. A failed context creation is only printed or logged, never thrown, so callers get
 * no exception from construction.
 */
package com.zallador.pg.pgmen.util;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Holds a JAXBContext and lazily creates its Marshaller and Unmarshaller.
 */
public class JAXBContextHelper {
	/**
	 * Stays null when JAXBContext creation fails in either constructor.
	 */
	JAXBContext ctx;
	Unmarshaller unmarshaller;
	Marshaller marshaller;
	static WmJournalLogger logger = (new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE)).logger();

	public JAXBContextHelper(final String ctxPath) {
		try {
			ctx = JAXBContext.newInstance(ctxPath);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}

	public JAXBContextHelper(final Class<?>... classes) {
		try {
			ctx = JAXBContext.newInstance(classes);
		} catch (JAXBException e) {
			logger.error("0203.0073", e);
		}
	}

	public Unmarshaller getUnmarshaller() {
		// Created once and cached; on failure the field stays null, null is returned, and the next
		// call tries again.
		if (unmarshaller == null)
			try {
				unmarshaller = ctx.createUnmarshaller();
			} catch (JAXBException e) {
				logger.error("0203.0043", e);
			}
		return unmarshaller;
	}
	
	public Marshaller getMarshaller() {
		// Same caching as getUnmarshaller: null on failure, retried on the next call.
		if (marshaller == null)
			try {
				marshaller = ctx.createMarshaller();
			} catch (JAXBException e) {
				logger.error("0203.0043", e);
			}
		return marshaller;
	}

	public JAXBContext getContext() {
		return ctx;
	}
}
