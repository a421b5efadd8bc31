/*
 * Routes reads and writes addressed to a ring to a separate receiver warp for each cacheable type.
 * The constructor registers this warp with the external warp under a receiver id. Receivers then
 * register themselves through registerReceiver, keyed by their header's type. dispatchRead and
 * dispatchWrite look up the receiver by the incoming header's type and forward only the inner key.
 * Ports from getPort share this warp's dataspace, external warp and current ring.
 */
package com.zallador.pg.warps.ring;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.datawarp.DataWarp;
import com.zallador.pg.datawarp.DataWarpOperations;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.LocalPortConfig;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.ports.grpc.GRPCHeader;
import com.zallador.pg.ports.ring.ActiveRing;
import com.zallador.pg.ports.ring.ActiveRingHeader;
import com.zallador.pg.ports.ring.ActiveRingWarpPort;
import com.zallador.pg.warps.grpc.ExternalDataWarp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"squid:S1192", "findbugs:OBL_UNSATISFIED_OBLIGATION"})
public class ActiveRingDataWarp implements DataWarp<ActiveRingWarpPort, ActiveRingHeader, Object, LocalPortConfig> {
    
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ActiveRingDataWarp.class, ILoggerProvider.LoggingFacility.DATASPACE);
    private static final ILogger LOGGER = LOG_RES.logger();
    
    public static final String RECEIVER_ID_RING = "ring";
    
    protected DataSpace dataspace;
    
    protected ExternalDataWarp external;
    
    protected ActiveRing<RemotePortConfig> ring;
    
    // Holds one receiver per type. ConcurrentHashMap rejects null keys, so a header whose type is
    // null makes get or put throw NullPointerException.
    protected Map<CacheableType, DataWarp<?, ?, ?, ?>> receivers = new ConcurrentHashMap<>();
    
    public ActiveRingDataWarp(DataSpace dataSpace, ExternalDataWarp external, ActiveRing<RemotePortConfig> ring) {
        this(dataSpace, external, ring, RECEIVER_ID_RING);
    }
    
    protected ActiveRingDataWarp(DataSpace dataSpace, ExternalDataWarp external, ActiveRing<RemotePortConfig> ring, String receiverId) {
        this.dataspace = dataSpace;
        this.external = external;
        // The header carries no type, only the receiver id, which subclasses replace with their
        // own.
        external.registerReceiver(new GRPCHeader(null, receiverId), this);
        this.ring = ring;
    }
    
    // getPort reads this field each time it is called, so only ports created after this call
    // receive the new ring.
    public void setRing(ActiveRing<RemotePortConfig> ring) {
        this.ring = ring;
    }
    
    @Override
    public ActiveRingWarpPort getPort(LocalPortConfig config) {
        return new ActiveRingWarpPort(dataspace, external, ring);
    }
    
    @Override
    public Object dispatchRead(ActiveRingHeader key) {
        LOGGER.traceString(() -> "ActiveRingDataWarp dispatchRead invoked with key: " + key);
        
        if (key == null) {
            return null;
        }
        
        DataWarp<?, ?, ?, ?> w = this.receivers.get(key.getType());
        
        LOGGER.traceString(() -> "Dispatching the read to " + (w != null ? w.getClass() : "N/A"));
        // Returns null when no receiver is registered for the type, which callers cannot tell
        // apart from a receiver that itself returned null.
        return w == null ? null : DataWarpOperations.dispatchRead(w, key.getKey());
    }
    
    @Override
    public Object dispatchWrite(ActiveRingHeader key, Object value, boolean isDelete) {
        LOGGER.traceString(() -> "ActiveRingDataWarp dispatchWrite invoked with key: " + key + ", isDelete: " + isDelete);
        
        if (key == null) {
            return null;
        }
        DataWarp<?, ?, ?, ?> w = this.receivers.get(key.getType());
        
        LOGGER.traceString(() -> "Dispatching the write to " + (w != null ? w.getClass() : "N/A"));
        // The value and delete flag pass through unchanged, and only the header's inner key
        // reaches the receiver.
        return w == null ? null : DataWarpOperations.dispatchWrite(w, key.getKey(), value, isDelete);
    }
    
    @Override
    public ActiveRingHeader convertKey(Object key) {
        if (key instanceof ActiveRingHeader) {
            return (ActiveRingHeader) key;
        }
        // Any other object, such as a map of header fields, is converted by Jackson with a mapper
        // built anew on each call.
        ObjectMapper mapper = new ObjectMapper();
        return mapper.convertValue(key, ActiveRingHeader.class);
    }
    
    @Override
    public Object convertValue(Object value) {
        return value;
    }
    
    @Override
    public void registerReceiver(ActiveRingHeader header, DataWarp<?, ?, ?, ?> receiver) {
        if (header == null) {
            return;
        }
        // A later registration for the same type replaces the earlier receiver.
        this.receivers.put(header.getType(), receiver);
    }
    
}
