package com.zallador.pg.mediators.errorprocessing;

/**
 * A custom error message of a fault policy: the message body (a template that may hold $variables),
 * the content type it is sent with ("default" for plain text) and its kind.
 */
public class ErrorMessage {

	private Object message;

	private String contentType;

	private ErrorContentTypes type;

	/**
	 * @return the message body; the factories store it as a String
	 */
	public Object get() {
		return message;
	}

	public void set(Object message) {
		this.message = message;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public ErrorContentTypes getType() {
		return type;
	}

	public void setType(ErrorContentTypes type) {
		this.type = type;
	}
}
