package com.zallador.pg.spaces;

import com.zallador.pg.datawarp.DataSpaceConfig;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.warps.grpc.tls.RemotePortTLSConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * This is the serializable config that is used by {@link SimpleDataSpace}
 */
public class SimpleDataSpaceConfig implements DataSpaceConfig, Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * The local listener configuration.
	 */
	private ListenerConfig local = new ListenerConfig();
	
	/**
	 * remote endpoints to forward the data if needed.
	 */
	private Collection<RemotePortConfig> remotes = Collections.emptyList();
	
	/**
	 * This field is left out of Jackson JSON serialization.
	 */
	@JsonIgnore
	private RemotePortTLSConfig tlsConfig = null;	
	
	private Mode mode;
	
	/**
	 * If this switch is true, then the downtime detector module is activated with the gossip protocol.
	 */
	private boolean enableDowntimeDetector = true;

	/**
	 * Basically, the listener configuration.
	 */
	public ListenerConfig getLocal() {
		return this.local;
	}

	/**
	 * The default value is an unmodifiable {@link Collections#emptyList()}
	 */
	@Override
	public Collection<RemotePortConfig> getRemotes() {
		return this.remotes;
	}

	/**
	 * Sets the local of this object.
	 *
	 * @param local the local.
	 */
	public void setLocal(ListenerConfig local) {
		this.local = local;
	}

	/**
	 * Sets the remotes of this object.
	 *
	 * @param remotes the remotes.
	 */
	public void setRemotes(Collection<RemotePortConfig> remotes) {
		// The given collection is copied, so later changes to the caller's collection are not seen
		// here. Null becomes an empty list.
		this.remotes = remotes != null ? new ArrayList<>(remotes) : Collections.emptyList();
	}

	/**
	 * TLS configuration for remote endpoints
	 */
	public RemotePortTLSConfig getTlsConfig() {
		return this.tlsConfig;
	}
	
	/**
	 * Sets the TLS configuration for remote endpoints to communicate
	 */
	public void setTlsConfig(RemotePortTLSConfig tlsConfig) {
		this.tlsConfig = tlsConfig;
	}
	
	/**
	 * @return Mode the mode of this {@link SimpleDataSpace}
	 */
	public Mode getMode() {
		return this.mode;
	}

	/**
	 * Sets this dataspace's mode
	 */
	public void setMode(Mode mode) {
		this.mode = mode;
	}
	
	@Override
	public String getNodeName() {
		if(this.local != null && this.local.getListener() != null) {
			return this.local.getListener().getNodeName();
		}
		// This is the fallback when there is no local listener.
		return "UNKNOWN";
	}
	
	@Override
	public long getLeaseTerm() {
		// STANDALONE and STANDBY give 0. Every other mode, including a null mode, gives 5 * 1000 =
		// 5000.
		return this.mode == Mode.STANDALONE || this.mode == Mode.STANDBY ? 0 : 5 * 1000;
	}

	public static enum Mode{
		/**
		 * Only active node is itself
		 */
		STANDALONE,
		/**
		 * One leader master with 1 standby.
		 */
		STANDBY,
		/**
		 * One or more master nodes in a random hash
		 */
		ACTIVE_RING,
		/**
		 * Broadcast to all registered nodes!
		 */
		BROADCAST;
	}

	/**
	 * Config for {@link DowntimeDetector}
	 */
	public boolean isEnableDowntimeDetector() {
		return this.enableDowntimeDetector;
	}

	/**
	 * config for {@link DowntimeDetector}
	 */
	public void setEnableDowntimeDetector(boolean enableDowntimeDetector) {
		this.enableDowntimeDetector = enableDowntimeDetector;
	}

	@Override
	public String toString() {
		// tlsConfig is not included in this string.
		return "SimpleDataSpaceConfig{"
				+ " local = " + this.local + ","
				+ "  remotes = " + this.remotes + ","
				+ "  mode = '" + this.mode + "'"
				+ '}';
	}
	
}
