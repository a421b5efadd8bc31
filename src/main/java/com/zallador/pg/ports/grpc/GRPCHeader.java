/*
 * Bean pairing a receiver name with an arbitrary header value, decoded from and encoded to JSON by
 * the gRPC port service through its no-argument constructor and accessors.
 */
package com.zallador.pg.ports.grpc;

public class GRPCHeader {

    private String receiver;
    private Object header;

    public GRPCHeader() {
    }

    public GRPCHeader(Object header, String receiver) {
        this.header = header;
        this.receiver = receiver;
    }

    public void setHeader(Object header) {
        this.header = header;
    }

    public Object getHeader() {
        return this.header;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String toString() {
        // Renders as {receiver,header}, with null fields printed as "null", e.g. {r1,null}.
        StringBuilder result = new StringBuilder().append("{").append(this.receiver).append(",").append(header).append("}");
        return result.toString();
    }
}
