package com.zallador.pg.consumers.utils;

public class IPStartStop
{
	String ipStart;
	String ipStop;

	public IPStartStop()
	{

	}

	/**
	 * @return the ipStart
	 */
	public String getIpStart()
	{
		return ipStart;
	}

	/**
	 * @param ipStart
	 *            the ipStart to set
	 */
	public void setIpStart(String ipStart)
	{
		this.ipStart = ipStart;
	}

	/**
	 * @return the ipStop
	 */
	public String getIpStop()
	{
		return ipStop;
	}

	/**
	 * @param ipStop
	 *            the ipStop to set
	 */
	public void setIpStop(String ipStop)
	{
		this.ipStop = ipStop;
	}

}
