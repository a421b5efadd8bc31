package com.zallador.pg.jms;

import com.wm.app.b2b.server.AccessException;

import java.io.IOException;
import java.util.HashMap;

import javax.jms.Message;

/**
 * This interface defines HTTP mediator.
 */
public interface IMediatorHttpHandler
{

	/**
	 * Bean / service name corresponding to this interface.
	 */
	public static String BEAN_NAME = "MediatorHttpHandler";


	/**
	 * Process the request
	 */
	boolean process(Message message,HashMap<String,String> httpParamsMap) throws IOException, AccessException ;



}
