/*
 * Lets a component drop what it has cached for a named service.
 */
package com.zallador.pg.mediators.reqrespval;

public interface IAPISpecCacheOperation {

	void clearCache(String serviceName);
}
