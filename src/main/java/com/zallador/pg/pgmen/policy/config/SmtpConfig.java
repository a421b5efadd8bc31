/*
 * Describes an SMTP mail destination: whether request and response payloads go into the mail and
 * which addresses receive it. The constructor fixes the destination kind to SMTP.
 */
package com.zallador.pg.pgmen.policy.config;

import java.util.ArrayList;
import java.util.List;

public class SmtpConfig extends DestinationConfig {
    private static final long serialVersionUID = 1L;
    /**
     * Both payload settings stay null until their setters run.
     */
    protected PayloadType _includeRequest = null;
    protected PayloadType _includeResponse = null;
    /**
     * The constructor replaces this null with an empty list, but setToEmailAddresses stores
     * whatever reference it is given, including null.
     */
    List<String> _toEmailAddresses  = null; 

    public SmtpConfig(){
        super(DestinationConfigType.SMTP);
        _toEmailAddresses = new ArrayList<String>();
    }
    
    @Override
    public PayloadType getIncludeRequest() {
        return _includeRequest;
    }
    
    @Override
    public void setIncludeRequest(PayloadType includeRequest) {
        _includeRequest = includeRequest;
    }

    @Override
    public PayloadType getIncludeResponse() {
        return _includeResponse;
    }

    @Override
    public void setIncludeResponse(PayloadType includeResponse) {
        _includeResponse = includeResponse;
    }
    
    public void setToEmailAddresses(List<String> emailAddresses) {
    	_toEmailAddresses = emailAddresses;
    }
    public List<String> getToEmailAddresses() {
    	return _toEmailAddresses;
    }
}
