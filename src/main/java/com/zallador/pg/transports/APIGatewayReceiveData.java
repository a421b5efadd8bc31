package com.zallador.pg.transports;

/**
 * Object Requirements for receiving data from incoming individual transports
 * Acts as DTO for communication between transports and message mediation
 */
public class APIGatewayReceiveData {

    // Transport specific request object
    private Object requestObject;
    
    /**
     * Returns the object exactly as the transport set it. Callers must know its concrete type.
     */
    public Object getRequestObject() {
        return requestObject;
    }

    public void setRequestObject(Object requestObject) {
        this.requestObject = requestObject;
    }

}
