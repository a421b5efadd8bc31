// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): the in-process registry of audit field and
// record types, which also creates the records.
package com.webmethods.sc.auditing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditRecord;
import com.webmethods.sc.auditing.api.IWmAuditRecordType;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;
import com.webmethods.sc.auditing.api.WmAuditException;

/**
 * Field types and record types of this process, by type name.
 */
public class WmAuditTypeManager implements IWmAuditTypeManager {

	private static final WmAuditTypeManager INSTANCE = new WmAuditTypeManager();

	private final ConcurrentHashMap<String, IWmAuditFieldType> fieldTypes = new ConcurrentHashMap<String, IWmAuditFieldType>();
	private final Map<String, IWmAuditRecordType> recordTypes = new ConcurrentHashMap<String, IWmAuditRecordType>();

	public static WmAuditTypeManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers recordType under its type name, replacing an earlier one.
	 */
	public void registerAuditRecordType(IWmAuditRecordType recordType) {
		recordTypes.put(recordType.getTypeName(), recordType);
	}

	public IWmAuditFieldType getAuditFieldType(String className, ClassLoader loader) {
		IWmAuditFieldType type = fieldTypes.get(className);
		if (type == null) {
			try {
				type = (IWmAuditFieldType) Class.forName(className, true,
						loader != null ? loader : Thread.currentThread().getContextClassLoader()).newInstance();
			} catch (Exception e) {
				throw new WmAuditException("Audit field type " + className + " cannot be created: " + e, e);
			}
			IWmAuditFieldType known = fieldTypes.putIfAbsent(className, type);
			if (known != null) {
				type = known;
			}
		}
		return type;
	}

	public void removeAuditFieldType(String typeName) {
		fieldTypes.remove(typeName);
	}

	public void removeAuditRecordType(String typeName) {
		recordTypes.remove(typeName);
	}

	public IWmAuditRecord createAuditRecord(String typeName) {
		IWmAuditRecordType type = recordTypes.get(typeName);
		if (type == null) {
			throw new WmAuditException("Audit record type " + typeName + " is not registered");
		}
		IWmAuditFieldType[] types = type.getFieldTypes();
		WmAuditRecord.Field[] fields = new WmAuditRecord.Field[types.length];
		for (int i = 0; i < types.length; i++) {
			fields[i] = new WmAuditRecord.Field(types[i].getTypeName(), types[i].getColumnName());
		}
		return new WmAuditRecord(typeName, fields);
	}
}
