/*
 * Publishes API performance metrics to a service registry. onSend checks each event and hands it
 * to a fixed thread pool as a Publisher task. Each task either passes the metrics to the
 * CentraSite sender bean, or builds a UDDI tModel whose category bag holds one keyed reference per
 * metric and saves it through the publication API. The map from service key to metrics tModel key
 * is filled from registry lookups and save results, so later saves for the same service update
 * that tModel instead of creating a new one. onInit must run before onSend, because onSend submits
 * work to the pool that onInit creates.
 */
package com.zallador.pg.pgmen.events.uddi;

import com.centrasite.uddiv3.client.BusinessService;
import com.centrasite.uddiv3.client.CategoryBag;
import com.centrasite.uddiv3.client.Description;
import com.centrasite.uddiv3.client.DispositionReport;
import com.centrasite.uddiv3.client.DispositionReportFaultMessage;
import com.centrasite.uddiv3.client.ErrInfo;
import com.centrasite.uddiv3.client.GetServiceDetail;
import com.centrasite.uddiv3.client.KeyedReference;
import com.centrasite.uddiv3.client.Name;
import com.centrasite.uddiv3.client.Result;
import com.centrasite.uddiv3.client.SaveService;
import com.centrasite.uddiv3.client.SaveTModel;
import com.centrasite.uddiv3.client.ServiceDetail;
import com.centrasite.uddiv3.client.TModel;
import com.centrasite.uddiv3.client.TModelDetail;
import com.centrasite.uddiv3.client.UDDI_Inquiry_SoapService;
import com.centrasite.uddiv3.client.UDDI_Publication_SoapService;
import com.centrasite.uddiv3.client.commons.api.RegistryService;
import com.centrasite.uddiv3.client.exception.UDDIClientException;
import com.zallador.pg.common.ICentraSiteMetricsSender;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.events.MetricsInfoWrapper;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends metrics events asynchronously; saveImpl is synchronized on this instance, so UDDI saves
 * from different pool threads run one at a time.
 */
public class UddiPerformanceMetricsSender extends EventSender {

	public static final String BEAN_NAME = "MetricsSender";

	/**
	 * Supplies the RegistryService used for the auth token, inquiry and publication calls; it must
	 * be set before any UDDI save runs, since every registry call dereferences it.
	 */
	protected UddiClientAdapter uddiClientAdapter = null;

	/**
	 * Created in onInit and shut down in onDestroy; stays null until onInit has run.
	 */
	private ExecutorService threadPool = null;

	// Map of service key and Metrics TModel key
	protected Map<String, String> metricsRefTModelMap = null;

	/**
	 * The cache is a plain HashMap; on the publishing path it is read and written only inside the
	 * synchronized saveImpl.
	 */
	public UddiPerformanceMetricsSender() {
		setDestinationConfigType(DestinationConfigType.METRICS);
		this.metricsRefTModelMap = new HashMap<String, String>();
	}

	public UddiClientAdapter getUddiClientAdapter() {
		return this.uddiClientAdapter;
	}

	public void setUddiClientAdapter(UddiClientAdapter uddiAdapter) {
		this.uddiClientAdapter = uddiAdapter;
	}

	/**
	 * Queries the inquiry API for exactly one service key and returns the first service in the
	 * reply, or null when the reply or its service array is null or empty; registry faults
	 * propagate to the caller.
	 */
	BusinessService getBusinessServiceDetails(String serviceKey)
			throws Exception {
		BusinessService busService = null;
		ServiceDetail serviceDetail = null;
		RegistryService registryService = this.uddiClientAdapter
		        .getRegistryService();
		int serviceCount = 0;
		UDDI_Inquiry_SoapService inqService = registryService
		        .getInquirySoapService();
		GetServiceDetail serviceGet = new GetServiceDetail();
		serviceGet.setServiceKey(new String[] { serviceKey });
		serviceGet.setAuthInfo(registryService.getAuthToken());
		// inquire and get service detail
		serviceDetail = inqService.get_serviceDetail(serviceGet);
		if (serviceDetail != null) {
			BusinessService[] services = serviceDetail.getBusinessService();
			// A null service array counts as zero services.
			serviceCount = (services == null ? 0 : services.length);
			if (serviceCount > 0) {
				busService = services[0];
			} else {
				LOG_RES.logger()
				        .debug("0205.0068",
				                new Object[] { serviceCount, serviceKey });
			}
			// With two or more matches the first is still returned; the count is only logged.
			if (serviceCount > 1) {
				LOG_RES.logger()
				        .debug("0205.0068",
				                new Object[] { serviceCount, serviceKey });
			}
		}
		return busService;
	}

	/**
	 * Finds the value in the given categoryBag whose tModel key matches the
	 * key of the given type.
	 */
	String findKeyedReferenceValue(KeyedReferenceTypes type,
	        CategoryBag catBag) {
		// Returns the value of the first keyed reference whose tModel key equals the type's key,
		// or null when none matches; the bag itself must be non-null, which
		// getServiceMetricsTModelRef checks first.
		String value = null;
		for (KeyedReference k : catBag.getKeyedReference()) {
			if (type.getKey().equals(k.getTModelKey())) {
				value = k.getKeyValue();
				break;
			}
		}
		return value;
	}

	/**
	 * Saves the given service through the publication API and returns the first service in the
	 * reply, or null if the reply has none.
	 */
	BusinessService saveServiceMetricsTModel(BusinessService busService)
	        throws Exception {
		BusinessService updatedBusService = null;
		RegistryService registryService = this.uddiClientAdapter
		        .getRegistryService();
		int serviceCount = 0;
		ServiceDetail serviceDetail = null;
		UDDI_Publication_SoapService pubService = registryService
		        .getPublishSoapService();
		SaveService saveService = new SaveService();
		saveService.setAuthInfo(registryService.getAuthToken());
		saveService.setBusinessService(new BusinessService[] { busService });
		serviceDetail = pubService.save_service(saveService);
		if (serviceDetail != null) {
			BusinessService[] services = serviceDetail.getBusinessService();
			serviceCount = (services == null ? 0 : services.length);
			// These debug messages carry the service's business key, not its service key.
			if (serviceCount == 0) {
				LOG_RES.logger()
				        .debug("0205.0068",
				                new Object[] { serviceCount,
				                        busService.getBusinessKey() });
			} else {
				updatedBusService = services[0];
				if (serviceCount > 1) {
					LOG_RES.logger()
					        .debug("0205.0068",
					                new Object[] { serviceCount,
					                        busService.getBusinessKey() });
				}
			}
		}
		return updatedBusService;
	}

	/**
	 * Build a metrics TModel for the given #metrics details.
	 * 
	 * @param serviceName
	 * @param serviceKey
	 * @param metrics
	 * @return
	 * @throws Exception
	 */
	TModel createPerformanceMetric(String serviceName, String serviceKey,
	        MetricsInfoWrapper metrics) throws Exception {

		// Each metric goes into an EnumMap keyed by type; entries whose value is null are dropped
		// later by addKeyedRefToCatBag, so they never reach the category bag.
		TModel tModel = new TModel();
		EnumMap<KeyedReferenceTypes, String> metricsData = new EnumMap<KeyedReferenceTypes, String>(
		        KeyedReferenceTypes.class);
		metricsData.put(KeyedReferenceTypes.AVG_RESP_TIME,
		        metrics.getAvgResponseTime());
		metricsData.put(KeyedReferenceTypes.FAULT_COUNT,
		        String.valueOf(metrics.getFailedServiceCalls()));
		metricsData.put(KeyedReferenceTypes.INCLUDE_FAULTS,
		        String.valueOf(metrics.getIncludeFaults()));
		// Interval bounds are rendered by toSchemaTimestamp in the JVM's default time zone.
		metricsData.put(KeyedReferenceTypes.INTERVAL_START,
		        toSchemaTimestamp(metrics.getTimeInterval().getStart()));
		metricsData.put(KeyedReferenceTypes.INTERVAL_STOP,
		        toSchemaTimestamp(metrics.getTimeInterval().getStop()));
		metricsData.put(KeyedReferenceTypes.MAX_RESP_TIME,
		        metrics.getMaxResponseTime());
		metricsData.put(KeyedReferenceTypes.MIN_RESP_TIME,
		        metrics.getMinResponseTime());
		metricsData.put(KeyedReferenceTypes.OPERATION_NAME,
		        metrics.getOperation());
		metricsData.put(KeyedReferenceTypes.SERVICE_AVAILABILITY,
		        String.valueOf(metrics.getAvailability()));
		metricsData.put(KeyedReferenceTypes.SERVICE_BINDING_KEY,
		        metrics.getServiceBindingKey());
		metricsData.put(KeyedReferenceTypes.SERVICE_KEY, serviceKey);
		metricsData.put(KeyedReferenceTypes.SERVICE_LIVELINESS,
		        String.valueOf(metrics.getServiceLiveliness()));
		metricsData.put(KeyedReferenceTypes.SUCCESS_COUNT,
		        String.valueOf(metrics.getSuccessServiceCalls()));
		// The target name is read from configuration on every call, not from the metrics event.
		metricsData.put(KeyedReferenceTypes.TARGET_NAME,
		        (String) Utils.getConfigurationPropertyValue(
		                "centraSiteDestinationCommunicationConfig",
		                "targetName"));
		metricsData.put(KeyedReferenceTypes.TOTAL_COUNT,
		        String.valueOf(metrics.getTotalServiceCalls()));

		// See if a metrics tModel is already associated
		String metricsRefKey = getServiceMetricsTModelRef(serviceKey);
		// On a cache miss the lookup queries the registry, so this can throw PgMenException when
		// the service does not exist; a UDDI fault during the lookup yields null and is treated as
		// a first save.
		boolean isFirstOne = (metricsRefKey == null);
		// if not, specify an empty string as the TModelKey in save_tModel. That
		// will cause UDDI to use
		// tModelKey internally and return it in save_tModel return tModel
		// details.
		if (isFirstOne) {
			tModel.setTModelKey("");
			LOG_RES.logger().debug("0205.0069", new Object[] { serviceName });
		} else {
			tModel.setTModelKey(metricsRefKey);
		}
		Name name = new Name();
		// The name uses the text between the first and second colon: "uddi:abc" gives "abc
		// Metrics", "uddi:a:b" gives "a Metrics", and a key without a colon is used whole.
		// SERVICE_KEY was already stored with the full key, so reassigning serviceKey here does
		// not change it.
		String[] serviceId = serviceKey.split(":"); //$NON-NLS-1$
		if (serviceId.length > 1) {
			serviceKey = serviceId[1];
		}
		name.setValue(serviceKey + " Metrics"); //$NON-NLS-1$
		tModel.setName(name);
		Description description = new Description();
		description.setValue("Represents Metrics For " + serviceName); //$NON-NLS-1$
		tModel.setDescription(new Description[] { description });

		ArrayList<KeyedReference> metricsList = new ArrayList<KeyedReference>();
		// METRICS_TYPE always comes first with a fixed value; it is not in metricsData, so the
		// loop below does not add it again.
		metricsList.add(makeKeyedRef(KeyedReferenceTypes.METRICS_TYPE,
		        "Metrics")); //$NON-NLS-1$

		// References follow the enum's declaration order; types with no value in the map, such as
		// METRICS_REF, are skipped.
		for (KeyedReferenceTypes type : KeyedReferenceTypes.values()) {
			addKeyedRefToCatBag(type, metricsData, metricsList);
		}
		// build new category bag
		KeyedReference keyedRef = null;
		// The list is copied into an array of exactly its size and filled index by index.
		Object[] keyedRefObj = metricsList.toArray();
		CategoryBag metricCategoryBag = new CategoryBag();
		metricCategoryBag
		        .setKeyedReference(new KeyedReference[keyedRefObj.length]);
		for (int arrIndex = 0; arrIndex < keyedRefObj.length; arrIndex++) {
			keyedRef = (KeyedReference) keyedRefObj[arrIndex];
			metricCategoryBag.setKeyedReference(arrIndex, keyedRef);
		}
		tModel.setCategoryBag(metricCategoryBag);

		return tModel;
	}

	/**
	 * Publish clean, annotated set of metrics for given service.
	 * 
	 * @param serviceName
	 * @param serviceKey
	 * @param metricTModels
	 * @throws Exception
	 */
	synchronized void savePerformanceMetric(String serviceName,
	        String serviceKey, TModel[] metricTModels) throws Exception {

		// The trace dump writes one "tModelKey=value" line per keyed reference for each tModel;
		// every tModel passed on the shown path has a category bag, because
		// createPerformanceMetric always sets one.
		if (LOG_RES.logger().isTraceEnabled()) {
			// Log trace the metrics TModel details
			String eol = System.getProperty("line.separator");
			for (TModel tModel : metricTModels) {
				KeyedReference[] keys = tModel.getCategoryBag()
				        .getKeyedReference();
				StringBuilder metrics = new StringBuilder(eol);
				for (KeyedReference kr : keys) {
					metrics.append(kr.getTModelKey());
					metrics.append("=");
					metrics.append(kr.getKeyValue());
					metrics.append(eol);
				}
				LOG_RES.logger()
				        .trace("0205.0075",
				                new Object[] { serviceName, serviceKey,
				                        metrics.toString() });
			}
		}

		RegistryService registryService = this.uddiClientAdapter
		        .getRegistryService();
		SaveTModel saveTModel = new SaveTModel();
		saveTModel.setAuthInfo(registryService.getAuthToken());
		saveTModel.setTModel(metricTModels);
		UDDI_Publication_SoapService pubService = registryService
		        .getPublishSoapService();
		// Only the first returned tModel is read, which matches the single tModel passed by
		// saveImpl. On a first save the returned key is the one the registry assigned, and caching
		// it makes the next save for this service an update.
		TModelDetail saveDetail = pubService.save_tModel(saveTModel);
		int sz = 0;

		if (saveDetail != null) {
			sz = saveDetail.getTModel() == null ? 0 : saveDetail.getTModel().length;
		}
		if (sz > 0) {

			String refKey = saveDetail.getTModel(0).getTModelKey();

			if (refKey != null) {

				setServiceMetricsTModelRef(serviceKey, refKey);
			}
			LOG_RES.logger().trace("0205.0070",
			                new Object[] { serviceName, serviceKey, refKey });
		}
	}

	/**
	 * Build a KeyedReference object for the given KeyedRefererenceType and its
	 * value.
	 * 
	 * @param type
	 * @param value
	 * @return
	 */
	KeyedReference makeKeyedRef(KeyedReferenceTypes type, String value) {
		// A null value is stored as an empty string, so the keyed reference always carries a
		// value.
		KeyedReference keyedRef = new KeyedReference();
		keyedRef.setTModelKey(type.getKey());
		keyedRef.setKeyName(type.getName());
		if (value == null) {
			value = ""; //$NON-NLS-1$
		}
		keyedRef.setKeyValue(value);
		return keyedRef;
	}

	/**
	 * Null values are skipped here, so makeKeyedRef's null handling only matters for direct calls.
	 */
	void addKeyedRefToCatBag(KeyedReferenceTypes type,
	        Map<KeyedReferenceTypes, String> valuesMap,
	        ArrayList<KeyedReference> catBag) {
		String value = valuesMap.get(type);
		if (value != null) {
			catBag.add(makeKeyedRef(type, value));
		}
	}

	/**
	 * Look up the given service key for an existing relationship to a Metrics
	 * TModel.
	 * 
	 * @param serviceKey
	 * @return String metricsTModelKey reference
	 */
	String getServiceMetricsTModelRef(String serviceKey) throws Exception {
		// Checks the cache first; on a miss it reads the service's METRICS_REF keyed reference
		// from the registry and caches any value found. A null result is not cached, so a service
		// without a reference is looked up again on every save. A missing service raises
		// PgMenException, which the fault catch below does not intercept.
		String key = this.metricsRefTModelMap.get(serviceKey);
		BusinessService busService = null;
		if (key == null) {
			try {
				busService = getBusinessServiceDetails(serviceKey);
				if (busService == null) {
					LOG_RES.logger().error("0205.0071",
					                new Object[] { serviceKey });
					throw new PgMenException(
							getBundleName(),
					                "0205.0071", new Object[] { serviceKey }, CLASS_LOADER); //$NON-NLS-1$
				}
				CategoryBag catBag = busService.getCategoryBag();
				key = (catBag == null) ? null : findKeyedReferenceValue(KeyedReferenceTypes.METRICS_REF,
				        catBag);
				if (key != null) {
					setServiceMetricsTModelRef(serviceKey, key);
				}
			} catch (DispositionReportFaultMessage drfm) {
				LOG_RES.logger().trace("0205.0076", new Object[] { serviceKey });
			}
		}
		return key;
	}

	/**
	 * Save reference to TModel for retrieval and update later.
	 * 
	 * @param serviceKey
	 * @param metricsRefTModelKey
	 */
	void setServiceMetricsTModelRef(String serviceKey,
	        String metricsRefTModelKey) {
		this.metricsRefTModelMap.put(serviceKey, metricsRefTModelKey);
	}

	/**
	 * shutdown stops the pool from accepting new publishers but lets tasks already queued finish.
	 */
	protected void onDestroy() throws Exception {
		if (this.threadPool != null) {
			this.threadPool.shutdown();
		}
	}

	/**
	 * The pool size defaults to 2 and can be overridden by an "extended" configuration property;
	 * for example, "4" gives four workers. A non-numeric value makes parseInt throw, and zero or a
	 * negative value makes newFixedThreadPool throw IllegalArgumentException.
	 */
	protected void onInit() throws Exception {
		setActive(true);
		int maxThreads = 2;
		String maxThreadsStr = (String) Utils
		        .getConfigurationPropertyValue(
		                "extended",
		                "pg.uddiClient.publish.maxThreads"); //$NON-NLS-1$
		if (maxThreadsStr != null) {
			maxThreads = Integer.parseInt(maxThreadsStr);
		}
		this.threadPool = Executors.newFixedThreadPool(maxThreads);
	}

	/**
	 * Advertise the given metrics data for the specified service as a metrics
	 * TModel.
	 * 
	 * @param eventContent
	 */
	 @Override
	protected void onSend(Serializable eventContent) throws Exception {
		// Returns once the task is queued, so publishing failures are raised on the pool thread
		// and never reach this method's caller; only a null event or a non-metrics event fails
		// here.
		MetricsInfoWrapper metrics = null;

		if (eventContent == null) {
			LOG_RES.logger().error("0205.0015", new Object[0]);
			throw new PgMenException(getBundleName(), "0205.0015", new Object[0], CLASS_LOADER);
		}
		LOG_RES.logger().debug("0205.0038",
		                new Object[] { eventContent.getClass().getName() });
		if (eventContent instanceof MetricsInfoWrapper) {
			metrics = (MetricsInfoWrapper) eventContent;
			// The API name and API id serve as the UDDI service name and service key.
			String serviceName = metrics.getApiName();
			String serviceKey = metrics.getApiId();

			Publisher publisher= new Publisher(metrics,
            serviceKey, serviceName);
			this.threadPool.execute(publisher);	
			
		} else {
			LOG_RES.logger().error("0205.0014",
			                new Object[] { eventContent.getClass().getName() });
			throw new PgMenException(getBundleName(), "0205.0014",
			        new Object[] { eventContent.getClass().getName() }, CLASS_LOADER);
		}
	}

	/**
	 * Holds the event's metrics, key and name so that the send can run later on a pool thread.
	 */
	private class Publisher implements Runnable {

		private MetricsInfoWrapper metrics;
		private String serviceKey;
		private String serviceName;

		public Publisher(MetricsInfoWrapper metrics, String serviceKey, String serviceName){
			super();
			this.metrics = metrics;
			this.serviceKey = serviceKey;
			this.serviceName = serviceName;
		}
		
		@Override
        public void run() {
        	
    		// The sender bean is fetched from the bean provider on every run.
    		ICentraSiteMetricsSender iCentraSiteMetricsSender = (ICentraSiteMetricsSender) ConfigProvider
    				.getInstance().getBeanProvider().getBean("centraSiteMetricsSender");
    		
    		// When the REST path is unavailable, the metrics go through the UDDI save and its
    		// exceptions escape run. Otherwise the REST send is tried once and any failure is only
    		// logged.
    		boolean canSendEventViaRESTAPI = iCentraSiteMetricsSender.canSendEventViaRESTAPI();
    		if(!canSendEventViaRESTAPI){
    		save(metrics, serviceName, serviceKey);}
    		else{
    			try {
    				iCentraSiteMetricsSender.sendEvent(metrics, serviceKey, serviceName);
    			} catch (Exception e) {
    				
    				LOG_RES.logger().errorString(
    						()-> "Exception while sending metrics to Centrasite "+e.getMessage());
    			}
    		}
        }
	}

	
	
	/**
	 * Makes at most two attempts, and only a UDDI disposition fault on the first attempt triggers
	 * the second. PgMenException is thrown without a throws clause, so it must be unchecked. An
	 * exception thrown inside one catch block is not caught by the sibling catch blocks of the
	 * same try.
	 */
	private void save(MetricsInfoWrapper metrics, String serviceName,
	        String serviceKey) {
		// If a UDDI fault occurs, try it one more time in case it was a stale
		// authToken
		try {
			saveImpl(serviceName, serviceKey, metrics);
		} catch (DispositionReportFaultMessage uddiFaultE) {
			// Collects "{errno[errCode]value}" for each result that has ErrInfo; results without
			// ErrInfo add no text but are still checked for the reconnect codes.
			StringBuilder helpfulMessage = new StringBuilder();
			DispositionReport dr = uddiFaultE.getFaultMessage();
			Result[] errResults = dr.getResult();
			int errCode;
			// If an invalid authToken is the culprit, get a new authToken and
			// retry the request once.
			boolean invalidAuthTokenException = false;
			for (Result r : errResults) {
				errCode = r.getErrno();
				// If any result carries either errno, reconnect is called before the retry.
				if (10120 == errCode
				        || 10110 == errCode) {
					invalidAuthTokenException = true;
				}
				ErrInfo ei = r.getErrInfo();
				if (ei != null) {
					helpfulMessage.append("{");
					helpfulMessage.append(errCode);
					helpfulMessage.append("[");
					helpfulMessage.append(ei.getErrCode());
					helpfulMessage.append("]");
					helpfulMessage.append(ei.getValue());
					helpfulMessage.append("}");
				}
			}
			LOG_RES.logger()
			        .debug("0205.0084",
			                new Object[] { serviceName,
			                        helpfulMessage.toString() }, uddiFaultE);
			// The retry runs even when no listed errno was seen; it just skips the reconnect.
			try {
				if (invalidAuthTokenException) {
					// Get a new authToken and retry
					this.uddiClientAdapter.getRegistryService().reConnect();
				}
				saveImpl(serviceName, serviceKey, metrics);
			} catch (Exception e) {
				helpfulMessage = new StringBuilder();
				// For a fault on the retry the message is rebuilt from its results; for any other
				// exception only its message is used.
				if (e instanceof DispositionReportFaultMessage) {
					DispositionReportFaultMessage uddiFaultE1 = (DispositionReportFaultMessage) e;
					dr = uddiFaultE1.getFaultMessage();
					errResults = dr.getResult();
					for (Result r : errResults) {
						errCode = r.getErrno();
						ErrInfo ei = r.getErrInfo();
						if (ei != null) {
							helpfulMessage.append("{");
							helpfulMessage.append(errCode);
							helpfulMessage.append("[");
							helpfulMessage.append(ei.getErrCode());
							helpfulMessage.append("]");
							helpfulMessage.append(ei.getValue());
							helpfulMessage.append("}");
						}
					}
				} else {
					helpfulMessage.append(e.getMessage());
				}
				LOG_RES.logger()
				        .debug("0205.0062",
				                new Object[] { serviceName,
				                        helpfulMessage.toString() }, e);
				throw new PgMenException(
						getBundleName(), "0205.0062",
				                new Object[] { serviceName,
				                        helpfulMessage.toString() }, e, CLASS_LOADER); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (UDDIClientException uddiCE) {
			// The client message and the cause's message are joined with a space; with no cause
			// the text ends in a trailing space.
			Throwable wrappedExc = uddiCE.getCause();
			String helpfulMessage = uddiCE.getMessage()
			        + " "
			        + (wrappedExc == null
			                ? ""
			                : wrappedExc.getMessage());
			LOG_RES.logger().error("0205.0062",
			                new Object[] { serviceName, helpfulMessage }, uddiCE);
			throw new PgMenException(getBundleName(), "0205.0062",
			        new Object[] { serviceName, helpfulMessage }, uddiCE, CLASS_LOADER); //$NON-NLS-1$
		} catch (Exception e) {
			LOG_RES.logger()
			        .error("0205.0062",
			                new Object[] { serviceName, e.getMessage() }, e);
			throw new PgMenException(getBundleName(), "0205.0062",
			        new Object[] { serviceName, e.getMessage() }, e, CLASS_LOADER); //$NON-NLS-1$
		}
	}

	/**
	 * The key looked up here is only logged. createPerformanceMetric chooses update or create from
	 * its own lookup, which hits the cache when a key was found. Synchronized, so one pool thread
	 * at a time reads and fills metricsRefTModelMap and creates a service's metrics tModel.
	 */
	private synchronized void saveImpl(String serviceName, String serviceKey,
	        MetricsInfoWrapper metrics) throws Exception {
		String metricsRefTModelKey = null;
		TModel metricTModel = null;
		// Is there a metrics TModel referenced by this service?
		metricsRefTModelKey = getServiceMetricsTModelRef(serviceKey);
		LOG_RES.logger().trace("0205.0072", new Object[] { metricsRefTModelKey,
		        serviceKey, serviceName });
		// Build TModel for this service's metrics
		metricTModel = createPerformanceMetric(serviceName, serviceKey, metrics);
		// Save/update metrics TModel
		savePerformanceMetric(serviceName, serviceKey,
		        new TModel[] { metricTModel });
		LOG_RES.logger().debug("0205.0621", new String[] { serviceName });

	}

	
	/**
	 * Formats a timestamp to W3C XML schema format. 
	 */
	static String toSchemaTimestamp(long timestamp) {
		// A new formatter is made per call, because SimpleDateFormat instances are not thread-safe
		// and this runs on pool threads. The pattern has no offset; for example, 0 ms in a UTC
		// default zone gives "1970-01-01T00:00:00.000".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"); //$NON-NLS-1$
		return dateFormat.format(new Date(timestamp));
	}

	
	/**
	 * The body is empty, so a call to this overload publishes nothing.
	 */
	@Override
    public void send(Serializable o, String eventType) throws PgMenException {
    }

}
