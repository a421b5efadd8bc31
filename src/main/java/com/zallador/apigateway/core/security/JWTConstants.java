/*
 * Holds JWT claim names as fixed string constants, including several alternative keys for scopes
 * and for client identifiers.
 */
package com.zallador.apigateway.core.security;

public final class JWTConstants {

    public static final String JWT_KEY_AUIENCE = "aud";
    public static final String JWT_KEY_SCOPE = "scope";
    public static final String JWT_KEY_SCOPES = "scopes";
    public static final String JWT_KEY_SCP = "scp";
    public static final String JWT_KEY_ROLES = "roles";
    public static final String JWT_KEY_SUBJECT = "sub";
    public static final String JWT_KEY_USERNAME = "username";
    public static final String JWT_KEY_UID = "uid";
    public static final String JWT_KEY_OWNER_ID = "owner_id";
    public static final String JWT_KEY_CID = "cid";
    public static final String JWT_KEY_CLIENT_ID = "client_id";
    public static final String JWT_KEY_AZP = "azp";
    public static final String JWT_KEY_APP_ID = "appid";

    /**
     * The private constructor keeps this a constant holder that cannot be instantiated.
     */
    private JWTConstants() {

    }
}
