/*
 * The HTTP methods passed to IAuthFilter.isAuthorizedUser for authorization checks.
 */
package com.zallador.pg.security;

public enum MethodType {
    GET, POST, PUT, DELETE, PATCH

}
