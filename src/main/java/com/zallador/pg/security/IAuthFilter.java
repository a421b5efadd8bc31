package com.zallador.pg.security;

/**
 * AuthFilter bean is exposed here
 *
 */
public interface IAuthFilter {
    /**
     * Key under which the auth filter bean is registered and looked up.
     */
    String BEAN_NAME = "authFilter";

    /**
     * The HTTP method is passed as the enum, so only the five verbs in MethodType can be checked.
     */
    boolean isAuthorizedUser(String uri, String name, MethodType method);


}
