package com.zallador.pg.util;

import com.zallador.pg.service.Service;

import java.net.URL;
import java.util.List;

/**
 * A generic interface for URL dispatching based on various strategies. Implementations would contain
 * strategy for selection of URLs in different load sharing modes.
 */
public interface UrlDispatcher {

    /**
     * obtainServiceUrls - returns the list of URLs to be used to call the external service,
     * according to the implemented strategy.
     * 
     * @param svc          Service configuration
     * @return             The urls resources List
     */
    public List<URL> obtainServiceUrls(Service svc);

    /**
     * Obtain the service portion of the URL (path).
     * 
     * @param svc          Service configuration
     * @return              The URL path
     */
    public String obtainServicePath(Service svc);
}
