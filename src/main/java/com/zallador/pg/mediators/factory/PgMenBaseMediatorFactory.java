package com.zallador.pg.mediators.factory;

import javax.xml.namespace.QName;

import org.apache.synapse.config.xml.AbstractMediatorFactory;

/**
 * base class for all PG ES policy Mediator factories 
 * This class is used by the factories of the customized PG policies.
 *
 */
public abstract class PgMenBaseMediatorFactory extends
		AbstractMediatorFactory {
	
	
	
	protected QName _policyQName = null;

	protected String _serviceName = null;
	
	public String getServiceName() {
		return _serviceName;
	}

	public void setServiceName(String serviceName) {
		_serviceName = serviceName;
	}

	public QName getTagQName() {
        
		if ( _policyQName == null ){
			_policyQName = new QName("http://ws.apache.org/ns/synapse",
                                     getLocalName());
		}
		return _policyQName;
    }


	
	
	/**
	 * Give the Policy Name
	 * 
	 * @return the Name of the Policy
	 */
    
	abstract public String getLocalName() ;
	
}
