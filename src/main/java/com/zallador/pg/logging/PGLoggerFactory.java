package com.zallador.pg.logging;

import com.webmethods.sc.logging.log4j2.logger.LoggerFactoryContext;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;
import com.webmethods.sc.logging.log4j2.logger.WmLoggerContext;
import com.webmethods.sc.logging.log4j2.logger.WmLoggerFactory;

/**
 * Factory di WmJournalLogger
 * 
 */
public class PGLoggerFactory {
	WmLoggerFactory _factory;

	private PGLoggerFactory(WmLoggerFactory wmLoggerFactory){
		_factory = wmLoggerFactory;
	}

	/**
	 * Every call returns a new wrapper around the WmLoggerFactory obtained for inCtx. Nothing is
	 * cached here.
	 */
	public static final PGLoggerFactory getInstance(LoggerFactoryContext inCtx) {
		WmLoggerFactory wmLoggerFactory = WmLoggerFactory.getInstance(inCtx);
		return new PGLoggerFactory(wmLoggerFactory);
	}

	/**
	 * Metodo da chiamare per creare un PGLogger a partire dall'oggetto
	 * WmLoggerContext passato come parametro 
	 * 
	 * @param inCtx
	 * @return PGLogger
	 */
	public final PGLogger create(WmLoggerContext inCtx) {
		// Each call wraps a new journal logger in a new PGLogger.
		WmJournalLogger wmLogger = _factory.create(inCtx);
		return new PGLogger(wmLogger);
	}
}
