package com.zallador.pg.protocol;

/**
 * The Interface IProtocolConvertor.
 *
 * @param <S>
 *            the generic type
 * @param <D>
 *            the generic type
 */
public interface IProtocolConvertor<S, D> {

	/**
	 * Protocol identifiers, compared as plain lowercase strings.
	 */
	public static final String REST = "rest";
	public static final String JMS = "jms";

	/**
	 * Convert.
	 *
	 * @param src
	 *            the src
	 * @return d
	 */
	D convert(S src);
}
