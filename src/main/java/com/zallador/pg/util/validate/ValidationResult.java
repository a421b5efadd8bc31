package com.zallador.pg.util.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of validating one VSD file against the schema: the file and the errors and warnings
 * reported for it (none when it is valid).
 */
public class ValidationResult {

	private String fileName;

	private final List<ValidationMessage> messages = new ArrayList<ValidationMessage>();

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the messages; the list is kept, so messages are added through it
	 */
	public List<ValidationMessage> getMessages() {
		return messages;
	}
}
