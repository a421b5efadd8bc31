package com.zallador.pg.axis2.transports;

import com.zallador.pg.handlers.factory.PGNtlmAuthHandlerFactory;
import com.zallador.pg.util.AuthHelper;
import com.wm.app.b2b.server.wss.HTTPResponseCodeCallback;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.server.AxisHttpResponse;

/**
 * Works out the HTTP status of an outgoing response from the message context. A success code may
 * be replaced with 401 for an authentication challenge or with 500 for a fault.
 */
public class ISHTTPResponseCodeCallback implements HTTPResponseCodeCallback {

  /**
   * When true, AuthHelper.sendClientErrorCode may keep a client error code instead of letting a
   * fault turn into 500. It defaults to false.
   */
  private boolean handleClientErrorCode = false;

  public void setHandleClientErrorCode(boolean handleClientErrorCode) {
    this.handleClientErrorCode = handleClientErrorCode;
  }

  @Override
  public com.wm.app.b2b.server.wss.HTTPResponseCodeCallback.ResponseCode getResponseCode(
      final MessageContext ctx) {
    return new ResponseCode() {

      @Override
      public int getResponseCode() {
        // The header is stripped before any early return, so it is removed even in transparent
        // mode.
        removeWmresponseTransportHeader(ctx);
        int sc = 200;
        Object rspCode = ctx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        
        // The status code may be absent from ctx; default to 200 then.
        // Otherwise ctx.getProperty() will be object of type Integer
        if (rspCode instanceof Integer) {
          sc = (Integer) rspCode;
        }

        // In transparent mode the status code is passed through unchanged
        if (PGNtlmAuthHandlerFactory.isTransparentMode()) {
          return sc;
        }

        // The authentication challenge wins over every other status, including a 503 from
        // throttling.
        if (AuthHelper.isNonPrempScenario(ctx)) {
          // Authentication is required: challenge the client with a
          // WWW-Authenticate header
          addAuthenticateHeaderToResponse(ctx);
          sc = 401;
        } else if ( sc == 503 && ctx.getProperty("pg.throttle.result") != null ) {
          // Keep the 503 error code set by throttling
          return sc;
        } else if (ctx.isDoingREST()) {
            // For REST, only a 2xx code is replaced on a fault. For example, a fault carrying 404
            // keeps 404.
            if((ctx.isFault() || ctx.getFailureReason() != null) && (sc >= 200)
                    && (sc < 300)
            		&& (!AuthHelper.sendClientErrorCode(ctx, sc, handleClientErrorCode))) {
            	//IF fault occurs do not set the return code as 200
            	sc = 500;
            }
        } else {
          // For non-REST, a fault turns any code, even 2xx, into 500, unless pg.retain.error.code
          // is set.
          boolean resetErrorCode = !shldRetainErrorCode(ctx); 
          if(resetErrorCode) {
             if ((ctx.isFault() || ctx.getFailureReason() != null)
                 && (!AuthHelper.sendClientErrorCode(ctx, sc, handleClientErrorCode))) {
            
                  sc = 500;
            
             } 

          }
        }

        return sc;
      }

      @Override
      public String getResponseMessage() {
        return (String) ctx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
      }
    };
  }

  private void addAuthenticateHeaderToResponse(MessageContext msgCtx) {
    Object obj = msgCtx.getProperty("OutTransportInfo");
    if (obj instanceof AxisHttpResponse) {
      AxisHttpResponse responsehandler = (AxisHttpResponse) obj;
      responsehandler.addHeader("WWW-Authenticate", "Basic Realm = 'Integration Server'");
    }
  }
  
  /**
   * Any non-null value counts as set, whatever its content.
   */
  private boolean shldRetainErrorCode(MessageContext msgCtx) {
    Object property = msgCtx.getProperty("pg.retain.error.code");
    if(property != null) {
      return true;
    }
    return false;
  }

  /**
   * Removes the WM_RESPONSE_TRANSPORT_HEADERS_MAP header from the outgoing
   * HTTP response, if the response is an AxisHttpResponse.
   *
   * @param msgCtx the message context holding the outgoing transport info
   */
  private void removeWmresponseTransportHeader(MessageContext msgCtx) {
    Object obj = msgCtx.getProperty("OutTransportInfo");
    if (obj instanceof AxisHttpResponse) {
      AxisHttpResponse responsehandler = (AxisHttpResponse) obj;
      
      responsehandler.removeHeaders("WM_RESPONSE_TRANSPORT_HEADERS_MAP");
    }
 }

}
