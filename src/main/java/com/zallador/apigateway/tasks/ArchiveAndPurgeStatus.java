package com.zallador.apigateway.tasks;

import java.io.Serializable;

/**
 * The state of an archive-and-purge run of the gateway's events, shared through the cluster
 * cache.
 */
public class ArchiveAndPurgeStatus implements Serializable {

	private static final long serialVersionUID = 1L;
}
