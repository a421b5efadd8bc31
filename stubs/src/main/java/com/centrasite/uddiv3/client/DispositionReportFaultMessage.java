/*
 * Stand-in for the registry's UDDI v3 client fault: a call failed with a disposition report.
 */
package com.centrasite.uddiv3.client;

public class DispositionReportFaultMessage extends Exception {

	private static final long serialVersionUID = 1L;

	private final DispositionReport faultMessage;

	/**
	 * A report with one result of the given UDDI error number and code.
	 */
	public DispositionReportFaultMessage(int errno, String errCode, String text) {
		super(errCode + ": " + text);
		ErrInfo info = new ErrInfo();
		info.setErrCode(errCode);
		info.setValue(text);
		Result result = new Result();
		result.setErrno(errno);
		result.setErrInfo(info);
		faultMessage = new DispositionReport();
		faultMessage.setResult(new Result[] { result });
	}

	public DispositionReport getFaultMessage() {
		return faultMessage;
	}
}
