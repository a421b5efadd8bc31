package com.zallador.pg.content.masking;

import java.util.ArrayList;

import org.junit.Test;

import com.zallador.pg.content.NullContent;
import com.zallador.pg.mediators.PayloadMasker;

/** A JSON payload that cannot be masked is not handed on as if it were masked. */
public class JSONPathMaskingHandlerTest {

	@Test(expected = RuntimeException.class)
	public void aPayloadThatCannotBeParsedIsNotReturnedUnmasked() {
		NullContent content = new NullContent() {
			@Override
			public Object getContent() {
				return "{\"card\":\"4111 1111 1111 1111\"";
			}
		};
		new JSONPathMaskingHandler().maskContent(content, new PayloadMasker("jsonPath", new ArrayList<>()));
	}
}
