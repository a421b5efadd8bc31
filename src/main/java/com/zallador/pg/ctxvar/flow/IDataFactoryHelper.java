/*
 * Converts context variable values between their Mediator runtime forms and webMethods IData, and
 * declares custom context variables from a pipeline. createIDataContextVariableValue wraps SOAP
 * header lists, maps and lists into IData built from key/value rows;
 * extractIDataContextVariableValue turns IData back into a header list or header map for the SOAP
 * and protocol header variables. createContextVariableFromiData reads a ctxVar document and a
 * MessageContext from the pipeline and declares the variable through MediatorConfigurationFacade.
 * The class is a lazily created singleton reached through inst(), and ISMediatorRuntimeFacade
 * calls the two conversion methods. Element reference variables pass through both conversions
 * unchanged.
 */
package com.zallador.pg.ctxvar.flow;

import com.zallador.mediator.api.MediatorConfigurationFacade;
import com.zallador.mediator.api.MediatorFacade;
import com.zallador.pg.ctxvar.ContextVariable;
import com.zallador.pg.ctxvar.ContextVariableException;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.ctxvar.SoapEnvelopeWrapper;
import com.zallador.pg.logging.PGLoggingResources;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.synapse.MessageContext;

public class IDataFactoryHelper {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources( IDataFactoryHelper.class, PGLoggingResources.LoggingFacility.CORE );

    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    private static IDataFactoryHelper _me = null;

    private IDataFactoryHelper(){
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized IDataFactoryHelper inst(){
        if (_me == null){
            _me = new IDataFactoryHelper();
        }
        return _me;
    }

    /**
     * Returns the value unchanged when it is already IData or the name is an element reference;
     * otherwise it fills an Object[n][2] table with key/value rows and passes it to
     * IDataFactory.create. Any other value type is logged and thrown as ContextVariableException
     * 0050.0347.
     */
    public Serializable createIDataContextVariableValue(Serializable serValue, QName varNameQ) {

        Object[][] values = (Object[][]) null;

        if (serValue instanceof IData || ContextVariableManager.isElementReference(varNameQ)) {
            // Nothing to do
        }
        else if(serValue instanceof SoapEnvelopeWrapper){
            int idx = 0;
            SoapEnvelopeWrapper soapWrapper = (SoapEnvelopeWrapper)serValue;
            List<SOAPHeaderBlock> headers = soapWrapper.getHeaderBlocks();
            values = new Object[headers.size()][2];
            for (SOAPHeaderBlock header : headers) {
                // Keys are positions as strings in list order, so three header blocks become rows
                // "0", "1" and "2".
                values[idx][0] = idx + "";
                values[idx][1] = header;
                idx++;
            }

            IData wmData = IDataFactory.create(values);
            serValue = (Serializable)wmData;
        }
        else if (serValue instanceof Map){
            Map iDataMap = (Map) serValue;
            // Map keys are copied as they are, not converted to strings, and row order follows the
            // map's iteration order.
            values = new Object[iDataMap.size()][2];

            int idx = 0;
            Object key = null;
            Object value = null;
            Iterator<Map.Entry<Object, Object>> mapIter = iDataMap.entrySet().iterator();
            while (mapIter.hasNext()) {
                Map.Entry<Object, Object> next = mapIter.next();
                key = next.getKey();
                value = next.getValue();
                values[idx][0] = key;
                values[idx][1] = value;
                idx++;
            }

            IData wmData = IDataFactory.create(values);
            serValue = (Serializable) wmData;
        }
        else if (serValue instanceof List) {
            List iDataList = (List) serValue;
            int sz = iDataList.size();
            values = new Object[sz][2];
            for (int idx = 0; idx < sz; idx++) {
                // Same positional keys as for headers: the list [a, b] gives rows {"0", a} and
                // {"1", b}.
                values[idx][0] = "" + idx;
                values[idx][1] = iDataList.get(idx);
            }

            IData wmData = IDataFactory.create(values);
            serValue = (Serializable) wmData;
        }
        else{
            LOG_RES.logger().error( "0050.0347", new Object[]{ varNameQ, serValue.getClass().getName() } );
            throw new ContextVariableException( IDataFactoryHelper.class, "0050.0347", new Object[]{ varNameQ, serValue.getClass().getName() } );
        }

        return serValue;
    }

    /**
     * Reverses createIDataContextVariableValue. Element references are returned as they are, a
     * non-IData value is logged and thrown as 0050.0343, the SOAP headers variable becomes an
     * ArrayList of header blocks, the protocol headers variable becomes a HashMap, and any other
     * name returns the IData itself.
     */
    public Serializable extractIDataContextVariableValue(QName varNameQ, Serializable serValue) throws ContextVariableException {
        if(ContextVariableManager.isElementReference(varNameQ)){
            // Nothing to do
        }
        else if (!(serValue instanceof IData)){
            LOG_RES.logger().error( "0050.0343", new Object[]{ varNameQ, serValue.getClass().getName() } );
            throw new ContextVariableException( IDataFactoryHelper.class, "0050.0343", new Object[]{ varNameQ, serValue.getClass().getName() } );
        }
        else {

            IData wmData = (IData)serValue;
            if(MediatorContextVariableType.SOAP_HEADERS.toQName().equals(varNameQ)){
                ArrayList<SOAPHeaderBlock> hdrKids = new ArrayList<>();
                IDataCursor cursor = null;
                String hdrKey = null;
                SOAPHeaderBlock hdrValue = null;
                Object obj = null;
                try{
                    cursor = wmData.getCursor();
                    while(cursor.next()){
                        hdrKey = cursor.getKey();
                        obj = cursor.getValue();
                        // Every entry must be a SOAPHeaderBlock; the first entry of any other type
                        // aborts with 0050.0344, whose parameters name OMElement as the expected
                        // type. The finally block still destroys the cursor.
                        if (!(obj instanceof SOAPHeaderBlock)){
                            LOG_RES.logger().error( "0050.0344", new Object[]{ varNameQ, serValue.getClass().getName(), OMElement.class.getName() } );
                            throw new ContextVariableException( IDataFactoryHelper.class, "0050.0344", new Object[]{ varNameQ, serValue.getClass().getName(), OMElement.class.getName() } );
                        }
                        hdrValue = (SOAPHeaderBlock)obj;
                        hdrKids.add(hdrValue);
                    }
                }
                finally{
                    if(cursor != null){
                        cursor.destroy();
                        cursor = null;
                    }
                }
                // Keys are dropped and blocks keep the cursor's order, so an IData built from a
                // list comes back in its original order.
                serValue = hdrKids;
            }

            else if(MediatorContextVariableType.PROTOCOL_HEADERS.toQName().equals(varNameQ)){
                Map<String, String> hdrsMap = new HashMap<>();
                IDataCursor cursor = null;
                String hdrKey = null;
                String hdrValue = null;
                try{
                    cursor = wmData.getCursor();
                    while(cursor.next()){
                        hdrKey = cursor.getKey();
                        // Values must be Strings; any other type makes this cast throw
                        // ClassCastException.
                        hdrValue = (String)cursor.getValue();
                        // A repeated key overwrites the earlier value, so the map can hold fewer
                        // entries than the IData.
                        hdrsMap.put(hdrKey, hdrValue);
                    }
                    serValue = (Serializable) hdrsMap;
                }
                finally{
                    if(cursor != null){
                        cursor.destroy();
                    }
                }
            }
        }

        return serValue;
    }



    /**
     * Requires a ctxVar document with a name, otherwise it fails with 0050.0306. isReadOnly goes
     * through Boolean.parseBoolean, so an absent value or anything other than "true" (ignoring
     * case) means writable. The variable is declared with a null initial value, and the QName
     * built from the name is returned.
     */
    public QName createContextVariableFromiData(IData pipeline) {
        IDataCursor csr = null;
        IDataCursor iCtxVarC = null;
        QName varNameQ = null;

        try{
            csr = pipeline.getCursor();
            csr.first();
            iCtxVarC = getContextVariable(csr);
            String varName = IDataUtil.getString(iCtxVarC,"name");
            if (varName == null){
                LOG_RES.logger().error("0050.0306", new Object[0]);
                throw new ContextVariableException(this.getClass(), "0050.0306", new Object[0]);
            }
            String schemaType = IDataUtil.getString(iCtxVarC, "schemaType"); 
            String bool = IDataUtil.getString(iCtxVarC,"isReadOnly");
            varNameQ = MediatorFacade.getContextVariableName(varName);
            boolean isReadonly = Boolean.parseBoolean(bool );
            Serializable serValue = null;
            // The first cursor is destroyed before csr is reassigned, because the finally block
            // can only destroy the cursor csr holds at that point.
            csr.destroy();
            csr = pipeline.getCursor();
            MessageContext msgCtx = getMessageContext(csr);
            ContextVariable ctxVar = null;
            ctxVar = MediatorConfigurationFacade.declareCustomContextVariable(msgCtx, varNameQ, schemaType, isReadonly, serValue);
        }
        finally{
            if(csr != null){
                csr.destroy();
            }
            if(iCtxVarC != null){
                iCtxVarC.destroy();
            }
        }
        return varNameQ;
    }

    /**
     * Returns a cursor on the ctxVar IData, or null when the key is missing or its value is not
     * IData; the caller owns and destroys it.
     */
    private IDataCursor getContextVariable(IDataCursor csr){
        Object obj = null;
        IDataCursor iCsr = null;
        if(csr.first("ctxVar")){
            obj = csr.getValue();
        }
        if(obj instanceof IData){
            iCsr = ((IData)obj).getCursor(); 
        }
        return iCsr;
    }

    /**
     * Returns null when the MessageContext entry is missing or of another type, and the caller
     * passes that null on to the declaration unchanged.
     */
    private MessageContext getMessageContext(IDataCursor csr) throws ContextVariableException{
        Object obj = null;
        MessageContext msgCtx = null;
        if(csr.first("MessageContext")){
            obj = csr.getValue();
        }
        if(obj instanceof MessageContext){
            msgCtx = (MessageContext)obj;
        }
        return msgCtx;
    }
}
