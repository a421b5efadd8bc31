package com.zallador.pg.security;

import java.util.Collection;

import org.apache.synapse.MessageContext;

/**
 * Authorization is checked either by user id or per request. isUserInGroups and
 * isUserInAccessProfile answer membership for one user id against a collection of names.
 * authorizeUser works from the request's MessageContext, and its contract lets a match on any
 * listed group, access profile or role allow the request to continue. getSessionUser takes no
 * argument, so it reports the current user without being given a request.
 */
public interface IAuthorizationManager {
    /**
     * internal name for authorization manager where the instance is registered with spring and
     * looked up from external configuration
     */
    public static final String DEFAULT_NAME = "authorizationManager";

    /**
     * helper method to validate user in the required groups
     * @param userId - userId of user to be checked.
     * @param allowedGroups - list of user groups.
     * @return - true / false based on user is part of the group or not.
     */
    boolean isUserInGroups(String userId, Collection<String> allowedGroups);

    /**
     * helper method to validate user in the required access profiles
     * @param userId - userId of user to be checked.
     * @param allowedAccessProfiles - list of allowed access profiles.
     * @return - true / false based on user is part of the access profile or not.
     */
    boolean isUserInAccessProfile(String userId, Collection<String> allowedAccessProfiles);

    /**
     * Get the username of the currently logged in person
     * @return - user in messageContext
     */
    String getSessionUser();

    /**
     * helper function to check if a user in basic auth is authorized
     * checks if any of the specified groups or access profiles is matched for the messageContext
     * checks if the user has any of the specified roles
     * @param messageContext - the request being authorized
     * @param paramAllowedGroups - list of allowed user groups
     * @param paramAllowedAccessProfiles - list of allowed access profiles
     * @param paramAllowedRoles - list of allowed system roles
     *
     * @return - whether the request can continue
     */
    boolean authorizeUser(MessageContext messageContext,
                          Collection<String> paramAllowedGroups, Collection<String> paramAllowedAccessProfiles,
                          Collection<String> paramAllowedRoles);

}
