package com.zallador.pg.security;

import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.jaas.ConfigFileUtil;
import com.wm.net.NetURLConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 *
 * Its implementation is related to webMethods Integration Server.
 *
 *
 */
public class ISAuthorizationManager implements IAuthorizationManager {

	/**
	 * Check if the supplied user is authorized to invoke the services.
	 *
	 * @param username
	 * @return true if the user is authorized, otherwise false
	 */
    public boolean isAuthorizedUser(String username) {

        // Authorization here means only that the user exists in the user manager. No group or
        // permission is checked.
        User baseUser = UserManager.getUser(username);

        return (baseUser != null) ? true : false;
    }

    /**
	 * Check if the supplied user belongs to any of the supplied groups.
     *
     * @param username
     * @param groups
	 * @return true if the user belongs to at least one of the specified groups,
	 *         otherwise false
	 */
    public boolean isUserInGroups(String username, Collection<String> groups) {
        boolean isMember = false;
        User baseUser = UserManager.getUser(username);

        // With an unknown user the group collection is never touched. Otherwise it must be
        // non-null.
        if (baseUser != null && !groups.isEmpty()) {
            for (String group : groups) {
                Group g = UserManager.getGroup(group);
                // Group names that do not resolve count as non-membership. The loop stops at the
                // first group the user belongs to.
                isMember = (g != null && baseUser.hasMember(g));

                if (isMember) {
                    break;
                }
            }
        }

        return isMember;
    }

    /**
	 * Notifies the JAAS container that the login configuration has changed.
     *
	 * @param loginContext
	 * @param contextEntries
     * @throws Exception
     */
    public void notifyJaasContainer(String loginContext, String contextEntries) throws Exception {
        /*
		 * Notifies the JAAS container that the login configuration has
		 * changed.
		 */
        ConfigFileUtil.addToConfigFile(loginContext, contextEntries);
    }

    /**
     * {@inheritDoc}
					 */
    public String getSessionUser() {
        String username = null;
        // Returns null when no user is bound to the current invocation.
        User user = InvokeState.getCurrentUser();

        if (user != null) {
            username = user.getName();
        }

        return username;
    }

    /**
	 * @param url
	 *            the url to open the connection from
	 * @return HttpConnection
	 */
    public HttpURLConnection getHttpURLConnection(URL url) {
        // The server's own connection class is returned, so closeHttpURLConnection can recognise
        // it.
        return new NetURLConnection(url);
    }

    /**
	 * @param urlConn
	 *            the http connection to close
	 */
    public void closeHttpURLConnection(URLConnection urlConn) {
        // Connections of any other type are left as they are.
        if (urlConn instanceof NetURLConnection) {
            ((NetURLConnection) urlConn).close();
        }
    }
}
