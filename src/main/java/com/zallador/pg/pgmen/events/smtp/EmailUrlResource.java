package com.zallador.pg.pgmen.events.smtp;

import java.net.URL;

import javax.activation.DataSource;
import javax.activation.URLDataSource;

/**
 * Used to represent the content of a URL as an attachment to an
 * email message.
 */
public class EmailUrlResource extends EmailResource {

	private static final long serialVersionUID = 1L;
	private URL _url = null;

	/**
	 * The name is url.getFile(), which holds the path plus any query. A null URL throws here.
	 */
	EmailUrlResource(URL url) {
		super(url.getFile());
		_url = url;
	}

	@Override
	public DataSource getDataSource() {
		// Created once. The URL content is read only when the data source's stream is opened.
		if (_dataSource==null) {
			_dataSource = new URLDataSource(_url);
		}
		return _dataSource;
	}
}
