package com.zallador.pg.config;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.xml.transform.TransformerFactory;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** A descriptor the stylesheet cannot transform is passed on whole, as the string form does. */
public class VSTransformerTest {

	@Test
	public void aStreamThatFailsToTransformIsReturnedWhole() throws Exception {
		File xsl = File.createTempFile("vsd", ".xsl");
		xsl.deleteOnExit();
		Files.write(xsl.toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='/'><xsl:copy-of select='.'/></xsl:template></xsl:stylesheet>").getBytes("UTF-8"));
		VSTransformer transformer = new VSTransformer();
		transformer.setXslFilePath(xsl.getAbsolutePath());
		transformer.init();
		// the JDK's processor, which reports a failed transform by throwing
		transformer.transformerFactory = TransformerFactory.newInstance(
				"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
		String vsd = "<service name='s'><definition></service>";
		assertEquals(vsd, IOUtils.toString(transformer.transform(new ByteArrayInputStream(vsd.getBytes("UTF-8"))), "UTF-8"));
	}
}
