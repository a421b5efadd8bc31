/*
 * Reformats the string from the webMethods UUID generator into hyphen-separated groups.
 */
package com.zallador.pg.pgmen.util;

import com.wm.util.UUID;

public class EsbUuidStringGenerator implements IUuidStringGenerator {

	public EsbUuidStringGenerator() {
	}

	@Override
	public String generate() {
		String esbUuid = UUID.generate();
		StringBuilder buff = new StringBuilder();
		// Cuts after characters 8, 12, 16 and 20; a 32-character input gives 8-4-4-4-12.
		buff.append(esbUuid.substring( 0,  8)).append("-");
		buff.append(esbUuid.substring( 8, 12)).append("-");
		buff.append(esbUuid.substring(12, 16)).append("-");
		buff.append(esbUuid.substring(16, 20)).append("-");
		buff.append(esbUuid.substring(20));
		return buff.toString();
	}

}
