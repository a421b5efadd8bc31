/*
 * Contract for an updater applying one change to each service in a list.
 */
package com.zallador.pg.update;

import com.zallador.pg.config.DefaultService;

import java.util.List;

public interface IUpdater {
	void update(List<DefaultService> serviceObjects);

}
