package com.zallador.pg.axisfree.formatter;

import java.io.Writer;

import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMDataSource;
import org.apache.axis2.json.JSONDataSource;
import org.codehaus.jettison.mapped.MappedNamespaceConvention;
import org.codehaus.jettison.mapped.MappedXMLStreamWriter;

/**
 * Mapped convention. JSON already held by a JSONDataSource is written verbatim; for other sources
 * null is returned, so the base class streams the element.
 */
public class AxisFreeJSONMessageFormatter extends AbstractAxisFreeJSONMessageFormatter {

	@Override
	protected XMLStreamWriter getJSONWriter(Writer writer) {
		return new MappedXMLStreamWriter(new MappedNamespaceConvention(), writer);
	}

	@Override
	protected String getStringToWrite(OMDataSource dataSource) {
		if (dataSource instanceof JSONDataSource) {
			return ((JSONDataSource) dataSource).getCompleteJOSNString();
		}
		return null;
	}

}
