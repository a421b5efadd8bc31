package com.zallador.pg.oauth2;

import org.junit.Test;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class ISOAuth2ManagerTest {

	/** A grant that issues no token (here: a client that is not registered) fails the call. */
	@Test(expected = RuntimeException.class)
	public void fetchAccessTokenForAnUnknownClientFails() {
		IData pipe = IDataFactory.create();
		IDataUtil.put(pipe.getCursor(), "client_id", "nobody");
		new ISOAuth2Manager().fetchAccessToken(pipe);
	}
}
