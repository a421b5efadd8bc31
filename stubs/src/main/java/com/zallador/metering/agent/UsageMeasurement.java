/*
 * Stand-in for the usage-metering agent. It counts what it is told, per tenant; building it needs
 * a product code and a readable licence file, else it refuses.
 */
package com.zallador.metering.agent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UsageMeasurement {

	private final Measure[] measures;
	private final Map<String, Integer> started = new ConcurrentHashMap<String, Integer>();

	private UsageMeasurement(Measure[] measures) {
		this.measures = measures;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Marks the start of one use by the tenant.
	 */
	public synchronized void start(String tenantId, String[] dimensions) {
		String key = String.valueOf(tenantId);
		Integer open = started.get(key);
		started.put(key, open == null ? 1 : open + 1);
	}

	/**
	 * Completes one started use, which every measure then records. A completion without a start
	 * records nothing.
	 */
	public synchronized void complete(String tenantId, String[] dimensions) {
		String key = String.valueOf(tenantId);
		Integer open = started.get(key);
		if (open == null || open == 0) {
			return;
		}
		started.put(key, open - 1);
		for (Measure measure : measures) {
			measure.record(tenantId);
		}
	}

	/**
	 * @return each measure's value for the tenant, under the measure's kind ("count")
	 */
	public synchronized Map<String, Long> getMeasures(String tenantId) {
		Map<String, Long> values = new HashMap<String, Long>();
		for (Measure measure : measures) {
			values.put(measure.getKind(), measure.getValue(tenantId));
		}
		return values;
	}

	public static class Builder {

		private String productCode;
		private String licenseFile;
		private Measure[] measures = new Measure[0];

		public Builder forProduct(String productCode) {
			this.productCode = productCode;
			return this;
		}

		public Builder licenseFileInfo(String licenseFile) {
			this.licenseFile = licenseFile;
			return this;
		}

		public Builder measure(Measure[] measures) {
			this.measures = measures.clone();
			return this;
		}

		/**
		 * @throws IllegalStateException
		 *             without a product code or a readable licence file
		 */
		public UsageMeasurement build() {
			if (productCode == null || productCode.trim().length() == 0) {
				throw new IllegalStateException("No product code to meter.");
			}
			if (licenseFile == null || !new File(licenseFile).canRead()) {
				throw new IllegalStateException("Licence file " + licenseFile + " cannot be read.");
			}
			return new UsageMeasurement(measures);
		}
	}
}
