/*
 * Stand-in for the registry's UDDI v3 client type ErrInfo: the error code and text of one result.
 */
package com.centrasite.uddiv3.client;

public class ErrInfo {

	private String errCode;
	private String value;

	public String getErrCode() {
		return errCode;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
