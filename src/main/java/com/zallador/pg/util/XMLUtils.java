/*
 * Static helpers that parse XML text into Axiom or DOM trees, write a DOM node to a stream,
 * convert XMLGregorianCalendar values to Calendar, Date or epoch milliseconds, and rewrite the
 * text of elements an XPath selects. toMillis and toDate both go through toCalendar, so a null
 * input gives 0 or null rather than an exception.
 */
package com.zallador.pg.util;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.jaxen.JaxenException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLUtils {
	
	public static final String ENCODING_CHAR_SET = "UTF-8";

	/**
	 * Encodes the string as UTF-8 bytes for the StAX reader and returns the root element that the
	 * Axiom builder makes from them.
	 */
	public static OMElement createOMElement(String xml)
			throws XMLStreamException,
			UnsupportedEncodingException {

		ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes(ENCODING_CHAR_SET));

		XMLStreamReader reader = StAXUtils
				.createXMLStreamReader(bais);
		StAXOMBuilder builder = new StAXOMBuilder(reader);
		return builder.getDocumentElement();
	}

	/**
	 * A Transformer made without a stylesheet is an identity transform, so the node is serialized
	 * unchanged; the stream is not closed here.
	 */
	public static void outDOMNode(Node node, OutputStream os) throws Exception {
	    TransformerFactory tf = TransformerFactory.newInstance();
	    Transformer transformer = tf.newTransformer();
	    Source source = new DOMSource(node);
	    Result result = new StreamResult(os);
	    transformer.transform(source, result);
	}
	
	public static Document toDoc(String xml) throws Exception {
	    DocumentBuilderFactory dbf = null;
	    DocumentBuilder db = null;
	    Document xmlDoc=null;
	    //get an instance of factory
	    dbf = DocumentBuilderFactory.newInstance();
		//make the factory namespace aware
	    if (dbf != null) dbf.setNamespaceAware(true);
	    //do not resolve external entities or DTDs
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    dbf.setExpandEntityReferences(false);
	    //parse using builder to get DOM representation of the XML file
	    InputSource is = new InputSource(new StringReader(xml));
	    
	    db = dbf.newDocumentBuilder();
	    // Parsing reads characters from a StringReader, so no byte encoding is involved; xmlDoc
	    // stays null if no builder was obtained.
	    if (db != null)  xmlDoc = db.parse(is);

	    return xmlDoc;
	}

	/**
	 * A null calendar gives 0, which is the same value as the epoch instant itself.
	 */
	public static long toMillis(XMLGregorianCalendar inCalendar) {
		long returnMs = 0L;
		if(inCalendar != null){
			Calendar tempCal = toCalendar(inCalendar);
			returnMs = tempCal.getTimeInMillis();
		}
		return returnMs;
	}
	
	public static Calendar toCalendar(XMLGregorianCalendar inCalendar) {
		Calendar returnCal = null; 
		
		if(inCalendar != null){
			returnCal = inCalendar.toGregorianCalendar();
		}
		
		return returnCal;
	}
	
	/**
	 * A null input gives a null Date, because toCalendar returns null for it.
	 */
	public static Date toDate(XMLGregorianCalendar inCalendar){
		Date returnDate = null;
		
		Calendar tempCalendar = XMLUtils.toCalendar(inCalendar);
		
		if (tempCalendar != null){
			returnDate = new Date(tempCalendar.getTimeInMillis()); 
		}
		
		return returnDate;
	}
	
	/**
	 * Returns sourceEl itself when any argument is null; otherwise it works on a clone, so the
	 * caller's tree is left as it was, and returns that clone.
	 */
	public static OMElement filterStrings(final OMElement sourceEl, final AXIOMXPath xpath, final IFilter2 filter) {
		OMElement updatedEl = sourceEl;
		
		if (sourceEl != null && xpath != null && filter != null)
		{
			updatedEl = sourceEl.cloneOMElement();
			try {
				List<?> oList = xpath.selectNodes(updatedEl);
		
				if (CollectionUtils.neitherNullNorEmpty(oList))
				{
					for (Object o : oList)
					{
						// Only element matches are rewritten; attribute or text nodes that the
						// XPath selects are skipped.
						if (o instanceof OMElement)
						{
							OMElement el = (OMElement)o;
							String content = el.getText();
							String newTxt = filter.doFilter(content);
							el.setText(newTxt);
						}
					}
				}
			} catch (JaxenException e) {
				// Selection fails before any text changes, so the clone is returned unmodified.
				e.printStackTrace();
			}
		}	
		return updatedEl;
	}	
}
