/*
 * Bean wrapping an arbitrary object with a delete flag, exchanged as JSON by the gRPC port
 * service; the flag stays false unless set.
 */
package com.zallador.pg.ports.grpc;

public class GRPCPayload {

    private boolean delete = false;
    private Object obj;

    public GRPCPayload() {
    }

    public GRPCPayload(Object obj) {
        this(obj, false);
    }

    public GRPCPayload(Object obj, boolean delete) {
        this.obj = obj;
        this.delete = delete;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    /**
     * The accessors are named payload although the field is obj, so the bean property is
     * "payload".
     */
    public void setPayload(Object obj) {
        this.obj = obj;
    }

    public Object getPayload() {
        return this.obj;
    }

    public String toString() {
        // Shows only the wrapped object, not the delete flag.
        StringBuilder result = new StringBuilder().append("{").append(this.obj).append("}");
        return result.toString();
    }
}
