/*
 * Maps gateway element ids to the portals they are deployed to.
 */
package com.zallador.pg.persistence;

import java.util.List;
import java.util.Map;

public interface IPortalDeploymentManager {
    public static final String BEAN_NAME = "portalDeploymentMapManager";

    public String getExternalRefId(String portalFQN, String pgElementId);

    public List<String> findPortalId(final String pgElementId);

    /**
     * Returns List of PortalFQN for multiple Portals
     */
    public Map<String, List<String>> findPortalId(final List<String> pgElementIds);

}
