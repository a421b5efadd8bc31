package com.zallador.pg.oauth2;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class ISOAuth2ManagerTest {

	/** A grant that issues no token (here: a client that is not registered) fails the call. */
	@Test
	public void fetchAccessTokenForAnUnknownClientFails() {
		IData pipe = IDataFactory.create();
		IDataUtil.put(pipe.getCursor(), "client_id", "nobody");
		try {
			new ISOAuth2Manager().fetchAccessToken(pipe);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof ServiceException);
		}
	}
}
