/*
 * Decides whether the message's remote client address lies in a range whose from and to bounds are
 * read from the condition's properties on every evaluation. The range's address family is judged
 * from the from bound alone, and a client of the other family yields false with no test and no
 * debug entry.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.consumers.utils.IPRange;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;

import org.apache.synapse.MessageContext;

public class IPCondition extends AbstractCondition {

  /** Generates correlation IDs*/
  private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	
	public static final String IP_VARIABLE= "ip";
	public static final String PROP_FROM = "from";
	public static final String PROP_TO = "to";
	
	public IPCondition() {
		setName(IP_VARIABLE);
	}
	
	@Override
	public boolean evaluate(MessageContext msgCtx) {
	  boolean result = false;
	  IPRange range = new IPRange(getProps().get(PROP_FROM), getProps().get(PROP_TO));
	  String clientIP = InetAddrUtil.getRemoteAddress(msgCtx);
	  
	  boolean isIPv6param = InetAddrUtil.checkIPv6Addr(range.getFrom());
	  boolean isIPv6client = InetAddrUtil.checkIPv6Addr(clientIP);
    
	  // ip test
	  if(isIPv6param == isIPv6client){
	    if(isIPv6client){
	      result = range.testIPv6(clientIP);
	    }else{
	      // IPv4 addresses are compared as numbers, so the client string is converted to a long
	      // before the range test.
	      long clientIPlong = InetAddrUtil.ipToLong(clientIP);
	      result = range.test(clientIPlong);
	    }
	    if (getLogger().isDebugEnabled()) {
	      getLogger().debug("0070.0153", 
	          new Object[]{pgUgen.getCorrelationIDFromMsgCntx(msgCtx), range.getFrom(), range.getTo(), clientIP, result});
	    }	    
	  }
		return result;
	}
	
}
