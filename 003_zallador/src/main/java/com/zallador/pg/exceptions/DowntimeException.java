/*
 * Localized exception for downtime that also carries a vsName, which stays null until setVsName is
 * called; PGExceptionProvider fills it from the vs_name property.
 */
package com.zallador.pg.exceptions;

public class DowntimeException extends PGException implements IDowntimeException {
    public DowntimeException(Class<?> source, String msg, Object ... args) {
        super(source, msg, args);
    }

    public DowntimeException(Class<?> source, Throwable cause, String msg, Object ... args) {
        super(source, cause, msg, args);
    }
    
    public String getVsName() {
        return vsName;
    }
    
    public void setVsName(String inName) {
        vsName = inName;
    }
    
    private static final long serialVersionUID = 2L;
    private String vsName;
}
