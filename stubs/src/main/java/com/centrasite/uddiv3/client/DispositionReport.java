/*
 * Stand-in for the registry's UDDI v3 client type DispositionReport: the results of a failed call.
 */
package com.centrasite.uddiv3.client;

public class DispositionReport {

	private Result[] result;

	public Result[] getResult() {
		return result;
	}

	public void setResult(Result[] result) {
		this.result = result;
	}
}
