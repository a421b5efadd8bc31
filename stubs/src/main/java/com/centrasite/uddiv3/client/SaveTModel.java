/*
 * Stand-in for the registry's UDDI v3 client type SaveTModel: the save_tModel request.
 */
package com.centrasite.uddiv3.client;

public class SaveTModel {

	private String authInfo;
	private TModel[] tModel;

	public String getAuthInfo() {
		return authInfo;
	}

	public void setAuthInfo(String authInfo) {
		this.authInfo = authInfo;
	}

	public TModel[] getTModel() {
		return tModel;
	}

	public void setTModel(TModel[] tModel) {
		this.tModel = tModel;
	}
}
