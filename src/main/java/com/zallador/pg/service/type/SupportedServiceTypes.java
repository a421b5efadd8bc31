/*
 * Runtime-retained class annotation listing supported service types; ServiceTypeUtils treats
 * unannotated classes as supporting all.
 */
package com.zallador.pg.service.type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface SupportedServiceTypes {
   ServiceType[] value();

}
