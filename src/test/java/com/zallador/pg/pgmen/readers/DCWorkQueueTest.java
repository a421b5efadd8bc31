package com.zallador.pg.pgmen.readers;

import static org.junit.Assert.assertEquals;

import com.zallador.pg.pgmen.processors.DCProcessor;

import org.junit.Test;

/** A pool runs its processors from a work queue; a queue whose capacity was never set uses the default. */
public class DCWorkQueueTest {

	@Test
	public void poolStartsOnAQueueWithTheDefaultCapacity() {
		DCWorkQueue<DCProcessor> queue = new DCWorkQueue<DCProcessor>();
		DCPool pool = new DCPool(queue);
		pool.init();
		try {
			assertEquals(10000, queue.getBlockingQueue().remainingCapacity());
		} finally {
			pool.destroy();
		}
	}
}
