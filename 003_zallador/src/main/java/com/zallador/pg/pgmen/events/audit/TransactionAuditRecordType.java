/*
 * Defines the transaction audit record type as an ordered list of 31 audit field types, built
 * through the webMethods auditing API. The constructors pass a record name, AGW_EVENT_TXN by
 * default, and the field types resolved from fieldClasses() to the WmAuditRecordType superclass.
 * The index constants name positions in that same list, so callers can address a field of a record
 * by number. cleanup() removes the record type and then each field type by class name, walking the
 * same list that fieldClasses() returns.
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
    private static final String DEFAULT_NAME = "AGW_EVENT_TXN";

    /**
     * Each constant is the position of its field class in the array from fieldClasses(). For
     * example, REQUEST_FIELD is 8 and entry 8 is RequestFieldType, while NATIVE_TIME_FIELD is 10,
     * which is ProviderTimeFieldType. Adding or reordering a field means changing both together.
     */
    public static final int SESSION_ID_FIELD = 0;
    public static final int API_NAME_FIELD = 1;
    public static final int API_VERSION_FIELD = 2;
    public static final int TARGET_NAME_FIELD = 3;
    public static final int APPLICATION_NAME_FIELD = 4;
    public static final int APPLICATION_IP_FIELD = 5;
    public static final int APPLICATION_ID = 6;
    public static final int RESPONSE_FIELD = 7;
    public static final int REQUEST_FIELD = 8;
    public static final int TOTAL_TIME_FIELD = 9;
    public static final int NATIVE_TIME_FIELD = 10;
    public static final int REQUEST_STATUS = 11;
    public static final int OPERATION_NAME_FIELD = 12;
    public static final int NATIVE_ENDPOINT_FIELD = 13;
    public static final int PARTNER_ID_FIELD = 14;
    public static final int API_ID_FIELD = 15;
    public static final int SERVICE_NAME_FIELD = 16;
    public static final int REQ_HEADERS_FIELD = 17;
    public static final int QUERY_PARAM_FIELD = 18;
    public static final int RES_HEADERS_FIELD = 19;
    public static final int CORRELATIONID_FIELD = 20;
    public static final int ERROR_ORIGIN = 21;
    public static final int CUSTOM_FIELD = 22;
    public static final int NATIVE_REQUEST_HEADERS_FIELD = 23;
    public static final int NATIVE_REQUEST_PAYLOAD_FIELD = 24;
    public static final int NATIVE_RESPONSE_HEADERS_FIELD = 25;
    public static final int NATIVE_RESPONSE_PAYLOAD_FIELD = 26;
    public static final int NATIVE_HTTP_METHOD_FIELD = 27;
    public static final int NATIVE_URL_FIELD = 28;
    public static final int EXTERNAL_CALLS_FIELD = 29;
    public static final int SOURCE_GATEWAY_NODE_FIELD = 30;
    /**
     * Builds a new array on each call, so the constructor and cleanup() see the same order and
     * contents.
     */
    public static Class[] fieldClasses() {

        return new Class[]{SessionFieldType.class, APINameFieldType.class, APIVersionFieldType.class, TargetNameFieldType.class,
                ApplicationNameFieldType.class, ApplicationIPFieldType.class, ApplicationIdFieldType.class, ResponseFieldType.class, RequestFieldType.class, TotalTimeFieldType.class,
                ProviderTimeFieldType.class, RequestStatusFieldType.class, OperationNameFieldType.class, NativeEndpointFieldType.class, PartnerIDFieldType.class, APIIDFieldType.class,
                ServiceNameFieldType.class, RequestHeadersFieldType.class, QueryParametersFieldType.class, ResponseHeadersFieldType.class, CorrelationIDFieldType.class,
                ErrorOriginFieldType.class, CustomFieldsFieldType.class, NativeRequestHeadersType.class, NativeRequestPayloadType.class, 
                NativeResponseHeadersType.class, NativeResponsePayloadType.class, NativeHttpMethodType.class, NativeUrlType.class, 
                ExternalCallsType.class, SourceGatewayNodeType.class};
    }

    public TransactionAuditRecordType() {
        this(DEFAULT_NAME);
    }

    public TransactionAuditRecordType(String destName) {
        super(destName, getAuditFields());
    }

    private static IWmAuditFieldType[] getAuditFields() {
        return getFieldTypes(fieldClasses());
    }

    private static IWmAuditFieldType[] getFieldTypes(Class<?>... ftClasses) {
        List<IWmAuditFieldType> types = new ArrayList();
        for (Class<?> ftCls : ftClasses) {
            // Each field type is fetched from the auditing component's type manager by its fully
            // qualified class name and that class's own loader, in list order.
            types.add(WmAuditingComponent.getTypeManager().getAuditFieldType(ftCls.getName(), ftCls.getClassLoader()));
        }

        return types.toArray(new IWmAuditFieldType[types.size()]);
    }

    public void cleanup() {
        // Removal goes through WmAuditTypeManager.getInstance(). The record type is dropped by the
        // name given at construction before its field types are removed.
        IWmAuditTypeManager auditTypeManager = WmAuditTypeManager.getInstance();
        auditTypeManager.removeAuditRecordType(this.getTypeName());

        for (Class<?> fieldClass : fieldClasses()) {
            auditTypeManager.removeAuditFieldType(fieldClass.getName());
        }
    }

}
