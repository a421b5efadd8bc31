/*
 * Reads seven string entries from a pipeline IData into a new CentraSiteCommunication object,
 * removing each entry as it is read so the credentials and connection values do not remain in the
 * pipeline afterwards. convertIData does all the work on one cursor through the private pop
 * helper, and destroys that cursor before returning.
 */
package com.zallador.pg.cscommunication;

import com.zallador.pg.centrasitecommunication.CentraSiteCommunication;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class CSCommunicationIDataConverter {

    /**
     * Pipeline keys read by convertIData; each one feeds exactly one setter on
     * CentraSiteCommunication.
     */
    private static final String USER_NAME                   = "csUsername";
    private static final String PASSWORD                    = "csPassword";
    private static final String PROTOCOL                    = "protocol";
    private static final String HOST_NAME                   = "hostName";
    private static final String UDDI_PORT                   = "port";
    private static final String TARGET_NAME                 = "targetName";
    private static final String API_KEY_HEADER              = "apiKeyHeader";


    public CentraSiteCommunication convertIData(IData idata){
        CentraSiteCommunication csComm = new CentraSiteCommunication();
        IDataCursor cursor = idata.getCursor();
        csComm.setCsUsername(pop(cursor,USER_NAME));
        csComm.setCsPassword(pop(cursor,PASSWORD));
        csComm.setProtocol(pop(cursor,PROTOCOL));
        csComm.setHostName(pop(cursor,HOST_NAME));
        csComm.setUddiPort(pop(cursor,UDDI_PORT));
        csComm.setTargetName(pop(cursor,TARGET_NAME));
        csComm.setApiKeyHeader(pop(cursor,API_KEY_HEADER));
        // The cursor is destroyed only after all seven pops, since every pop reads and removes
        // through it.
        cursor.destroy();
        return csComm;
    }

    /**
     * Reads the key's value as a string and then removes the entry, so a later pop of the same key
     * does not see that value again.
     */
    private String pop(IDataCursor cursor, String key){
        String value = IDataUtil.getString(cursor,key);
        IDataUtil.remove(cursor,key);
        return value;
    }
}
