/*
 * Tracks the first HTTP 401 of an NTLM exchange per client socket, and classifies authentication
 * responses for non-preemptive handling and client error pass-through. isFirstNtlmAuthFailure keys
 * a shared map by the client socket's hash code and stores the request's invoke time in it. A
 * per-thread marker remembers that an entry was just dropped during this request. A background
 * thread, started when the class loads, prunes map entries older than five minutes while locking
 * the same map. The remaining checks read AUTH_MODE, SKIP_EVENT_PUBLISH and CREDENTIALS_PASSED,
 * along with the response transport headers, from the wrapped message context.
 */
package com.zallador.pg.util;

import com.zallador.pg.mediators.AuthMode;

import java.lang.reflect.Method;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.CommonsTransportHeaders;
import org.apache.axis2.transport.http.HTTPConstants;

public class AuthHelper {
    
    /**
     * Set when this thread removes a stale socket entry. The next call on the same thread that
     * finds no entry clears it and returns false instead of inserting.
     */
    private static ThreadLocal<String> socketRemovedInRequest = new ThreadLocal<String>();
    /**
     * Maps a client socket hash code to the NTLM_REQ_INVOKE_TIME of the request that recorded it.
     * Every read and write synchronizes on this map, including the monitor's pruning.
     */
    private static HashMap<Integer, Long> NtlmFaultEventHist = new HashMap<Integer, Long>();
    
    private static NTLMFaultListSocketMonitor monitorThread =  new NTLMFaultListSocketMonitor();
    
    static {
        // Started once in the static initializer, so pruning runs from the first use of the class.
        monitorThread.start();
    }
    
	public static boolean isFirstNtlmAuthFailure(MessageContext ctx) {
		return isFirstNtlmAuthFailure(new MessageContextUtils.ContextWrapper(ctx));
	}
	
    /**
     * Returns true only for a 401 in TRANSPARENT mode that is not the non-preemptive NTLM case,
     * and whose socket entry is either new or carries the same invoke time. Example: a first 401
     * with time 1000 on socket hash 7 stores 7→1000 and returns true, and a repeat with 1000 also
     * returns true. A call with 2000 removes the entry, marks the thread and returns false. The
     * next call on that thread finds no entry, clears the mark and returns false.
     */
    public static boolean isFirstNtlmAuthFailure(MessageContextUtils.ContextWrapper msgCtx){
        boolean ret = false;
        boolean ntlmCase=false;
        int statusCode=0;
        
        Object rspCode = msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        if (rspCode instanceof java.lang.Integer) {
            statusCode = (Integer) rspCode;
        }
        
        // AUTH_MODE must be an AuthMode or absent; any other type fails this cast.
        AuthMode mode = (AuthMode) msgCtx.getProperty("AUTH_MODE");
        if(mode!=null && mode.equals(AuthMode.TRANSPARENT)) {
            ntlmCase = true;
        }
        if (statusCode == 401 && ntlmCase && !isNonPremptiveNTLM(msgCtx)){
            Socket clientSocket = getInputSocket();
            // Without a client socket there is no key to track, so the failure is not treated as
            // first.
            if (clientSocket == null) {
                return false;
            }
            
            Object propReqInvokeTime = msgCtx.getProperty("NTLM_REQ_INVOKE_TIME");
            // A missing invoke time defaults to 0, so all such requests on one socket compare
            // equal.
            long reqInvokeTime = 0L;
            if (propReqInvokeTime != null) {
               reqInvokeTime = (Long) propReqInvokeTime; 
            }
            
            // The check-and-update must be atomic against the monitor thread and other requests
            // sharing the map.
            synchronized (NtlmFaultEventHist) {
            if ( NtlmFaultEventHist.containsKey(clientSocket.hashCode()) ) {
                Long insertionTime =  (NtlmFaultEventHist.get(clientSocket.hashCode()));
                if ( insertionTime.longValue() != reqInvokeTime ) {
                    NtlmFaultEventHist.remove(clientSocket.hashCode());
                    ret = false;
                    socketRemovedInRequest.set("SocketRemovedInThisRequest");
                } else {
                    ret = true;
                }
            } else {
                String  propSocketRemovedInThisRequest = socketRemovedInRequest.get();
                if ( propSocketRemovedInThisRequest == null ) {
                    NtlmFaultEventHist.put(clientSocket.hashCode(),reqInvokeTime);
                    ret = true; 
                } else {
                    socketRemovedInRequest.remove();
                    ret = false;
                }
            }
            }
        }
        return ret;
    }
            
    // Looks up the client socket of the current invoke state by reflection; null if unavailable.
    private static Socket getInputSocket() {
        Socket clientSocket=null;
            try {
                Class invokeStateCls = Class.forName("com.wm.app.b2b.server.InvokeState");
                Class[] cls = new Class[0];
                Method currentInvokeStateMeth = invokeStateCls.getDeclaredMethod("getCurrentState", cls);
                Object[] nullarg = new Object[0];
                // getCurrentState is invoked without an instance, so it succeeds only as a static
                // method; the state it returns then supplies getSocket.
                Object InvokeStateInstance = currentInvokeStateMeth.invoke(invokeStateCls, nullarg);
                
                Method getSocketMethod = invokeStateCls.getDeclaredMethod("getSocket", cls);
                clientSocket = (Socket) getSocketMethod.invoke(InvokeStateInstance,nullarg); 
            } catch (Exception e) {}
            return clientSocket;
    }
    
	/**
	 * True only in INCOMING mode when CREDENTIALS_PASSED is false and the response carries a
	 * WWW-Authenticate header. An absent CREDENTIALS_PASSED counts as true and so gives false.
	 */
	private static boolean isNonPrempScenarioBasedOnNativeResponse(MessageContextUtils.ContextWrapper contextWrapper) {
		boolean retVal = false;
		Object authModeProp = contextWrapper.getProperty("AUTH_MODE");
		if (authModeProp instanceof AuthMode) {
			AuthMode authMode = (AuthMode) authModeProp;
			boolean credentialsPassed = true;
			if (authMode == AuthMode.INCOMING) {
				Object credPassedProp = contextWrapper.getProperty("CREDENTIALS_PASSED");
				if (credPassedProp != null)
					credentialsPassed = (Boolean) credPassedProp;
				if (!credentialsPassed) {
					if (IsAuthenticateHeaderExistInResponse(contextWrapper))
						retVal = true;
				}
			}
		}
		return retVal;
	}
	

    /**
     * True when the mode is TRANSPARENT and SKIP_EVENT_PUBLISH is true. A non-Boolean
     * SKIP_EVENT_PUBLISH or a non-AuthMode AUTH_MODE fails its cast.
     */
    public static boolean isNonPremptiveNTLM(MessageContextUtils.ContextWrapper contextWrapper){
        
        boolean isNonPremptiveKerberos=false;
        boolean skipEventPublish =false;
        Object skipEventProp = contextWrapper.getProperty("SKIP_EVENT_PUBLISH");
        if(skipEventProp!=null)
            skipEventPublish = (Boolean)skipEventProp;
                
        AuthMode mode = (AuthMode) contextWrapper.getProperty("AUTH_MODE");
        if(mode!=null && mode.equals(AuthMode.TRANSPARENT) && skipEventPublish)
            isNonPremptiveKerberos = true;
        return isNonPremptiveKerberos;
    }
	
	
    private static boolean IsAuthenticateHeaderExistInResponse(MessageContextUtils.ContextWrapper contextWrapper){
        boolean isNonPremptiveAuthHeaderExist = false;
        Object respHeaders = contextWrapper.getProperty(MessageContext.TRANSPORT_HEADERS);
        // Only CommonsTransportHeaders are inspected; any other header container yields false.
        if(respHeaders!=null && respHeaders instanceof CommonsTransportHeaders){
            CommonsTransportHeaders headers = (CommonsTransportHeaders)respHeaders;
            if(headers.containsKey("WWW-Authenticate"))
                isNonPremptiveAuthHeaderExist = true;
        }
        return isNonPremptiveAuthHeaderExist;
    }
        
	/**
	 * Returns the SKIP_EVENT_PUBLISH flag as is, or false when it is absent, whatever the auth
	 * mode.
	 */
	private static boolean isNonPrempScenarioBasedOnBasicAuthPolicy(MessageContextUtils.ContextWrapper contextWrapper) {
		boolean returnVal = false;
		boolean skipEventPublish = false;
		Object isBaseAuthEnabled = null;
		isBaseAuthEnabled = contextWrapper.getProperty("SKIP_EVENT_PUBLISH");
		if (isBaseAuthEnabled != null) {
			skipEventPublish = (Boolean) isBaseAuthEnabled;
			returnVal = skipEventPublish;
		}
		return returnVal;
	}
	
	public static boolean isNonPrempScenario(MessageContext ctx) {
		return isNonPrempScenario(new MessageContextUtils.ContextWrapper(ctx));
	}
	
	
    /**
     * Evaluated left to right with short-circuiting, so later checks and their casts run only when
     * the earlier ones return false.
     */
    public static boolean isNonPrempScenario(MessageContextUtils.ContextWrapper contextWrapper){
        return isNonPrempScenarioBasedOnBasicAuthPolicy(contextWrapper) || isNonPrempScenarioBasedOnNativeResponse(contextWrapper) || isNonPremptiveNTLM(contextWrapper);
    }
	
	public static boolean sendClientErrorCode(MessageContext ctx, int errorCode, boolean handleClientErrorCode) {
		return sendClientErrorCode(new MessageContextUtils.ContextWrapper(ctx), errorCode, handleClientErrorCode);
	}
	
	/**
	 * With handleClientErrorCode false, every code yields false. Otherwise 400, 402, 403, 406,
	 * 407, 409, 412, 413 and 415 to 417 yield true, and 401 yields true whenever AUTH_MODE holds
	 * an AuthMode. The explicitly listed 404, 405, 408, 410, 411 and 414, and every other code,
	 * yield false.
	 */
	public static boolean sendClientErrorCode(MessageContextUtils.ContextWrapper contextWrapper, int errorCode, boolean handleClientErrorCode) {
		if(handleClientErrorCode){
			switch(errorCode){
				case 404: case 405: case 408: case 410: case 411: case 414:
					return false;
				case 400: case 402: case 403:
				case 406: case 407: case 409: case 412: case 413:
				case 415: case 416: case 417:
					return true;
				case 401:
					Object authModeProp = contextWrapper.getProperty("AUTH_MODE");
					if (authModeProp instanceof AuthMode) {
						AuthMode authMode = (AuthMode) authModeProp;
						if (authMode == AuthMode.INCOMING)
							return true;
						return true;
					} else 
						return false;
				default:
					return false;
			}
		}
		return false;
	}
    
    /** Background thread. A Socket is removed from hist of socket IDs if the entry was one old for 5 Minutes */     static class NTLMFaultListSocketMonitor extends Thread {          
        @Override
        public void run() {      
                 while(true) {            
                           try {                 
                                    synchronized (NtlmFaultEventHist) {
                                    Set<Integer> keys = NtlmFaultEventHist.keySet();   

                                         if (keys != null ) {              
                                                      Iterator<Integer> itr = keys.iterator();                
                                                      while (itr.hasNext()) {                       
                                                               Integer key = itr.next();                    
                                                               Long insertionTime =  (NtlmFaultEventHist.get(key));                    
                                                               // 300000 ms is five minutes after the stored invoke
                                                               // time. An entry stored with invoke time 0 already
                                                               // exceeds this and goes on the next pass.
                                                               if ( System.currentTimeMillis() - insertionTime >= 300000 ) {                           
                                                                       // Removing through the iterator keeps iteration over
                                                                       // the key set valid.
                                                                       itr.remove();                    
                                                               }                
                                                      }         
                                         }         
                                    }
                                         // Sleeps 60000 ms outside the lock, so requests wait only
                                         // during a pass. Any exception is swallowed and the loop
                                         // continues.
                                         sleep(60000);       
                           } catch (Exception ex) { }
                }    
       }
    }	
}
