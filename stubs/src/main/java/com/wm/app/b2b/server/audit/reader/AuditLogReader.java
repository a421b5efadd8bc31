// Stands in for the host server's com.wm.app.b2b.server.audit.reader.AuditLogReader: reads back the records an audit
// logger wrote.
package com.wm.app.b2b.server.audit.reader;

import java.util.Collections;
import java.util.List;

import com.webmethods.sc.auditing.WmAuditLogger;
import com.webmethods.sc.auditing.api.IWmAuditField;
import com.webmethods.sc.auditing.api.IWmAuditRecord;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;
import com.webmethods.sc.auditing.api.WmAuditException;
import com.webmethods.sc.auditing.api.WmAuditingComponent;
import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditReader;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Reads the records kept by the audit logger of one name. Each record comes back as an IData holding
 * the value of each field under the column name of its field type.
 */
public class AuditLogReader implements IAuditReader {

	private final String loggerName;
	private volatile boolean closed;

	private AuditLogReader(String loggerName) {
		this.loggerName = loggerName;
	}

	/**
	 * A reader of the audit logger called loggerName.
	 */
	public static AuditLogReader create(String loggerName) {
		return new AuditLogReader(loggerName);
	}

	/**
	 * The first entries records (all of them when entries is not positive), oldest first, or newest
	 * first when reverse is set.
	 */
	public IData[] readAuditEntries(int entries, boolean reverse) throws AuditException {
		if (closed) {
			throw new AuditException("The audit log reader of " + loggerName + " is closed");
		}
		IWmAuditLogger logger = WmAuditingComponent.getLoggerProvider().getAuditLogger(loggerName);
		if (!(logger instanceof WmAuditLogger)) {
			throw new AuditException("There is no audit logger " + loggerName);
		}
		List<IWmAuditRecord> records = ((WmAuditLogger) logger).getRecords();
		if (reverse) {
			Collections.reverse(records);
		}
		int count = entries > 0 ? Math.min(entries, records.size()) : records.size();
		IWmAuditTypeManager types = WmAuditingComponent.getTypeManager();
		IData[] result = new IData[count];
		try {
			for (int i = 0; i < count; i++) {
				result[i] = IDataFactory.create();
				IDataCursor cursor = result[i].getCursor();
				for (IWmAuditField field : records.get(i).getAuditFields()) {
					cursor.insertAfter(types.getAuditFieldType(field.getTypeName(), null).getColumnName(), field.getValue());
				}
				cursor.destroy();
			}
		} catch (WmAuditException e) {
			throw new AuditException(e);
		}
		return result;
	}

	public void close() {
		closed = true;
	}
}
