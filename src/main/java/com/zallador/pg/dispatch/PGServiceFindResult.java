/*
 * Pair returned by PGServiceFinder.findServiceFromURL: the resolved Axis service and the service
 * key of the matched path node. Either may be null, and the no-argument form used when nothing
 * matches holds both as null.
 */
package com.zallador.pg.dispatch;

import org.apache.axis2.description.AxisService;

public class PGServiceFindResult
{
    private AxisService service;
    private String serviceKey;
    
    public PGServiceFindResult(AxisService service, String serviceKey)
    {
        this.service = service;
        this.serviceKey = serviceKey;
    }
    
    public PGServiceFindResult()
    {
        this(null, null);
    }    
    
    public AxisService getService()
    {
        return service;
    }
    
    public String getServiceKey()
    {
        return serviceKey;
    }
    
    public boolean isServiceFound()
    {
        return service != null;
    }
    
    @Override
    public String toString()
    {
        return "service: " + (service == null ? "null" : service.getName()) + ", service key: " + serviceKey;
    }
}
