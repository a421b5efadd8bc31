package com.zallador.pg.pgmen.events.eda;

import static org.junit.Assert.assertEquals;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.ErrorEvent;

import org.junit.Test;

/** An error event of an identified consumer goes to the event bus with the consumer's name and id. */
public class EDAErrorFormatterTest {

	@Test
	public void consumerNameColumnHoldsTheName() throws Exception {
		ServiceInvokeEvent sie = new ServiceInvokeEvent("orders", "1.0");
		sie.setConsumerName("alice");
		sie.setConsumerId("app-7");
		EDAEventWrapper sent = (EDAEventWrapper) new EDAErrorFormatter().format(new ErrorEvent(sie), null);
		assertEquals("alice", sent.getMessage().getHeader("CONSUMER_NAME"));
		assertEquals("app-7", sent.getMessage().getHeader("CONSUMER_ID"));
	}
}
