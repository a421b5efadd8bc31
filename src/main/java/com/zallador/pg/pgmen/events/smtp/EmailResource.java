/*
 * Serves as an abstract base for content that is attached to or embedded in an email. A subclass
 * supplies the DataSource. The name and content type are stored, and the content type is derived
 * lazily from the DataSource when it was not given at construction.
 */
package com.zallador.pg.pgmen.events.smtp;

import com.zallador.pg.logging.PGLoggingResources;

import java.io.IOException;
import java.io.Serializable;

import javax.activation.DataSource;

/**
 * Representation of resource (free-text, file, or another) which can be attached to an e-mail, or included
 *  in its body.
 */
public abstract class EmailResource		implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Log resources are registered under EmailSender's class rather than this one.
	 */
	static final PGLoggingResources LOG_RES = new PGLoggingResources(EmailSender.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);

	protected String	_resourceName = null;
	protected ResourceContentTypes _contentType = null;
	/**
	 * The data source is transient, so after deserialization it is null and must be recreated by
	 * the subclass's getDataSource.
	 */
	protected transient DataSource _dataSource = null;
	
	EmailResource() {}
	EmailResource(String resourceName) {
		_resourceName = resourceName;
	}
	EmailResource(String resourceName, ResourceContentTypes contentType) {
		this(resourceName);
		_contentType = contentType;
	}
	
	public abstract DataSource getDataSource() throws IOException;
	
	public void setResourceName(String resourceName) {
		_resourceName = resourceName;
	}
	public String getResourceName() { return _resourceName; }

	/**
	 * On first use, takes the DataSource's content type and converts it with valueOf, which
	 * accepts only the exact name of an enum constant and throws IllegalArgumentException
	 * otherwise; the result is cached for later calls.
	 */
	public ResourceContentTypes getContentType() throws IOException {
		if (_contentType == null) {
			_contentType = ResourceContentTypes.valueOf(getDataSource().getContentType());
		}
		return _contentType;
	}

}
