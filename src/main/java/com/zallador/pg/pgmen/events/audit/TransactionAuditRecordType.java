/*
 * Builds an audit record type whose columns are the fifteen field types listed in fieldClasses; it
 * is named MED_EVENT_TXN unless another destination name is given. Each construction asks the
 * auditing component's type manager for an instance of every listed field class, passing the class
 * name and its loader. The resulting array goes to the base record type in list order, so the
 * *_FIELD constants double as column positions. cleanup unregisters the record type and all of its
 * field types.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.WmAuditTypeManager;
import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditRecordType;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;
import com.webmethods.sc.auditing.api.WmAuditRecordType;
import com.webmethods.sc.auditing.api.WmAuditingComponent;

import java.util.ArrayList;
import java.util.List;

public class TransactionAuditRecordType extends WmAuditRecordType implements IWmAuditRecordType {

    private static final String DEFAULT_NAME = "MED_EVENT_TXN";
    public static final int SESSION_FIELD = 0;
    public static final int SERVICE_NAME_FIELD = 1;
    public static final int SERVICE_VERSION_FIELD =2;
    public static final int TARGET_NAME_FIELD = 3;
    public static final int CONSUMER_NAME_FIELD = 4;
    public static final int CONSUMER_IP_FIELD = 5;
    public static final int CONSUMER_ID = 6;
    public static final int RESPONSE_FIELD=7;
    public static final int REQUEST_FIELD=8;
    public static final int TOTAL_TIME_FIELD = 9;
    public static final int NATIVE_TIME_FIELD = 10;
    public static final int REQUEST_STATUS = 11;
    public static final int OPERATION_NAME_FIELD = 12;
    public static final int NATIVE_ENDPOINT_FIELD = 13;
    public static final int PARTNER_ID_FIELD = 14;

    // order matches the *_FIELD indexes above
    protected static Class[] fieldClasses =
            new Class[]{SessionFieldType.class,
                    ServiceNameFieldType.class,
                    ServiceVersionFieldType.class,
                    TargetNameFieldType.class,
                    ConsumerNameFieldType.class,
                    ConsumerIPFieldType.class,
                    ConsumerIdFieldType.class,
                    ResponseFieldType.class,
                    RequestFieldType.class,
                    TotalTimeFieldType.class,
                    ProviderTimeFieldType.class,
                    RequestStatusFieldType.class,
                    OperationNameFieldType.class,
                    NativeEndpointFieldType.class,
                    PartnerIDFieldType.class

            };

    public  TransactionAuditRecordType(){
        this(DEFAULT_NAME);
    }

    public TransactionAuditRecordType(String destName) {
            super(destName,
                    getAuditFields());
    }

    private static IWmAuditFieldType[] getAuditFields() {
        return getFieldTypes(fieldClasses);
    }

    /**
     * Keeps the input order, so position i of the result is the field type for ftClasses[i]; an
     * empty input yields an empty array.
     */
    private static IWmAuditFieldType[] getFieldTypes(Class<?> ...ftClasses) {
        List<IWmAuditFieldType> types = new ArrayList<IWmAuditFieldType>();
        for (Class<?> ftCls : ftClasses) {
            types.add(WmAuditingComponent.getTypeManager().getAuditFieldType(ftCls.getName(), ftCls.getClassLoader()));
        }
        return types.toArray(new IWmAuditFieldType[types.size()]);
    }

    /**
     * Unregisters the record type by its type name and each field type by its class name from the
     * type manager singleton, then drops the shared class list.
     */
    public void cleanup() {
        IWmAuditTypeManager auditTypeManager = WmAuditTypeManager.getInstance();
        auditTypeManager.removeAuditRecordType(getTypeName());
        for(Class fieldClass: fieldClasses) {
            auditTypeManager.removeAuditFieldType(fieldClass.getName());
        }
        // fieldClasses is static and shared by every instance, so after this a later construction
        // or a second cleanup would iterate a null array; call this once, after the last instance
        // has been built.
        fieldClasses = null;
    }

}
