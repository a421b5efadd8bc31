/*
 * Adapts the server's IAuditReader interface to the audit readers in this package. The constructor
 * looks up a BaseAuditFormatter bean by name and builds the matching AuditReader through
 * AuditReader.create. The read methods parse optional date strings and delegate to it. close
 * releases the delegate, after which the instance cannot serve further calls.
 */
package com.zallador.pg.pgmen.events.audit.reader;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.audit.BaseAuditFormatter;
import com.zallador.pg.util.ConfigUtil;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditReader;
import com.wm.data.IData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MediatorAuditLogReader implements IAuditReader {
    protected AuditReader _auditReader = null;

    static final PGLoggingResources LOG_RES = new PGLoggingResources(MediatorAuditLogReader.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);
    protected final String BUNDLE_NAME = MediatorAuditLogReader.LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = MediatorAuditLogReader.LOG_RES.loader();

    /**
     * Range bounds given as strings must use this pattern, at second precision, while the query
     * itself formats them to milliseconds.
     */
    protected SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public MediatorAuditLogReader(String beanName) throws Exception {
        BaseAuditFormatter auditBean = (BaseAuditFormatter)ConfigUtil.getInstance().getBean(beanName);
        if (auditBean == null ) {
            LOG_RES.logger().error("0205.0513", new Object[] {beanName});
            throw new PgMenException("0205.0513", new Object[] {beanName}, CLASS_LOADER);
        }

        _auditReader = AuditReader.create(auditBean);
    }

    public void close() {
        _auditReader.close();
        _auditReader = null;
    }

    /**
     * Reads with no date bounds on either side.
     */
    public IData[] readAuditEntries(int entries, boolean reverse) throws AuditException {
        return readAuditEntries(entries, reverse, null, null);
    }

    /**
     * Parse errors and reader failures alike are logged and wrapped in an AuditException; a
     * successful read returns the rows as an array in query order.
     */
    public IData[] readAuditEntries(int numEntries, boolean reverse, String startDateStr, String endDateStr) throws AuditException {
        List<IData> idataList = null;
        IData[] ar = null;

        try {
            idataList = _auditReader.read(numEntries, reverse, toDate(startDateStr), toDate(endDateStr));
            int sz = idataList == null?0:idataList.size();
            ar = new IData[sz];
        } catch (Throwable t) {
            LOG_RES.logger().error("0205.0509", new Object[] {t.getMessage()});
            throw new AuditException(t);
        }

        return idataList.toArray(ar);
    }

    /**
     * Failures are not wrapped here, so a PgMenException from the reader reaches the caller
     * directly.
     */
    public IData readFieldValue(String pkName, String rowId, String colName, int jdbcType, String charset) throws Exception {
        IData fieldValue = _auditReader.readField(pkName, rowId, colName, jdbcType, charset);
        return fieldValue;
    }

    /**
     * Null or empty input means no bound on that side of the range.
     */
    protected Date toDate(String dateStr) throws ParseException {
        Date dt = null;
        if ( dateStr != null && dateStr.length()>0) {
            dt = DATE_FORMAT.parse(dateStr);
        }
        return dt;
    }
}
