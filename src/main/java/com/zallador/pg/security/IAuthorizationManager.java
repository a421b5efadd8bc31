/*
 * Declares the authorization contract: it checks a user name alone or against groups, passes a
 * user to a named JAAS context, reports the session user, and opens and closes HTTP connections.
 */
package com.zallador.pg.security;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

public interface IAuthorizationManager {
    public static final String DEFAULT_NAME = "authorizationManager";

    public boolean isAuthorizedUser(String userName);

    public boolean isUserInGroups(String userName, Collection<String> groups);

    public void notifyJaasContainer(String jaasContext, String userName) throws Exception;

    public String getSessionUser();

    public HttpURLConnection getHttpURLConnection(URL url);

    public void closeHttpURLConnection(URLConnection con);
}
