package com.zallador.apigateway.api.synchronizer;

import java.io.Serializable;

/**
 * The synchronization state of one gateway component, kept per cluster member in the cluster
 * cache.
 */
public class SynchronzierData implements Serializable {

	private static final long serialVersionUID = 1L;
}
