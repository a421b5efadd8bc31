/*
 * An OData variant of the REST service, registered under the ODATA service type, that also carries
 * the EDMX metadata element and the JSON service document; PGODataServiceFactory.process fills
 * both, and each stays null until set.
 */
package com.zallador.pg.service;

import com.zallador.pg.service.type.ServiceType;

import org.apache.axiom.om.OMElement;
import org.codehaus.jettison.json.JSONObject;

public class PGODataService extends PGRestService {

    private OMElement edmxDocument;
    private JSONObject serviceDocument;

    public PGODataService(String name) {
        super(ServiceType.ODATA, name);
    }

    public void setEdmxDocument(OMElement edmx) {
        this.edmxDocument = edmx;
    }

    public OMElement getEdmxDocument() {
        return edmxDocument;
    }

    public void setServiceDocument(JSONObject serviceDocument) {
        this.serviceDocument = serviceDocument;
    }

    public JSONObject getServiceDocument() {
        return serviceDocument;
    }
}
