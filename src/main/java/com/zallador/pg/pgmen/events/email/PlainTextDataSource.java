package com.zallador.pg.pgmen.events.email;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.activation.DataSource;

/**
 * A text attachment of an email: the text is sent UTF-8 encoded as "text/plain" under the
 * resource's name. The source is read only.
 */
public class PlainTextDataSource implements DataSource {

	private final String _name;
	private final String _content;

	/**
	 * @param name the attachment's name
	 * @param content the attachment's text
	 */
	public PlainTextDataSource(String name, String content) {
		_name = name;
		_content = content;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(_content.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("The text attachment " + _name + " cannot be written");
	}

	@Override
	public String getContentType() {
		return "text/plain; charset=UTF-8";
	}

	@Override
	public String getName() {
		return _name;
	}
}
