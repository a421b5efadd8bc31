/*
 * Returns the UUID string produced by the webMethods text UUID generate2 method.
 */
package com.zallador.pg.pgmen.util;

import com.wm.util.text.UUID;

public class IsUuidStringGenerator implements IUuidStringGenerator {

	public IsUuidStringGenerator() {
	}

	@Override
	public String generate() {
		return UUID.generate2();
	}

}
