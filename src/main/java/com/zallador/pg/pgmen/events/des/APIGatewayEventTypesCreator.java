/*
 * Registers the API Gateway's event type definitions with the event routing type repository, and
 * only works inside a running OSGi framework. The constructor finds the bundle context of the
 * bundle that loaded EventRouting and at once runs createAPIGatewayEventTypes. That method waits
 * for the Repositories and TypeFactory services through ServiceTrackers, then calls eight builder
 * methods in a fixed order. The API and Application builders store their results in instance
 * fields, which five of the other six types embed as nested fields. Each builder registers its
 * type info and then the type itself in the same TypeRepository, and the trackers are closed
 * afterwards whether registration succeeds or throws.
 */
package com.zallador.pg.pgmen.events.des;

import com.zallador.events.common.EventException;
import com.zallador.events.routing.EventRouting;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeBuilder;
import com.zallador.events.type.FieldDefinitionBuilder;
import com.zallador.events.type.TypeDescriptorFactory;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.annotation.AnnotationBuilder;
import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.info.EventTypeInfoBuilder;
import com.zallador.events.type.info.EventTypeInfoLike;
import com.zallador.events.type.repository.AnnotationTypeRepository;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Besides the bundle handles, the only state is the two base event types, which must be filled
 * before the dependent types are built.
 */
public class APIGatewayEventTypesCreator {
	
	/**
	 * Bundle that loaded EventRouting; its context, not this class's own bundle, is the one used
	 * to look up services.
	 */
	Bundle eventRoutingBundle;
	/**
	 * BundleContext is null unless the bundle is starting, active or stopping, so the event
	 * routing bundle must be started before an instance is created.
	 */
	BundleContext eventRoutingBundleContext;
	
	/**
	 * Set by createAPIEventType and read through td.eventType by the transaction, monitor, policy
	 * violation, error and performance metrics types, so it must be non-null before those run.
	 */
	EventType apiEventType = null;
	/**
	 * Set by createApplicationEventType and read by the transaction, monitor, policy violation and
	 * error types, but not by performance metrics or lifecycle.
	 */
	EventType applicationEventType = null;
	
	public APIGatewayEventTypesCreator() throws InterruptedException, RepositoryException, EventException {
		// FrameworkUtil.getBundle returns null for a class not loaded by a bundle class loader, so
		// this constructor needs EventRouting to come from an installed OSGi bundle.
		eventRoutingBundle = FrameworkUtil.getBundle(EventRouting.class);
		eventRoutingBundleContext = eventRoutingBundle.getBundleContext();
		// All registration happens during construction, so creating an instance can block for two
		// consecutive service waits of 120000 ms each (up to about 240000 ms) and then throws any
		// failure to the caller.
		createAPIGatewayEventTypes();
	}
	
	/**
	 * The new instance registers everything in its constructor, and then the explicit call
	 * registers it all a second time. This object's own fields stay null. Any failure,
	 * including a service that never appears, is logged, so init always returns normally.
	 */
	public final void init() {
		try {
			APIGatewayEventTypesCreator apiGatewayEventTypesCreator = new APIGatewayEventTypesCreator();
			apiGatewayEventTypesCreator.createAPIGatewayEventTypes();
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				// The exception is swallowed here, so the thread's interrupt flag is set again to
				// let code higher on the stack still see the interrupt.
				Thread.currentThread().interrupt();
			}
			// errorStackTrace logs the message together with the caught exception under the
			// MEN_EVENTS facility.
			new GatewayLoggingResources(APIGatewayEventTypesCreator.class, ILoggerProvider.LoggingFacility.MEN_EVENTS)
					.logger().errorStackTrace("API Gateway event types could not be registered", e);
		}
	}
	
	private void createAPIGatewayEventTypes() throws InterruptedException, RepositoryException, EventException {
		// A null customizer means the tracker tracks the matching services themselves without
		// extra filtering or wrapping.
		ServiceTracker repositoryTracker = new ServiceTracker(eventRoutingBundleContext, Repositories.class.getName(), null);
		// open must come before waitForService, because on a tracker that is not open
		// waitForService returns null at once instead of waiting.
		repositoryTracker.open();
		// Declared outside the try and left null so the finally block can tell whether the second
		// tracker was ever created.
		ServiceTracker typeFactoryTracker = null;
		try {
		// waitForService blocks this thread for up to 120000 ms and returns null on timeout. A
		// null result makes the next line throw an IllegalStateException. An interrupt during the
		// wait surfaces as InterruptedException.
		Repositories repositoriesService = (Repositories) repositoryTracker.waitForService(120000L); // wait 2 min. for service to become available.
		if (repositoriesService == null) {
			throw new IllegalStateException("Repositories service not available");
		}
		// This one TypeRepository is passed to every builder, so all eight types land in the same
		// repository.
		TypeRepository typeRepository = repositoriesService.getTypeRepository();

		// The TypeFactory tracker is only created after the Repositories service was found; an
		// earlier failure leaves it null.
		typeFactoryTracker = new ServiceTracker(eventRoutingBundleContext, TypeFactory.class.getName(), null);
		typeFactoryTracker.open();
		// Uses the same 120000 ms limit as the Repositories wait, and the two waits run one after
		// the other, not in parallel.
		TypeFactory typeFactory = (TypeFactory) typeFactoryTracker.waitForService(120000L); // wait 2 min. for service to become available.
		
		// API and Application types first: the other event types reference them
		createAPIEventType(repositoriesService, typeFactory, typeRepository);
		// Must run before any of the six calls below, since they embed this type and apiEventType
		// via td.eventType.
		createApplicationEventType(repositoriesService, typeFactory, typeRepository);
		// The six remaining types only reference apiEventType and applicationEventType, never one
		// another, so their relative order does not matter.
		createTransactionEventTypeUsingAnnotation(repositoriesService, typeFactory, typeRepository);
		createMonitorEventTypeUsingAnnotation(repositoriesService, typeFactory, typeRepository);
		createPolicyViolationEventTypeUsingAnnotation(repositoriesService, typeFactory, typeRepository);
		createErrorEventTypeUsingAnnotation(repositoriesService, typeFactory, typeRepository);
		createLifecycleEventTypeUsingAnnotation(repositoriesService, typeFactory, typeRepository);
		createPerformanceMetricsEventTypeUsingAnnotation(repositoriesService, typeFactory, typeRepository);
		} finally {
			// Null here means the Repositories lookup failed before the TypeFactory tracker was
			// created, so there is nothing to close.
			if (typeFactoryTracker != null) {
				typeFactoryTracker.close();
			}
			// Closing releases the tracked services; it runs on success as well as on any
			// exception from the builders.
			repositoryTracker.close();
		}
		
	}
	
	/**
	 * Create Application Event Type
	 */
	private EventType createApplicationEventType(Repositories repositoriesService, TypeFactory typeFactory,
			TypeRepository typeRepository) throws RepositoryException,
			EventException {
		// Every builder used here comes from the TypeFactory the caller waited for.
		EventTypeBuilder eventTypeBuilder = typeFactory.getEventTypeBuilder();
		
		FieldDefinitionBuilder fd = typeFactory.getFieldDefinitionBuilder();

		TypeDescriptorFactory td = typeFactory.getTypeDescriptorFactory();
		//Event Type info config
		EventTypeInfoBuilder applicationEventTypeInfoBuilder = typeFactory.getEventTypeInfoBuilder();
		// The event type below is given the same qualified name; keep the two strings identical
		// when renaming, as in every builder of this class.
		applicationEventTypeInfoBuilder.setQualifiedName("des.apigateway.runtime.events.Application");
		// Unique with reliable delivery, the same settings every type in this class uses.
		applicationEventTypeInfoBuilder.setUnique(true)
				.setDeliveryQoS(EventTypeInfoLike.DeliveryQoS.RELIABLE);
		// Only the API and Application infos are marked not publishable; the six annotated types
		// never call setPublishable.
		applicationEventTypeInfoBuilder.setPublishable(false);
		
		// Three string fields, each added through fd.reset() so no name or type carries over from
		// the previous definition; the result goes into the shared field rather than a local
		// because the dependent types read it there.
		applicationEventType = eventTypeBuilder
				.setQualifiedName("des.apigateway.runtime.events.Application")
				.addFieldDefinition(fd.reset().setName("applicationID").setType(td.string()).build())
				.addFieldDefinition(fd.reset().setName("applicationName").setType(td.string()).build())
				.addFieldDefinition(fd.reset().setName("applicationIP").setType(td.string()).build())
				.setEventTypeInfo(applicationEventTypeInfoBuilder.build())
				.build();
			
		// The info builder is built a second time: one copy is embedded in the event type above,
		// the other is registered here, and info is always registered before putEventType.
		typeRepository.setEventTypeInfo(applicationEventTypeInfoBuilder.build());
		typeRepository.putEventType(applicationEventType);
		
		// Reset after the type is built and stored so the builder does not start a later use with
		// these three fields still attached.
		eventTypeBuilder.reset();
		
		// createAPIGatewayEventTypes ignores this return value; the dependent builders read the
		// applicationEventType field instead.
		return applicationEventType;
	}

	/**
	 * Create API Event Type 
	 */
	private EventType createAPIEventType(Repositories repositoriesService, TypeFactory typeFactory,
			TypeRepository typeRepository) throws RepositoryException,
			EventException {
		EventTypeBuilder eventTypeBuilder = typeFactory.getEventTypeBuilder();
		
		FieldDefinitionBuilder fd = typeFactory.getFieldDefinitionBuilder();

		
		TypeDescriptorFactory td = typeFactory.getTypeDescriptorFactory();
		//Event Type info config
		EventTypeInfoBuilder apiEventTypeInfoBuilder = typeFactory.getEventTypeInfoBuilder();
		// Same qualified name as the event type built on the next lines; both must change
		// together.
		apiEventTypeInfoBuilder.setQualifiedName("des.apigateway.runtime.events.API");
		apiEventTypeInfoBuilder.setUnique(true)
				.setDeliveryQoS(EventTypeInfoLike.DeliveryQoS.RELIABLE);
		// Not publishable, matching the Application info; the derived event types leave this
		// setting at the builder default.
		apiEventTypeInfoBuilder.setPublishable(false);
		
		// Three string fields identifying an API; stored in apiEventType, which five other types
		// nest as their api field.
		apiEventType = eventTypeBuilder
				.setQualifiedName("des.apigateway.runtime.events.API")
				.addFieldDefinition(fd.reset().setName("apiId").setType(td.string()).build())
				.addFieldDefinition(fd.reset().setName("apiName").setType(td.string()).build())
				.addFieldDefinition(fd.reset().setName("apiVersion").setType(td.string()).build())
				.setEventTypeInfo(apiEventTypeInfoBuilder.build())
				.build();
			
		// A second info instance is built here and registered before the type, the same order used
		// by every builder.
		typeRepository.setEventTypeInfo(apiEventTypeInfoBuilder.build());
		typeRepository.putEventType(apiEventType);
		
		// Clears the builder after use, as the Application builder does.
		eventTypeBuilder.reset();
		
		// The caller ignores this result and relies on the apiEventType field.
		return apiEventType;
	}
	
	
	/**
	 * Add the PerformanceMetricEvent type definition using annotation
	 */
	private void createPerformanceMetricsEventTypeUsingAnnotation(Repositories repositoriesService, TypeFactory typeFactory,
			TypeRepository typeRepository) throws RepositoryException, EventException {

		// The annotation repository supplies the EventId annotation type attached to this event
		// type.
		AnnotationTypeRepository annotationRepo = repositoriesService
				.getAnnotationTypeRepository();
		EventTypeBuilder eventTypeBuilder = typeFactory.getEventTypeBuilder();
		
		FieldDefinitionBuilder fd = typeFactory.getFieldDefinitionBuilder();

		// Looked up by the name EventId; the annotation built from it marks which field holds the
		// event identifier.
		AnnotationType eventIdType = annotationRepo.getAnnotationType("EventId");
		EventTypeInfoBuilder eventTypeInfoBuilder = typeFactory
				.getEventTypeInfoBuilder();
		
		eventTypeInfoBuilder
				.setQualifiedName("des.apigateway.runtime.metrics.PerformanceMetrics");
		// Unique and reliable, but unlike the API and Application infos publishable is not set
		// here.
		eventTypeInfoBuilder.setUnique(true).setDeliveryQoS(
				EventTypeInfoLike.DeliveryQoS.RELIABLE);
	
		TypeDescriptorFactory td = typeFactory.getTypeDescriptorFactory();
		
		AnnotationBuilder eventIdBuilder = eventIdType
				.createAnnotationBuilder();
		// The EventId annotation's path value eventId names the first field added below, so
		// renaming that field needs the same change in the path. Types differ by field:
		// availability and avgResponseTime are float32, the counts and min and max response times
		// int32, creationDate time, api the nested API type, and the rest strings.
		EventType perfMetricsEventType = eventTypeBuilder
				
				.setQualifiedName(
						"des.apigateway.runtime.metrics.PerformanceMetrics")
				.addAnnotation(
						eventIdBuilder.setValue("path", "eventId")
								.build())
				.addFieldDefinition(
						fd.setName("eventId")
						.setType(td
								.string())
						.build())
				.addFieldDefinition(
						fd.reset().setName("api")
								.setType(td.eventType(apiEventType))
								.build())
				.addFieldDefinition(
						fd.reset().setName("operationName")
						.setType(td
								.string())
						.build())
				.addFieldDefinition(
						fd.reset().setName("lively")
								.setType(td.string())
								.build())
				.addFieldDefinition(
						fd.reset().setName("includeFaults").setType(
								td.string())
								.build())
					.addFieldDefinition(
							fd.reset().setName("intervalStart").setType(td.string()).build())
					.addFieldDefinition(
							fd.reset().setName("intervalStop").setType(td.string()).build())
					.addFieldDefinition(
							fd.reset().setName("availability").setType(td.float32()).build())
					.addFieldDefinition(
							fd.reset().setName("faultCount").setType(td.int32()).build())
					.addFieldDefinition(
							fd.reset().setName("successCount").setType(td.int32()).build())
					.addFieldDefinition(
							fd.reset().setName("totalCount").setType(td.int32()).build())
					.addFieldDefinition(
							fd.reset().setName("maxResponseTime").setType(td.int32()).build())
					.addFieldDefinition(
							fd.reset().setName("minResponseTime").setType(td.int32()).build())
					.addFieldDefinition(
							fd.reset().setName("avgResponseTime").setType(td.float32()).build())
					.addFieldDefinition(
							fd.reset().setName("creationDate")
					.setType(td.time()).build())
					.addFieldDefinition(
							fd.reset().setName("userAgent").setType(td.string()).build())
				.setEventTypeInfo(eventTypeInfoBuilder.build()).build();
		
		// Registers a separate build of the info before the type, following the same order as the
		// other builders.
		typeRepository.setEventTypeInfo(eventTypeInfoBuilder.build());
		typeRepository.putEventType(perfMetricsEventType);
		
	}	

	/**
	 * Add the lifecycle event type definition using annotation
	 */
	private void createLifecycleEventTypeUsingAnnotation(Repositories repositoriesService, TypeFactory typeFactory,
			TypeRepository typeRepository) throws RepositoryException, EventException {

		AnnotationTypeRepository annotationRepo = repositoriesService
				.getAnnotationTypeRepository();
		EventTypeBuilder eventTypeBuilder = typeFactory.getEventTypeBuilder();
		
		FieldDefinitionBuilder fd = typeFactory.getFieldDefinitionBuilder();

		// Same EventId lookup as every annotated builder; each method fetches it again instead of
		// sharing it.
		AnnotationType eventIdType = annotationRepo.getAnnotationType("EventId");
		EventTypeInfoBuilder eventTypeInfoBuilder = typeFactory
				.getEventTypeInfoBuilder();
		
		// This qualified name must match the one given to the event type below.
		eventTypeInfoBuilder
				.setQualifiedName("des.apigateway.runtime.events.LifeCycleEvents");
		eventTypeInfoBuilder.setUnique(true).setDeliveryQoS(
				EventTypeInfoLike.DeliveryQoS.RELIABLE);
		TypeDescriptorFactory td = typeFactory.getTypeDescriptorFactory();
		AnnotationBuilder eventIdBuilder = eventIdType
				.createAnnotationBuilder();
		
		// The smallest type, with eventId, creationDate and eventStatus only; it nests neither
		// base type, so it works even if apiEventType and applicationEventType are still null.
		EventType lcEventType = eventTypeBuilder
				.setQualifiedName(
						"des.apigateway.runtime.events.LifeCycleEvents")
				.addAnnotation(
						eventIdBuilder.setValue("path", "eventId").build())
				
				.addFieldDefinition(fd.setName("eventId").setType(td.string()).build())
				.addFieldDefinition(fd.reset().setName("creationDate").setType(td.time()).build())
				.addFieldDefinition(fd.reset().setName("eventStatus").setType(td.string()).build())
				.setEventTypeInfo(eventTypeInfoBuilder.build()).build();
		
		// Info first, then the type, into the same repository the other builders use.
		typeRepository.setEventTypeInfo(eventTypeInfoBuilder.build());
		typeRepository.putEventType(lcEventType);
		
	}
	
	

	/**
	 * Add the error event type definition using annotation
	 */
	private void createErrorEventTypeUsingAnnotation(Repositories repositoriesService, TypeFactory typeFactory,
			TypeRepository typeRepository) throws RepositoryException, EventException {

		AnnotationTypeRepository annotationRepo = repositoriesService
				.getAnnotationTypeRepository();
		EventTypeBuilder eventTypeBuilder = typeFactory.getEventTypeBuilder();
		
		FieldDefinitionBuilder fd = typeFactory.getFieldDefinitionBuilder();

		// The EventId annotation type is looked up again for this builder.
		AnnotationType eventIdType = annotationRepo.getAnnotationType("EventId");
		EventTypeInfoBuilder eventTypeInfoBuilder = typeFactory
				.getEventTypeInfoBuilder();
		
		// Must equal the qualified name set on the event type below.
		eventTypeInfoBuilder
				.setQualifiedName("des.apigateway.runtime.events.ErrorEvents");
		eventTypeInfoBuilder.setUnique(true).setDeliveryQoS(
				EventTypeInfoLike.DeliveryQoS.RELIABLE);
		TypeDescriptorFactory td = typeFactory.getTypeDescriptorFactory();
		AnnotationBuilder eventIdBuilder = eventIdType
				.createAnnotationBuilder();
		
		// Nests both the API and Application types, so it needs both shared fields filled; the
		// remaining fields are strings apart from creationDate, which is a time, and the eventId
		// path again names the first field.
		EventType errorEventType = eventTypeBuilder
				.setQualifiedName(
						"des.apigateway.runtime.events.ErrorEvents")
				.addAnnotation(
						eventIdBuilder.setValue("path", "eventId").build())
				
				.addFieldDefinition(fd.setName("eventId").setType(td.string()).build())
				.addFieldDefinition(
						fd.reset().setName("api") .setType(td.eventType(apiEventType)) .build())
				.addFieldDefinition(
						fd.reset().setName("operationName") .setType(td.string()) .build())
			
				.addFieldDefinition(
						fd.reset().setName("targetName")
						.setType(td.string())
							.build())
				.addFieldDefinition(
						fd.reset().setName("application")
								.setType(td.eventType(applicationEventType))
										.build())
				.addFieldDefinition(
						fd.reset().setName("creationDate").setType(td.time()).build())
				.addFieldDefinition(
						fd.reset().setName("eventSource")
									.setType(td.string()).build())
				.addFieldDefinition(
						fd.reset().setName("errorDesc").setType(
									td.string()).build())
	
				.addFieldDefinition(
						fd.reset().setName("responseCode")
						.setType(td.string()).build())
				.addFieldDefinition(
						fd.reset().setName("httpMethod")
						.setType(td.string()).build())
				.addFieldDefinition(
						fd.reset().setName("userAgent").setType(td.string()).build())					
				
				.addFieldDefinition(
						fd.reset().setName("nativeEndpoint")
						.setType(td.string()).build())					
						
				.setEventTypeInfo(eventTypeInfoBuilder.build()).build();
		
		// Registers a freshly built info and then the error type.
		typeRepository.setEventTypeInfo(eventTypeInfoBuilder.build());
		typeRepository.putEventType(errorEventType);
		
	}

	/**
	 * Add the policy violation event type definition using annotation
	 */
	private void createPolicyViolationEventTypeUsingAnnotation(Repositories repositoriesService, TypeFactory typeFactory,
			TypeRepository typeRepository) throws RepositoryException, EventException {

		AnnotationTypeRepository annotationRepo = repositoriesService
				.getAnnotationTypeRepository();
		EventTypeBuilder eventTypeBuilder = typeFactory.getEventTypeBuilder();
		
		FieldDefinitionBuilder fd = typeFactory.getFieldDefinitionBuilder();

		AnnotationType eventIdType = annotationRepo.getAnnotationType("EventId");
		EventTypeInfoBuilder eventTypeInfoBuilder = typeFactory
				.getEventTypeInfoBuilder();
		
		// Qualified name shared by the info and the event type below.
		eventTypeInfoBuilder
				.setQualifiedName("des.apigateway.runtime.events.PolicyViolationEvents");
		eventTypeInfoBuilder.setUnique(true).setDeliveryQoS(
				EventTypeInfoLike.DeliveryQoS.RELIABLE);
		TypeDescriptorFactory td = typeFactory.getTypeDescriptorFactory();
		
		AnnotationBuilder eventIdBuilder = eventIdType
				.createAnnotationBuilder();
		
		// Same fields as the monitor type except that this one has eventSource where the monitor
		// type has monitorAttr; api and application nest the shared base types, creationDate is a
		// time and every other field is a string.
		EventType pvEventType = eventTypeBuilder
				.setQualifiedName(
						"des.apigateway.runtime.events.PolicyViolationEvents")
				.addAnnotation(
						eventIdBuilder.setValue("path", "eventId").build())
				
				.addFieldDefinition(fd.setName("eventId").setType(td.string()).build())
				.addFieldDefinition(
						fd.reset().setName("api") .setType(td.eventType(apiEventType)) .build())
				.addFieldDefinition(
						fd.reset().setName("operationName") .setType(td.string()) .build())
				.addFieldDefinition(
						fd.reset().setName("application")
								.setType(td.eventType(applicationEventType))
										.build())	
				.addFieldDefinition(
						fd.reset().setName("eventSource")
								.setType(td.string()).build())
				.addFieldDefinition(
						fd.reset().setName("alertSource")
						.setType(td
								.string())
									.build())
				.addFieldDefinition(
						fd.reset().setName("alertType")
						.setType(td
								.string())
									.build())
				.addFieldDefinition(
						fd.reset().setName("alertDesc")
						.setType(td
								.string())
									.build())
				.addFieldDefinition(
						fd.reset().setName("creationDate")
						.setType(td
								.time())
									.build())
				.addFieldDefinition(
						fd.reset().setName("httpMethod")
						.setType(td
								.string())
									.build())
				.addFieldDefinition(
						fd.reset().setName("responseCode")
						.setType(td
								.string())
									.build())
				.addFieldDefinition(
						fd.reset().setName("userAgent")
						.setType(td
								.string())
									.build())
				.addFieldDefinition(
						fd.reset().setName("nativeEndpoint")
						.setType(td
								.string())
									.build())
									
									
									
									
													
				.setEventTypeInfo(eventTypeInfoBuilder.build()).build();
		
		// Info registered before the type, as in every builder here.
		typeRepository.setEventTypeInfo(eventTypeInfoBuilder.build());
		typeRepository.putEventType(pvEventType);
		
	}

	
	/**
	 * Builds the MonitorEvents type the same way as the policy violation type: an EventId
	 * annotation whose path names the eventId field, unique reliable info, and registration of
	 * info before the type.
	 */
	private void createMonitorEventTypeUsingAnnotation(Repositories repositoriesService, TypeFactory typeFactory,
			TypeRepository typeRepository) throws RepositoryException, EventException {

		AnnotationTypeRepository annotationRepo = repositoriesService
				.getAnnotationTypeRepository();
		EventTypeBuilder eventTypeBuilder = typeFactory.getEventTypeBuilder();
		
		FieldDefinitionBuilder fd = typeFactory.getFieldDefinitionBuilder();

		AnnotationType eventIdType = annotationRepo.getAnnotationType("EventId");
		EventTypeInfoBuilder eventTypeInfoBuilder = typeFactory
				.getEventTypeInfoBuilder();
		
		// Kept identical to the qualified name on the event type below.
		eventTypeInfoBuilder
				.setQualifiedName("des.apigateway.runtime.events.MonitorEvents");
		eventTypeInfoBuilder.setUnique(true).setDeliveryQoS(
				EventTypeInfoLike.DeliveryQoS.RELIABLE);
		TypeDescriptorFactory td = typeFactory.getTypeDescriptorFactory();
		AnnotationBuilder eventIdBuilder = eventIdType
				.createAnnotationBuilder();
		
		// Nests both base types; monitorAttr takes the place of the policy violation type's
		// eventSource, creationDate is a time and every other field is a string.
		EventType monitorEventType = eventTypeBuilder
				.setQualifiedName(
						"des.apigateway.runtime.events.MonitorEvents")
				.addAnnotation(
						eventIdBuilder.setValue("path", "eventId").build())
				
				.addFieldDefinition(fd.setName("eventId").setType(td.string()).build())
				.addFieldDefinition(
						fd.reset().setName("api") .setType(td.eventType(apiEventType)) .build())
				.addFieldDefinition(
						fd.reset().setName("operationName") .setType(td.string()) .build())
						.addFieldDefinition(
								fd.reset().setName("application")
										.setType(td.eventType(applicationEventType))
												.build())
				.addFieldDefinition(
						fd.reset().setName("alertSource")
						.setType(td
								.string())
									.build())
				.addFieldDefinition(
						fd.reset().setName("alertType")
						.setType(td
								.string())
									.build())
				.addFieldDefinition(
						fd.reset().setName("alertDesc")
						.setType(td
								.string())
									.build())
				
				.addFieldDefinition(
						fd.reset().setName("monitorAttr")
						.setType(td
								.string())
									.build())
				.addFieldDefinition(
						fd.reset().setName("creationDate")
						.setType(td
								.time())
									.build())
				.addFieldDefinition(
						fd.reset().setName("httpMethod")
						.setType(td
								.string())
									.build())
				.addFieldDefinition(
						fd.reset().setName("responseCode")
						.setType(td
								.string())
									.build())
				.addFieldDefinition(
						fd.reset().setName("userAgent")
						.setType(td
								.string())
									.build())
				.addFieldDefinition(
						fd.reset().setName("nativeEndpoint")
						.setType(td
								.string())
									.build())
														
				.setEventTypeInfo(eventTypeInfoBuilder.build()).build();
		
		// Registers the info and then the monitor type in the shared repository.
		typeRepository.setEventTypeInfo(eventTypeInfoBuilder.build());
		typeRepository.putEventType(monitorEventType);
		
	}

	/**
	 * Add the Transaction event type definition using annotation
	 */
	private void createTransactionEventTypeUsingAnnotation(Repositories repositoriesService, TypeFactory typeFactory,
			TypeRepository typeRepository) throws RepositoryException, EventException {

		AnnotationTypeRepository annotationRepo = repositoriesService
				.getAnnotationTypeRepository();
		EventTypeBuilder eventTypeBuilder = typeFactory.getEventTypeBuilder();
		
		FieldDefinitionBuilder fd = typeFactory.getFieldDefinitionBuilder();

		AnnotationType eventIdType = annotationRepo.getAnnotationType("EventId");
		EventTypeInfoBuilder eventTypeInfoBuilder = typeFactory
				.getEventTypeInfoBuilder();
		
		// Must match the qualified name given to the event type below.
		eventTypeInfoBuilder
				.setQualifiedName("des.apigateway.runtime.events.TransactionalEvents");
		eventTypeInfoBuilder.setUnique(true).setDeliveryQoS(
				EventTypeInfoLike.DeliveryQoS.RELIABLE);
	
		TypeDescriptorFactory td = typeFactory.getTypeDescriptorFactory();
		
		AnnotationBuilder eventIdBuilder = eventIdType
				.createAnnotationBuilder();
		// The largest type: both base types are nested, totalDataSize is int32 while totalTime and
		// providerTime are strings, creationDate is a time, and the package, plan, message type
		// and origin fields are strings; the EventId path again names the first field.
		EventType transactionalEventType = eventTypeBuilder
				
				.setQualifiedName(
						"des.apigateway.runtime.events.TransactionalEvents")
				.addAnnotation(
						eventIdBuilder.setValue("path", "eventId")
								.build())
				
				.addFieldDefinition(
						fd.setName("eventId").setType(td.string()).build())
				.addFieldDefinition(
						fd.reset().setName("api")
								.setType(td.eventType(apiEventType))
								.build())
				.addFieldDefinition(
						fd.reset().setName("cachedResponse")
						.setType(td.string())
							.build())
				.addFieldDefinition(
						fd.reset().setName("httpMethod")
								.setType(td
										.string())
										.build())
				.addFieldDefinition(
						fd.reset().setName("operationName")
						.setType(td
								.string())
							.build())
				.addFieldDefinition(
						fd.reset().setName("targetName")
						.setType(td
								.string())
							.build())
				.addFieldDefinition(
						fd.reset().setName("application")
								.setType(td.eventType(applicationEventType))
										.build())

				.addFieldDefinition(
						fd.reset().setName("status")
								.setType(
										td.string())
								.build())
				.addFieldDefinition(
						fd.reset().setName("request").setType(
										td.string())
								.build())
				.addFieldDefinition(
						fd.reset().setName("response")
								.setType(
										td.string())
								.build())
				.addFieldDefinition(
						fd.reset().setName("responseCode").setType(
								td.string())
								.build())
				.addFieldDefinition(
						fd.reset().setName("totalDataSize").setType(
								td.int32()).build())
			    .addFieldDefinition(
						fd.reset().setName("totalTime").setType(td.string()).build())
				.addFieldDefinition(
						fd.reset().setName("providerTime").setType(
								td.string()).build())
				.addFieldDefinition(
						fd.reset().setName("serverID").setType(
								td.string()).build())
				.addFieldDefinition(
						fd.reset().setName("creationDate")
								.setType(
										td.time())
								.build())
				.addFieldDefinition(
						fd.reset().setName("eventUsername")
								.setType(
										td.string())
								.build())			
				.addFieldDefinition(
						fd.reset().setName("eventSource")
								.setType(
										td.string())
								.build())
				.addFieldDefinition(
						fd.reset().setName("nativeEndpoint")
								.setType(
									td.string())
								.build())
				.addFieldDefinition(
						fd.reset().setName("packageName")
								.setType(
											td.string())
									.build())
				.addFieldDefinition(
						fd.reset().setName("packageID")
								.setType(
											td.string())
									.build())
				.addFieldDefinition(
						fd.reset().setName("planName")
								.setType(
											td.string())
									.build())
				.addFieldDefinition(
						fd.reset().setName("planID")
								.setType(
										td.string())
								.build())
				.addFieldDefinition(
						fd.reset().setName("messageType")
								.setType(
											td.string())
								.build()	)
				.addFieldDefinition(
						fd.reset().setName("origin")
								.setType(
											td.string())
								.build())
				.setEventTypeInfo(eventTypeInfoBuilder.build()).build();
		
		// Info then type, as in the other builders.
		typeRepository.setEventTypeInfo(eventTypeInfoBuilder.build());
		typeRepository.putEventType(transactionalEventType);
		// The builder is reset after this type, as in the API and Application builders.
		eventTypeBuilder.reset();
		
	}

	

	/**
	 * Runs the same registration as init, but any exception propagates out of main without
	 * logging, and it still needs the OSGi framework, since the constructor looks up the event
	 * routing bundle.
	 */
	public static void main(String[] args) throws InterruptedException, RepositoryException, EventException {
		APIGatewayEventTypesCreator apiGatewayEventTypesCreator = new APIGatewayEventTypesCreator();
		apiGatewayEventTypesCreator.createAPIGatewayEventTypes();
	}
}
