/*
 * An inclusive address range whose bounds are XML attributes holding address strings. IPv4 checks
 * compare against the bounds converted by ipToLong, and IPv6 checks compare against them as
 * unsigned BigIntegers. Both bounds are converted again on every test call. Equality and hashing
 * use both bounds and allow nulls.
 */
package com.zallador.pg.consumers.utils;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class IPRange
{
	@XmlAttribute
	String from;
	@XmlAttribute
	String to;

	public IPRange()
	{
	}

	public IPRange(String from, String to)
	{
		this.from = from;
		this.to = to;
	}

	public boolean test(long addr)
	{
		if (addr == -1)
		{
			return false;
		}

		return ((addr >= InetAddrUtil.ipToLong(from)) && (addr <= InetAddrUtil.ipToLong(to)));
	}

	/*
	 * this method only works for non compressed ipv6 address like : 2001:db8:0:1:0:0:0:2
	 */
	public boolean testIPv6(String addr)
	{
		if (addr == null)
		{
			return false;
		}

		// An address that ipv6ToBigInteger cannot resolve becomes null and so tests false.
		if (testIPv6(InetAddrUtil.ipv6ToBigInteger(addr)))
		{
			return true;
		}

		return false;
	}

	public boolean testIPv6(BigInteger ip)
	{
		if (ip == null)
		{
			return false;
		}

		BigInteger fromIp = InetAddrUtil.ipv6ToBigInteger(from);
		BigInteger toIp = InetAddrUtil.ipv6ToBigInteger(to);

		// The comparison is inclusive at both ends, so an address equal to either bound is inside
		// the range.
		if ((ip.compareTo(fromIp) >= 0) && (ip.compareTo(toIp) <= 0))
		{
			return true;
		}

		return false;
	}

	public String getFrom()
	{
		return from;
	}

	public String getTo()
	{
		return to;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;

		IPRange ipRange = (IPRange) o;

		if(from != null ? !from.equals(ipRange.from) : ipRange.from != null)
			return false;
		if(to != null ? !to.equals(ipRange.to) : ipRange.to != null)
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = from != null ? from.hashCode() : 0;
		result = 31 * result + (to != null ? to.hashCode() : 0);
		return result;
	}
}
