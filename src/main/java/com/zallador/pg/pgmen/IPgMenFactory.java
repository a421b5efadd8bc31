package com.zallador.pg.pgmen;

/**
 * Factory to create Metric queue objects
 *
 */
public interface IPgMenFactory {
}
