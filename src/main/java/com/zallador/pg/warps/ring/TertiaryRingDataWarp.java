package com.zallador.pg.warps.ring;

import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.ports.LocalPortConfig;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.ports.ring.ActiveRing;
import com.zallador.pg.ports.ring.ActiveRingWarpPort;
import com.zallador.pg.ports.ring.TertiaryRingWarpPort;
import com.zallador.pg.warps.grpc.ExternalDataWarp;

/**
 * Uses the parent's type-based dispatch but registers under its own receiver id, so it does not
 * replace the plain ring warp on a shared external warp.
 */
public class TertiaryRingDataWarp extends ActiveRingDataWarp {
    
    public static final String RECEIVER_ID_TERTIARY = "tertiary-ring";
    
    /**
     * Instantiates a new tertiary ring data warp.
     *
     * @param dataSpace the dataspace reference
     * @param external the external data warp responsible for external communication for this data warp
     * @param ring the tertiary data ring instance
     */
    public TertiaryRingDataWarp(DataSpace dataSpace, ExternalDataWarp external,
            ActiveRing<RemotePortConfig> ring) {
        super(dataSpace, external, ring, RECEIVER_ID_TERTIARY);
    }
    
    @Override
    public ActiveRingWarpPort getPort(LocalPortConfig config) {
        // Unlike the parent, this also passes the tertiary receiver id to the port.
        return new TertiaryRingWarpPort(dataspace, external, ring, RECEIVER_ID_TERTIARY);
    }
    
}
