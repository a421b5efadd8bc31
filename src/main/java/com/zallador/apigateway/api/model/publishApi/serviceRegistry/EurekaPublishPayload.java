/*
 * Builds the JSON body for registering one instance with a Eureka server. The four-argument
 * constructor fills an Instance that uses one address as both host name and IP, and the app name
 * as the VIP address. It also sets the port and data-center objects in the nested form Eureka
 * expects.
 */
package com.zallador.apigateway.api.model.publishApi.serviceRegistry;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The instance registration sent to a Eureka server.
 */
public class EurekaPublishPayload {

	private Instance instance;

	public Instance getInstance() {
		return instance;
	}

	public EurekaPublishPayload() {
	}

	public EurekaPublishPayload(String app, String address, int port, String instanceId) {
		this.instance = new Instance(app, address, port, instanceId);
	}

	@JsonIgnore
	public String getApp() {
		// This check returns null for an instance made by the no-argument constructor, instead of
		// throwing; @JsonIgnore keeps this shortcut out of the payload.
		return instance == null ? null : instance.getApp();
	}

	/**
	 * The registered instance, in the form a Eureka server takes.
	 */
	public static class Instance {

		private String instanceId;
		private String app;
		private String hostName;
		private String ipAddr;
		private String vipAddress;
		/**
		 * Every instance starts in the UP status, and no setter changes it.
		 */
		private String status = "UP";
		private Map<String, Object> port = new LinkedHashMap<>();
		private Map<String, String> dataCenterInfo = new LinkedHashMap<>();

		public Instance() {
		}

		public Instance(String app, String address, int port, String instanceId) {
			this.instanceId = instanceId;
			this.app = app;
			// The single address is used both as host name and as IP address, so the caller must
			// pass a value that works in both fields.
			this.hostName = address;
			this.ipAddr = address;
			this.vipAddress = app;
			// Eureka's JSON puts the port number under "$" and the enabled flag under "@enabled".
			// For port 8080 this serializes as "port": {"$": 8080, "@enabled": "true"}.
			this.port.put("$", port);
			this.port.put("@enabled", "true");
			// Eureka requires a data center class; this is its default class with the name MyOwn,
			// meaning no cloud-specific data center.
			this.dataCenterInfo.put("@class", "com.netflix.appinfo.InstanceInfo$DefaultDataCenterInfo");
			this.dataCenterInfo.put("name", "MyOwn");
		}

		public String getInstanceId() {
			return instanceId;
		}

		public String getApp() {
			return app;
		}

		public String getHostName() {
			return hostName;
		}

		public String getIpAddr() {
			return ipAddr;
		}

		public String getVipAddress() {
			return vipAddress;
		}

		public String getStatus() {
			return status;
		}

		@JsonProperty("port")
		public Map<String, Object> getPort() {
			return port;
		}

		public Map<String, String> getDataCenterInfo() {
			return dataCenterInfo;
		}
	}
}
