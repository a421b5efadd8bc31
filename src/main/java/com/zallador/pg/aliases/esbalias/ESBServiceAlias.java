/*
 * An alias that names a target service; with access type NONE only annotated members are bound,
 * and propOrder writes them as name, description and then serviceName.
 */
package com.zallador.pg.aliases.esbalias;

import com.zallador.pg.aliases.AbstractAlias;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "esbServiceAliasType", propOrder = { "name", "description", "serviceName" })
@XmlAccessorType(XmlAccessType.NONE)
public class ESBServiceAlias extends AbstractAlias {

	@XmlElement(name = "serviceName")
	String serviceName;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String esbServiceName) {
		this.serviceName = esbServiceName;
	}
	

}
