/*
 * Callbacks for an object added to or removed from an index.
 */
package com.zallador.pg.mediators.enforce.appfinders;

public interface AppFinderListener<I, T> {
	void onAdd(I index, T object);

	void onRemove(I index, T object);
}
