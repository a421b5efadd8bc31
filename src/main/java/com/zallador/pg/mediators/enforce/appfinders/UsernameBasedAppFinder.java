/*
 * Base for finders that identify applications by user names, sharing two static reverse indexes
 * keyed by user-name values and by access-profile values. UsernameMapper builds one key list from
 * an application's httpBasicAuth, kerberosToken and wssecUsernameToken values. AccessProfileMapper
 * builds keys from its accessProfile values only.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public abstract class UsernameBasedAppFinder extends BaseAppFinder
{
    /**
     * Static, so every subclass shares the same two indexes.
     */
    protected static final KnownApplicationsContainer<String> knownApplications = new KnownApplicationsContainer<>(ReverseIndexType.username);
    protected static final KnownApplicationsContainer<String> accessProfileKnownApps = new KnownApplicationsContainer<>(ReverseIndexType.accessProfile);

    public UsernameBasedAppFinder(IdentifierType type)
    {
        super(type);
    }

    public static class UsernameMapper implements Mapper<Application>
    {
        @Override
        public Collection<String> index(Application app)
        {
            if (app == null)
                return Collections.emptyList();

            // Keys are concatenated in a fixed order and not deduplicated. A name listed under
            // both basic auth and Kerberos appears twice.
            Collection<String> keys = new ArrayList<>();
            keys.addAll(getValues(app, IdentifierType.httpBasicAuth));
            keys.addAll(getValues(app, IdentifierType.kerberosToken));
            keys.addAll(getValues(app, IdentifierType.wssecUsernameToken));
            return keys;
        }
    }
    public static class AccessProfileMapper implements Mapper<Application>
    {
        @Override
        public Collection<String> index(Application app)
        {
            if (app == null)
                return Collections.emptyList();

            Collection<String> keys = new ArrayList<>();
            keys.addAll(getValues(app, IdentifierType.accessProfile));
            return keys;
        }
    }

    /**
     * An identifier type the application does not define contributes no keys rather than failing.
     */
    private static Collection<String> getValues(Application app, IdentifierType type)
    {
        ApplicationIdentifier identifier = app.getIdentifier(type);
        if (identifier == null)
            return Collections.emptyList();

        return identifier.getAllValues();
    }
}
