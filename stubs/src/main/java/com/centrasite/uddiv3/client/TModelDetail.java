/*
 * Stand-in for the registry's UDDI v3 client type TModelDetail: the tModels a call answers with.
 */
package com.centrasite.uddiv3.client;

public class TModelDetail {

	private TModel[] tModel;

	public TModel[] getTModel() {
		return tModel;
	}

	public TModel getTModel(int index) {
		return tModel[index];
	}

	public void setTModel(TModel[] tModel) {
		this.tModel = tModel;
	}
}
