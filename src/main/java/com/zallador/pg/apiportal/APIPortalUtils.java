/*
 * Converts an APIPortalInstance into a plain map of its settings, and turns such a map back into
 * an IAPIPortalConfig through the manager's builder. Both directions use the key constants
 * declared here, so they must stay in step. The password travels Base64 encoded in the map and is
 * decoded on the way back.
 */
package com.zallador.pg.apiportal;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.events.apiportal.APIPortalInstance;
import com.zallador.pg.util.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

//-------------------------------------------------------------------------
public class APIPortalUtils
{
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(APIPortalUtils.class,
            PGLoggingResources.LoggingFacility.CORE);

    /**
     * These key strings define the map format that getMap writes and buildAPIPortalConfig reads;
     * changing one changes both sides.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String URL = "url";
    public static final String TENANT = "tenanat";
    public static final String USERNAME = "userName";
    public static final String PASSWORD = "password";
    public static final String PWHANDLE = "pwHandle";
    /**
     * @param instance the API Portal instance to convert
     * @return a map of the instance's settings, with the password Base64 encoded
     */
    public static Map<String, Object> getMap(APIPortalInstance instance)
    {
        HashMap<String, Object> map = new HashMap<>();
             
        map.put(ID, instance.getID());
        map.put(NAME, instance.getName());
        map.put(URL, instance.getUrl());
        map.put(TENANT, instance.getTenant());
        map.put(USERNAME, instance.getUserName());        
        // Encoded here and decoded in buildAPIPortalConfig, so a round trip yields the original
        // password.
        map.put(PASSWORD, CollectionUtils.encodeUsingBase64(instance.getPassword()));
        map.put(PWHANDLE, instance.getPasswordHandle());        
        return map;
    }

    /**
     * @param map settings as produced by {@link #getMap(APIPortalInstance)}
     * @param mgr manager supplying the config builder
     * @return the built API Portal configuration
     */
    public static IAPIPortalConfig buildAPIPortalConfig(Map<String, Object> map, IAPIPortalConfigManager mgr)
    {
        // A fresh builder is taken from the given manager on every call.
        IAPIPortalConfigBuilder builder = mgr.newAPIPortalConfigBuilder();
        String securePw = (String) map.get(PASSWORD);
        // Every value is cast to String, so an entry of another type throws ClassCastException.
        // The password is Base64 decoded, with LOG_RES and message key 0010.0451 handed to the
        // decoder.
        builder.id((String) map.get(ID))
        .name((String) map.get(NAME)).url((String) map.get(URL)).tenant((String) map.get(TENANT))
        .userName((String) map.get(USERNAME)).password(CollectionUtils.decodeUsingBase64(securePw, LOG_RES, "0010.0451"));

        return builder.build();
    }
}
