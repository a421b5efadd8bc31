package com.zallador.pg.pgmen.events.email;

import java.net.URL;

import javax.activation.DataSource;
import javax.activation.URLDataSource;

/**
 *Implementation of EmailResource for use with URL.
 */
public class EmailUrlResource extends EmailResource {

	private static final long	serialVersionUID	= 1L;
	private URL _url = null;
	
	/**
	 * Creates a new EmailUrlResource instance.
	 * @param url - source URL.
	 */
	EmailUrlResource(URL url)  {
		// The resource name is the URL's file part, path plus any query.
		super(url.getFile());
		_url = url;
	}
	

	/**
	 * Creates a DataSource internal representation from the URL.
	 * @return DataSource object.
	 */
	@Override
	public DataSource getDataSource() {
		// The data source is built on first use and then reused for later calls.
		if(_dataSource == null) {
			_dataSource = new URLDataSource(_url);
		}
		return _dataSource;
	}
	

}
