/*
 * Exposes an unparsed message body through the StAX reader interface as a fixed run of five
 * events, START_DOCUMENT, START_ELEMENT, CHARACTERS, END_ELEMENT and END_DOCUMENT, tracked by the
 * single event field. The element name comes from StreamConstants, and the element has no
 * attributes or namespaces. The first call that needs the text (getText, isWhiteSpace,
 * getElementText and the text-character methods) reads the whole stream into data and drops the
 * stream. From then on getInputStream returns null, getReader reads from the stored text, and
 * close has nothing to close.
 */
package com.zallador.pg.axis2.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.builder.BuilderUtil;
import org.apache.commons.io.IOUtils;

/**
 * Gives a raw message body as the text of one "data" element, without parsing it. The body stays
 * in its stream until it is read as text (by expanding the element); from then on it is kept as
 * {@link #getData()}. The character set comes from the given encoding (a content type such as
 * "text/plain; charset=UTF-8"), UTF-8 when it names none; base64-encoded content is ASCII text.
 */
public class StreamReader implements XMLStreamReader, StreamConstants {

	private InputStream inputStream;

	private final String charset;

	private String data;

	private int event = XMLStreamConstants.START_DOCUMENT;

	public StreamReader(InputStream inputStream, String encoding) throws UnsupportedEncodingException {
		this.inputStream = inputStream;
		// BuilderUtil.getCharSetEncoding takes the charset parameter out of the content type, so
		// "text/plain; charset=ISO-8859-1" gives "ISO-8859-1".
		String cs = encoding == null ? null : BuilderUtil.getCharSetEncoding(encoding);
		if (cs == null || cs.isEmpty()) {
			// With no charset named, "text/plain" resolves to UTF-8, and a content type that
			// StreamUtils.isBase64 accepts resolves to US-ASCII.
			cs = StreamUtils.isBase64(encoding) ? "US-ASCII" : "UTF-8";
		}
		// Checking here means an unknown charset name fails at construction instead of on the
		// first read.
		if (!Charset.isSupported(cs)) {
			throw new UnsupportedEncodingException(cs);
		}
		this.charset = cs;
	}

	/**
	 * @return the body as text once it has been read, else null
	 */
	public String getData() {
		return data;
	}

	/**
	 * @return the stream of the body while it has not been read as text, else null
	 */
	public InputStream getInputStream() {
		return data == null ? inputStream : null;
	}

	/**
	 * @return a reader of the body as text, or null when there is no body
	 */
	public Reader getReader() throws UnsupportedEncodingException {
		if (data != null) {
			return new StringReader(data);
		}
		// A reader over the raw stream consumes the body without setting data, so a later text
		// read gets only what this reader left unread.
		return inputStream == null ? null : new InputStreamReader(inputStream, charset);
	}

	private String readData() throws XMLStreamException {
		if (data == null) {
			try {
				// A null stream yields empty text, so the CHARACTERS event then carries "".
				data = inputStream == null ? "" : IOUtils.toString(inputStream, charset);
			} catch (IOException e) {
				throw new XMLStreamException(e);
			} finally {
				// The stream is dropped whether or not the read succeeded, so it is read at most
				// once; after a failed read, a later call yields empty text.
				inputStream = null;
			}
		}
		return data;
	}

	/**
	 * Used by interface methods that cannot throw XMLStreamException, so a read failure surfaces
	 * to them as IllegalStateException.
	 */
	private String text() {
		try {
			return readData();
		} catch (XMLStreamException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int next() throws XMLStreamException {
		switch (event) {
		case START_DOCUMENT:
			event = START_ELEMENT;
			break;
		case START_ELEMENT:
			event = CHARACTERS;
			break;
		case CHARACTERS:
			event = END_ELEMENT;
			break;
		case END_ELEMENT:
			event = END_DOCUMENT;
			break;
		default:
			// Calling next at END_DOCUMENT throws, so callers must check hasNext first.
			throw new IllegalStateException("No more events");
		}
		return event;
	}

	@Override
	public boolean hasNext() {
		return event != END_DOCUMENT;
	}

	@Override
	public int nextTag() throws XMLStreamException {
		// From START_ELEMENT this gives CHARACTERS; a body of "  \n" is skipped to END_ELEMENT,
		// while a body of "abc" throws. The whitespace test reads the whole body.
		int e = next();
		if (e == CHARACTERS && isWhiteSpace()) {
			e = next();
		}
		if (e != START_ELEMENT && e != END_ELEMENT) {
			throw new XMLStreamException("Expected a start or end tag");
		}
		return e;
	}

	@Override
	public void require(int type, String namespaceURI, String localName) throws XMLStreamException {
		// Any non-empty namespace fails, since the element has none. The local name is compared
		// with ROOT_DATA_TAG whatever the current event is.
		if (type != event || (localName != null && !localName.equals(getLocalName()))
				|| (namespaceURI != null && !namespaceURI.isEmpty())) {
			throw new XMLStreamException("Unexpected event " + event);
		}
	}

	@Override
	public String getElementText() throws XMLStreamException {
		if (event != START_ELEMENT) {
			throw new XMLStreamException("Not at a start tag");
		}
		String text = readData();
		// As the StAX contract requires, the reader is left on END_ELEMENT, skipping the
		// CHARACTERS event.
		event = END_ELEMENT;
		return text;
	}

	@Override
	public int getEventType() {
		return event;
	}

	@Override
	public boolean isStartElement() {
		return event == START_ELEMENT;
	}

	@Override
	public boolean isEndElement() {
		return event == END_ELEMENT;
	}

	@Override
	public boolean isCharacters() {
		return event == CHARACTERS;
	}

	@Override
	public boolean isWhiteSpace() {
		return event == CHARACTERS && text().trim().isEmpty();
	}

	@Override
	public boolean hasText() {
		return event == CHARACTERS;
	}

	@Override
	public String getText() {
		if (event != CHARACTERS) {
			throw new IllegalStateException("Not at characters");
		}
		return text();
	}

	@Override
	public char[] getTextCharacters() {
		return getText().toCharArray();
	}

	@Override
	public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) {
		String text = getText();
		// Copies at most what remains after sourceStart: for text "hello", sourceStart 2 and
		// length 10, count is min(10, 3) = 3, so "llo" is copied.
		int count = Math.max(0, Math.min(length, text.length() - sourceStart));
		text.getChars(sourceStart, sourceStart + count, target, targetStart);
		return count;
	}

	@Override
	public int getTextStart() {
		// The array from getTextCharacters() always holds exactly the text, so the text starts at
		// 0.
		return 0;
	}

	@Override
	public int getTextLength() {
		return getText().length();
	}

	@Override
	public boolean hasName() {
		return event == START_ELEMENT || event == END_ELEMENT;
	}

	@Override
	public QName getName() {
		return ROOT_DATA_QNAME;
	}

	@Override
	public String getLocalName() {
		return ROOT_DATA_TAG;
	}

	@Override
	public String getNamespaceURI() {
		return null;
	}

	@Override
	public String getPrefix() {
		return null;
	}

	@Override
	public String getNamespaceURI(String prefix) {
		return null;
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		// The element declares no namespaces.
		return new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				return null;
			}

			public String getPrefix(String namespaceURI) {
				return null;
			}

			public Iterator<?> getPrefixes(String namespaceURI) {
				return Collections.emptyList().iterator();
			}
		};
	}

	@Override
	public int getNamespaceCount() {
		return 0;
	}

	@Override
	public String getNamespacePrefix(int index) {
		// No namespaces or attributes exist, so every index is out of range for this method and
		// the index methods below.
		throw new IndexOutOfBoundsException();
	}

	@Override
	public String getNamespaceURI(int index) {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public int getAttributeCount() {
		return 0;
	}

	@Override
	public QName getAttributeName(int index) {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public String getAttributeNamespace(int index) {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public String getAttributeLocalName(int index) {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public String getAttributePrefix(int index) {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public String getAttributeType(int index) {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public String getAttributeValue(int index) {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public String getAttributeValue(String namespaceURI, String localName) {
		return null;
	}

	@Override
	public boolean isAttributeSpecified(int index) {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public Location getLocation() {
		return null;
	}

	@Override
	public String getEncoding() {
		// Gives the resolved charset, for example "UTF-8" when the content type named none.
		return charset;
	}

	@Override
	public String getCharacterEncodingScheme() {
		return null;
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public boolean isStandalone() {
		return false;
	}

	@Override
	public boolean standaloneSet() {
		return false;
	}

	@Override
	public String getPITarget() {
		return null;
	}

	@Override
	public String getPIData() {
		return null;
	}

	@Override
	public Object getProperty(String name) {
		return null;
	}

	@Override
	public void close() throws XMLStreamException {
		// Once the body has been read the stream reference is null, so this then does nothing.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				throw new XMLStreamException(e);
			}
		}
	}
}
