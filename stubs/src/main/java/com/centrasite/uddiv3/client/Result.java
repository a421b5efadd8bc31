/*
 * Stand-in for the registry's UDDI v3 client type Result: one result of a disposition report.
 */
package com.centrasite.uddiv3.client;

public class Result {

	private int errno;
	private ErrInfo errInfo;

	public int getErrno() {
		return errno;
	}

	public void setErrno(int errno) {
		this.errno = errno;
	}

	public ErrInfo getErrInfo() {
		return errInfo;
	}

	public void setErrInfo(ErrInfo errInfo) {
		this.errInfo = errInfo;
	}
}
