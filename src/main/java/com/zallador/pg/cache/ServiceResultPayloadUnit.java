package com.zallador.pg.cache;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One entry of the service result cache ("MediatorServicesResultsCache"): what is needed to give a
 * cached native service response again (transport headers, status code and message, content type
 * and body, as kept in the result map) and the virtual service it belongs to. Entries may be
 * clustered, hence serializable.
 */
public class ServiceResultPayloadUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	private HashMap<String, Object> resultMap;

	private String virtualServiceName;

	public HashMap<String, Object> getResultMap() {
		return resultMap;
	}

	public void setResultMap(HashMap<String, Object> resultMap) {
		this.resultMap = resultMap;
	}

	public String getVirtualServiceName() {
		return virtualServiceName;
	}

	public void setVirtualServiceName(String virtualServiceName) {
		this.virtualServiceName = virtualServiceName;
	}
}
