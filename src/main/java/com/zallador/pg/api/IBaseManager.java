package com.zallador.pg.api;

/**
 * Common type of the gateway's managers (facades that a bean exposes over one kind of gateway data).
 */
public interface IBaseManager {
}
