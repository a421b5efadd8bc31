/*
 * Static helpers shared by the pgmen handlers: the module-engaged test, a thread-based invocation
 * id, and publication of the current ServiceInvokeEvent. Each publishEvent overload hands the
 * event to PgMenFactory's publisher only when an event exists and already has a service name,
 * which PgMenIncomingHandler sets during its initial pass. The overloads differ only in the
 * context type used to read the correlation id for logging.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.config.PGService;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.util.ModuleUtils;

import org.apache.axis2.context.MessageContext;

public class PgMenHandlerHelper
{
    protected final static PGLoggingResources LOG_RES = new PGLoggingResources(
            PgMenHandlerHelper.class, PGLoggingResources.LoggingFacility.MEN_RUNTIME);
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
    protected final static String BUNDLE_NAME = LOG_RES.bundleName();
    protected final static ClassLoader CLASS_LOADER = LOG_RES.loader();

    public static boolean isModuleEngaged(MessageContext msgCtx)
    {
        // Engagement is tested against the policy engine module name from ModuleUtils, the same
        // name PgMenModule exposes as MODULE_NAME.
        return msgCtx.isEngaged(ModuleUtils.getPolicyEngineModuleName());
    }

    public static String getInvocationId()
    {
        // The thread id is returned as a decimal string: thread 42 gives "42". Two invocations
        // handled on the same thread therefore get the same id.
        return (Thread.currentThread().getId()) + "";
    }

    /**
     * Publish the current service invoke event.
     * 
     * @param msgCtx
     *            - The native service incoming message context.
     */
    static void publishEvent(MessageContext msgCtx)
    {
        ServiceInvokeEvent sie = PGService.getCurrentServiceInvokeEvent();

        // With no current event, a trace line with the correlation id is the only effect and
        // nothing is published.
        if (sie == null)
        {
            LOG_RES.logger().trace("0201.0043", pgUgen.getCorrelationIDFromMsgCntx(msgCtx));
        }
        else
        {
            // An event whose service name was never set is traced and dropped instead of
            // published.
            if (sie.getServiceName() == null)
            {
                LOG_RES.logger().trace("0201.0044", pgUgen.getCorrelationIDFromMsgCntx(msgCtx));
            }
            else
            {
                LOG_RES.logger().trace("0201.0014", new Object[] {
                        pgUgen.getCorrelationIDFromMsgCntx(msgCtx), sie.getServiceName(),
                        sie.getSessionId() });
                PgMenFactory.getPublisher().publish(sie);
            }
        }
        return;
    }

    /**
     * Follows the same rules as the package-private MessageContext overload, but takes a
     * RestMessageContext and is public.
     */
    public static void publishEvent(RestMessageContext msgCtx)
    {
        ServiceInvokeEvent sie = PGService.getCurrentServiceInvokeEvent();

        if (sie == null)
        {
            LOG_RES.logger().trace("0201.0043", pgUgen.getCorrelationIDFromMsgCntx(msgCtx));
        }
        else
        {
            if (sie.getServiceName() == null)
            {
                LOG_RES.logger().trace("0201.0044", pgUgen.getCorrelationIDFromMsgCntx(msgCtx));
            }
            else
            {
                LOG_RES.logger().trace("0201.0014", new Object[] {
                        pgUgen.getCorrelationIDFromMsgCntx(msgCtx), sie.getServiceName(),
                        sie.getSessionId() });
                PgMenFactory.getPublisher().publish(sie);
            }
        }
        return;
    }
}
