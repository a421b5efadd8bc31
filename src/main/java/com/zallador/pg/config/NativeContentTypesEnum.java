/*
 * Maps native content kinds to MIME type strings and back.
 */
package com.zallador.pg.config;

public enum NativeContentTypesEnum {

    TEXT("text/plain"),
    JSON("application/json"),
    XML("application/xml"),
    SOAP("text/xml"),
    BINARY("application/octet-stream"),
    URLENCODED("application/x-www-form-urlencoded"),
    MULTIPART("multipart/form-data"),
    MULTIPART_RELATED("multipart/related"),
    BADGERFISH("application/json/badgerfish");

    private final String contentType;

    NativeContentTypesEnum(String contentType) {
        this.contentType = contentType;
    }

    public String contentType() {
        return this.contentType;
    }

    public static NativeContentTypesEnum fromValue(String ctypeValue) {
        // The comparison is exact and case-sensitive, so "application/json; charset=UTF-8" matches
        // no constant.
        for (NativeContentTypesEnum c : NativeContentTypesEnum.values())
            if (c.contentType.equals(ctypeValue)) return c;

        // Any other value starting with "multipart", such as "multipart/mixed" or
        // "multipart/form-data; boundary=x", falls back to MULTIPART_RELATED. Other unknown values
        // give null, and a null argument throws NullPointerException here.
        if (ctypeValue.startsWith("multipart")) return MULTIPART_RELATED;
        return null;
    }
}
