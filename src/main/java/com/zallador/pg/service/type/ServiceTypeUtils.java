/*
 * Checks mediator objects against a service type by reading the SupportedServiceTypes annotation
 * on their classes. A class without the annotation supports every type, while an annotated class
 * supports only the types it lists. verifyType recurses from collections into their elements and
 * from list mediators into their children, so a whole mediator tree is checked. The first
 * unsupported element logs an error and causes an UnsupportedOperationException.
 */
package com.zallador.pg.service.type;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.ListMediator;

public final class ServiceTypeUtils {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ServiceTypeUtils.class, PGLoggingResources.LoggingFacility.CORE);

    private static final WmJournalLogger logger = LOG_RES.logger();

	
	public static boolean supports(@SuppressWarnings("rawtypes") Class clazz, ServiceType searchedType) {
		
		// The annotation is not marked @Inherited, so only the class's own annotation counts. A
		// subclass of an annotated class that carries no annotation of its own supports every
		// type.
		Annotation annotation = clazz.getAnnotation(SupportedServiceTypes.class);
		
		if(annotation == null) {
			return true;
		}
		
		if(annotation instanceof SupportedServiceTypes) {
			 SupportedServiceTypes myAnnotation = (SupportedServiceTypes) annotation;
			 ServiceType[] types = myAnnotation.value();
			 
			 // Enum constants are compared by identity. A class annotated with only type A,
			 // searched for type B, falls through and returns false.
			 for (ServiceType type : types) {
				if(type == searchedType) {
					return true;
				}
			}
		}
		
		return false;
		
		
	}
	
	public static void verifyType(Collection<?> elements, final ServiceType serviceType) {
		
		Objects.requireNonNull(elements);
		Objects.requireNonNull(serviceType);
		
		// The loop stops at the first failure; elements before it have already passed.
		for (Object element : elements) {
			verifyType(element, serviceType);
		}
	}
	
	public static void verifyType(Object element, final ServiceType serviceType) {

		Objects.requireNonNull(element);
		Objects.requireNonNull(serviceType);

		// The element's own class is checked before any of its children.
		boolean isSupported = supports(element.getClass(), serviceType);

		if (!isSupported) {
			throw createAndHandleWrongTypeException(element, serviceType);
		}

		// unwrap list mediators
		if (element instanceof ListMediator) {

			// Children are checked after their parent, and the recursion handles list mediators
			// nested to any depth.
			List<Mediator> list = ((ListMediator) element).getList();

			verifyType(list, serviceType);

		}

	}

	private static RuntimeException createAndHandleWrongTypeException(Object element, final ServiceType serviceType) {
		logger.errorString("Service type " + serviceType.name() + " not supported by " + element.getClass().getName()
				+ "!");

		// The exception is returned rather than thrown, so the caller's throw statement raises it.
		// The message only reaches the log; the exception itself carries none.
		return new UnsupportedOperationException();
	}

}
