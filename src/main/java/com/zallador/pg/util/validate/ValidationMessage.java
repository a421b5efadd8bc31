package com.zallador.pg.util.validate;

/**
 * One error or warning reported while validating a VSD file, with where it was found.
 */
public class ValidationMessage {

	/**
	 * How grave the report is, after the three kinds the schema validator reports.
	 */
	public enum ErrorType {
		WARNING,
		ERROR,
		FATAL_ERROR
	}

	private ErrorType errorType;
	private String message;
	private String cause;
	private int lineNum;
	private int colNum;
	private String entityId;
	private String systemId;

	public ErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(ErrorType errorType) {
		this.errorType = errorType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public int getLineNum() {
		return lineNum;
	}

	public void setLineNum(int lineNum) {
		this.lineNum = lineNum;
	}

	public int getColNum() {
		return colNum;
	}

	public void setColNum(int colNum) {
		this.colNum = colNum;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
}
