package com.zallador.pg.content;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.ls.LSInput;

/**
 * A schema resource handed to the schema parser by a resource resolver: the schema's text with the
 * ids and base URI it was asked for under. The text is given as string data; no stream is set
 * unless the parser sets one.
 */
public class SchemaLSInput implements LSInput {

	private String publicId;
	private String systemId;
	private String baseURI;
	private String stringData;
	private InputStream byteStream;
	private Reader characterStream;
	private String encoding;
	private boolean certifiedText;

	public SchemaLSInput(String publicId, String systemId, String baseURI, String stringData) {
		this.publicId = publicId;
		this.systemId = systemId;
		this.baseURI = baseURI;
		this.stringData = stringData;
	}

	@Override
	public Reader getCharacterStream() {
		return characterStream;
	}

	@Override
	public void setCharacterStream(Reader characterStream) {
		this.characterStream = characterStream;
	}

	@Override
	public InputStream getByteStream() {
		return byteStream;
	}

	@Override
	public void setByteStream(InputStream byteStream) {
		this.byteStream = byteStream;
	}

	@Override
	public String getStringData() {
		return stringData;
	}

	@Override
	public void setStringData(String stringData) {
		this.stringData = stringData;
	}

	@Override
	public String getSystemId() {
		return systemId;
	}

	@Override
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	@Override
	public String getPublicId() {
		return publicId;
	}

	@Override
	public void setPublicId(String publicId) {
		this.publicId = publicId;
	}

	@Override
	public String getBaseURI() {
		return baseURI;
	}

	@Override
	public void setBaseURI(String baseURI) {
		this.baseURI = baseURI;
	}

	@Override
	public String getEncoding() {
		return encoding;
	}

	@Override
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public boolean getCertifiedText() {
		return certifiedText;
	}

	@Override
	public void setCertifiedText(boolean certifiedText) {
		this.certifiedText = certifiedText;
	}
}
