package com.zallador.pg.service.type;

import com.zallador.pg.service.type.ServiceType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to set the list of supported ServiceTypes for a particular class
 *
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SupportedServiceTypes
{
   /**
    *
    * @return The list of supported ServiceTypes
    */
   public ServiceType[] value();
}
