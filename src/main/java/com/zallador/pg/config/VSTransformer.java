/*
 * Optionally rewrites service descriptor XML with an XSLT stylesheet, for both string and stream
 * input. init resolves the stylesheet path either directly or through ConfigUtil, and leaves
 * xslFile null when neither exists, which makes both transform methods return their input
 * unchanged. Each transform call recompiles the stylesheet, sets two-space indented output, and
 * keeps the transformer, source and result in instance fields.
 */
package com.zallador.pg.config;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class VSTransformer {
	public static final String CHAR_SET = "UTF-8";
	String xslFilePath;
	File xslFile;
	TransformerFactory transformerFactory;
	Transformer transformer;
	StreamSource source;
	StreamResult result;

	static final PGLoggingResources LOG_RES = new PGLoggingResources(VSTransformer.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	static WmJournalLogger logger = LOG_RES.logger();

	/**
	 * setXslFilePath must be called first, because new File rejects a null path with an exception.
	 */
	public void init() {
		xslFile = new File(xslFilePath);
		if (!xslFile.exists()) {
			try {
				xslFilePath = ConfigUtil.getInstance().getResourceByPath(xslFilePath);
				xslFile = new File(xslFilePath);
			} catch (Exception e) {
				logger.error("0050.0215", new Object[] { xslFilePath, e.getMessage() }, e);
			}
			// Null means no stylesheet, which both transform methods treat as a pass-through.
			if (!xslFile.exists())
				xslFile = null;
		}
		// The factory is created even when no stylesheet was found.
		transformerFactory = TransformerFactory.newInstance();
	}

	/** Reads the XSLT file into a new transformer, closing the file once it is read. */
	private void loadTransformer() throws Exception {
		try (FileInputStream xslIn = new FileInputStream(xslFile)) {
			transformer = transformerFactory.newTransformer(new StreamSource(xslIn));
		}
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// This key is a processor-specific extension property that sets two spaces per indent
		// level.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
	}

	public String transform(String inXml) {
		String outXml = inXml;
		// Null or empty input is returned as is, and any failure is logged while the original
		// string is returned.
		if (StringUtils.isNotEmpty(inXml)) {
			try {
				if (xslFile != null) {
					if (xslFile.exists()) {
						// Get the XSLT
						loadTransformer();
						// Get the input source
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						source = new StreamSource(new ByteArrayInputStream(inXml.getBytes(CHAR_SET)));
						result = new StreamResult(baos);
						transformer.transform(source, result);
						// The input is encoded and the output decoded with the same UTF-8 charset.
						outXml = baos.toString(CHAR_SET);
					} else
						logger.error("0050.0221", xslFile.getAbsoluteFile());
				}
			} catch (Exception e) {
				logger.error("0050.0216", new Object[] { e.getMessage(), inXml }, e);
			}
		}
		return outXml;
	}

	/**
	 * On success the caller's stream is read to the end and a new stream over the output bytes is
	 * returned; the caller still closes the original.
	 */
	public InputStream transform(InputStream inXml) {
		InputStream outXml = inXml;
		if (inXml != null) {
			try {
				if (xslFile != null) {
					if (xslFile.exists()) {
						// Get the XSLT
						loadTransformer();
						// The input is read first, so a failed transform still returns it whole,
						// as the String form does.
						byte[] inBytes = IOUtils.toByteArray(inXml);
						outXml = new ByteArrayInputStream(inBytes);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						source = new StreamSource(new ByteArrayInputStream(inBytes));
						result = new StreamResult(baos);
						transformer.transform(source, result);
						outXml = new ByteArrayInputStream(baos.toByteArray());
					} else
						logger.error("0050.0221", xslFile.getAbsoluteFile());
				}
			} catch (Exception e) {
				// Unlike the string form, this logs the stream object rather than its content.
				logger.error("0050.0216", new Object[] { e.getMessage(), inXml }, e);
			}
		}
		return outXml;
	}

	public void setXslFilePath(String xslFilePath) {
		this.xslFilePath = xslFilePath;
	}

}
