package com.zallador.pg.warps.multicast;

import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.ports.LocalPortConfig;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.ports.multicast.MulticastWarpPort;
import com.zallador.pg.ports.ring.ActiveRing;
import com.zallador.pg.warps.grpc.ExternalDataWarp;
import com.zallador.pg.warps.ring.ActiveRingDataWarp;

/**
 * Sends to every remote node of the ring at once (used for the gossip broadcast). It registers
 * under its own receiver id, and the parent's type-based dispatch hands what arrives to the
 * receiver registered for the header's type.
 */
public class MulticastDataWarp extends ActiveRingDataWarp {

	public static final String RECEIVER_ID_MULTICAST = "multicast";

	public MulticastDataWarp(DataSpace dataSpace, ExternalDataWarp external, ActiveRing<RemotePortConfig> ring) {
		super(dataSpace, external, ring, RECEIVER_ID_MULTICAST);
	}

	@Override
	public MulticastWarpPort getPort(LocalPortConfig config) {
		// Like the parent, a fresh port on the current ring; the config is ignored.
		return new MulticastWarpPort(dataspace, external, ring);
	}
}
