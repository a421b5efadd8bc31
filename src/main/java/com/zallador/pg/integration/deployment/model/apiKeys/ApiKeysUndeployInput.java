/*
 * Removal input for API keys that overrides the inherited name and modified-date accessors so
 * their setters store nothing.
 */
package com.zallador.pg.integration.deployment.model.apiKeys;

import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;

import javax.xml.datatype.XMLGregorianCalendar;

public class ApiKeysUndeployInput extends ConsumerApplicationRemoveInput 
{
	@Override
	public String getName() {
		// Always null, whatever was passed to setName.
		return null;
	}

	@Override
	public void setName(String inName) {
		
	}

	@Override
	public XMLGregorianCalendar getModified() {
		return null;
	}

	@Override
	public void setModified(XMLGregorianCalendar inCal) {
		
	}
}
