package com.zallador.pg.service.type;

import com.zallador.pg.service.type.ServiceType;

import java.lang.annotation.Annotation;

/**
 * Utility class to validate if a class supports a particular ServiceType
 *
 */
public final class SupportedServiceTypesUtil
{
   /**
    * Searches if the clazz annotated with SupportedServiceTypes annotation has a supported ServiceType as "searchedType"
    * @param clazz - The annotated class
    * @param searchedType - The ServiceType that you are searching for
    * @return true if clazz is annotated with "searchedType" as ServiceType else false
    */
   public static boolean supports(Class clazz, ServiceType searchedType)
   {
      Annotation annotation = clazz.getAnnotation(SupportedServiceTypes.class);
      // Without the annotation a class is treated as supporting every ServiceType.
      if (annotation == null)
      {
         return true;
      }
      if (annotation instanceof SupportedServiceTypes)
      {
         SupportedServiceTypes myAnnotation = (SupportedServiceTypes)annotation;
         ServiceType[] types = myAnnotation.value();
         for (ServiceType type : types)
         {
            // Compared by identity, so only the exact listed constant matches.
            if (type == searchedType)
            {
               return true;
            }
         }
      }
      // Reached when the annotation is present but does not list the type, including an empty
      // list.
      return false;
   }
}
