/*
 * Holds a password together with its encryption code; toString prints both inside brackets,
 * separated by a comma.
 */
package com.zallador.pg.security;

class PasswordAndCode {
    String pw;
    String code;
    PasswordAndCode(String inPw, String inCode) {
        pw = inPw;
        code = inCode;
    }
    public String toString() {
        return "[" + pw + "," + code + "]";
    }
}
