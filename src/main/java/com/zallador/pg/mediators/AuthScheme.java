package com.zallador.pg.mediators;

/**
 * Communication protocol auth schemes
 */
public enum AuthScheme {
    /**
     * The constants carry no data or behaviour; only the name distinguishes them.
     */
    NONE, BASICAUTH, NTLM, OAUTH_2, ALIAS, KERBEROS
}
