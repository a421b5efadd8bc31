/*
 * Answers authentication questions about a request context. Each MessageContext overload wraps the
 * Axis2 context in a MessageContextUtils.ContextWrapper and forwards to the ILoggingContext
 * overload, so both entry points share one logic path. isNonPrempScenario passes straight to
 * BaseAuthHelper, while sendClientErrorCode keeps its own table of the 4xx codes that are returned
 * to the client.
 */
package com.zallador.pg.util;

import com.zallador.pg.logging.ILoggingContext;
import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.utils.MessageContextUtils;

import org.apache.axis2.context.MessageContext;

/**
 *
 * Delegates the authentication checking to a util class.
 *
 */
public final class AuthHelper {

    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private AuthHelper() {

    }

    public static boolean isNonPrempScenario(MessageContext msgCtx) {
        return isNonPrempScenario(new MessageContextUtils.ContextWrapper(msgCtx));
    }

    public static boolean isNonPrempScenario(ILoggingContext ctx) {
        return BaseAuthHelper.isNonPrempScenario(ctx);
    }

    // Tells whether the given client error code is to be sent back to the client.
    public static boolean sendClientErrorCode(MessageContext msgCtx, int errorCode, boolean handleClientErrorCode) {
        return sendClientErrorCode(new MessageContextUtils.ContextWrapper(msgCtx), errorCode, handleClientErrorCode);
    }
    /**
     * Returns false whenever handleClientErrorCode is false. It also returns false for any code
     * without a case, including codes below 400 or above 417, because each unmatched path falls
     * through to the final return.
     */
    public static boolean sendClientErrorCode(ILoggingContext ctx, int errorCode, boolean handleClientErrorCode) {

        if(handleClientErrorCode) {
            switch (errorCode) {
                case 400: return true;
                case 401: {
                    // 401 is sent back only when AUTH_MODE is the AuthMode.INCOMING instance,
                    // compared by reference. A missing property yields null and so false.
                    Object authModeObj = ctx.getProperty("AUTH_MODE");
                    if(authModeObj == AuthMode.INCOMING) {
                        return true;
                    } else {
                        return false;
                    }
                }
                case 402: return true;
                case 403: return true;
                // For example, with handling on, 404 returns false while 403 returns true.
                case 404: return false;
                case 405: return false;
                case 406: return true;
                case 407: return true;
                case 408: return false;
                case 409: return true;
                case 410: return false;
                case 411: return false;
                case 412: return true;
                case 413: return true;
                case 414: return false;
                case 415: return true;
                case 416: return true;
                case 417: return true;

            }
        }
        return false;

    }

}
