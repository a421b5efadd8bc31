/*
 * Stand-in for the host's Rampart configuration, which carries Kerberos settings (stock Rampart
 * 1.6.2's RampartConfig has no place for them).
 */
package com.zallador.wsstack.security.kerberos;

import org.apache.rampart.policy.model.KerberosConfig;
import org.apache.rampart.policy.model.RampartConfig;

public class KerberosRampartConfig extends RampartConfig {

	private KerberosConfig kerberosConfig;

	public KerberosConfig getKerberosConfig() {
		return kerberosConfig;
	}

	public void setKerberosConfig(KerberosConfig kerberosConfig) {
		this.kerberosConfig = kerberosConfig;
	}
}
