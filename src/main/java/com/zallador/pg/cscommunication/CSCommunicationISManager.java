/*
 * Pipeline-facing entry point that turns the pipeline into CentraSiteCommunication settings, hands
 * them to the CSCommunicationManager singleton's update, and writes StatusCode and StatusMessage
 * back into the same pipeline. Because the converter removes the input keys first, the pipeline
 * afterwards carries the outcome rather than the credentials. On an exception it writes FAILED
 * together with Exception and DetailedException entries and logs message 0010.0850. The cursor is
 * destroyed in the finally block whichever way the call ends.
 */
package com.zallador.pg.cscommunication;

import com.zallador.pg.centrasitecommunication.CSCommunicationManager;
import com.zallador.pg.centrasitecommunication.CentraSiteCommunication;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CSCommunicationISManager {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources( CSCommunicationISManager.class, PGLoggingResources.LoggingFacility.CORE );

    private static final String STATUS_CODE                 = "StatusCode";
    private static final String STATUS_CODE_OK              = "OK";
    private static final String STATUS_CODE_FAILED          = "FAILED";
    private static final String STATUS_MESSAGE              = "StatusMessage";

    public void update(IData pipeline){
        IDataCursor csr = null;
        try{
            CSCommunicationIDataConverter idataConverter = new CSCommunicationIDataConverter();
            CentraSiteCommunication csComm = idataConverter.convertIData(pipeline);
            boolean isSuccess = CSCommunicationManager.getInstance().update(csComm);
            // The cursor is opened only after conversion and update, so the converter works on the
            // pipeline without a second open cursor here.
            csr = pipeline.getCursor();
            if(isSuccess){
                IDataUtil.put(csr,STATUS_CODE,STATUS_CODE_OK);
                IDataUtil.put(csr,STATUS_MESSAGE,"Successfully updated csCommunication data to Mediator!");
            }
            else{
                IDataUtil.put(csr,STATUS_CODE,STATUS_CODE_FAILED);
                IDataUtil.put(csr,STATUS_MESSAGE,"Failed to save properties to file. Check if provided details are correct!");
            }
        }
        catch(Exception e){
            // csr is still null when the exception came from conversion or update, because it is
            // opened after them; a fresh cursor is needed to write the failure status.
            if(csr == null){
                csr = pipeline.getCursor();
            }
            IDataUtil.put(csr,STATUS_CODE,STATUS_CODE_FAILED);
            IDataUtil.put(csr,STATUS_MESSAGE,"Failed to save properties to file. Exception Occured! Please see logs for more details.");

            String err = e.toString();
            IDataUtil.put(csr,"Exception", err);

            // The stack trace is rendered into a string so it can be returned to the caller as a
            // plain pipeline value.
            StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
            IDataUtil.put(csr, "DetailedException", stringWriter.toString());

            // Log the severe error
            final Object[] params = { e.getClass().getName(), e.getLocalizedMessage() };
            // Passes the exception class name and localized message as message parameters and
            // attaches the throwable itself.
            logger().error( "0010.0850", params, e );
        }
        finally{
            if( csr != null ){
                csr.destroy();
            }
        }
    }

    /**
     * Package-private accessor for the class's journal logger.
     */
    WmJournalLogger logger() {
        return LOG_RES.logger();
    }
}
