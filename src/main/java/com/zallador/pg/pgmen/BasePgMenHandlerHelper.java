/*
 * Sends the current thread's ServiceInvokeEvent to the metric queue, but only when the event
 * exists and has an API id. Otherwise it writes a trace message with the correlation id saying why
 * nothing was sent.
 */
package com.zallador.pg.pgmen;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.PGUuidStringGenerator;

public class BasePgMenHandlerHelper {
   
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
        .getLoggingResources(BasePgMenHandlerHelper.class, ILoggerProvider.LoggingFacility.MEN_RUNTIME);

    /**
     * The invocation id is the current thread's id as text; for example, thread 42 gives "42".
     */
    public static String getInvocationId() {
        return String.valueOf(Thread.currentThread().getId());
    }

    public static void publishEvent(RestMessageContext msgCtx) {
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        // A missing event and an event without an API id are logged under different message keys,
        // and neither is published.
        if (sie == null) {
            LOG_RES.logger().trace("0201.0043", PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx));
        } else if (sie.getApiId() == null) {
            LOG_RES.logger().trace("0201.0044", PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx));
        } else {
            LOG_RES.logger().trace("0201.0014", PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx), sie.getApiId(),
                sie.getSessionId());
            BasePgMenFactory.getPublisher().publish(sie);
        }
    }
}
