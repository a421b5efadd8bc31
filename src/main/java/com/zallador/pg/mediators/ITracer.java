package com.zallador.pg.mediators;

/**
 * Marker interface for the tracers registered with {@link GatewayTracer}.
 */
 public interface ITracer { }
