/*
 * Publishes per-service performance metrics to a UDDI registry as tModels. onSend accepts a
 * MetricsInfoWrapper and queues a Publisher task on the fixed thread pool that onInit creates.
 * Each task calls save, which runs the synchronized saveImpl. saveImpl looks up the service's
 * metrics tModel key, caching it in metricsRefTModelMap, builds a tModel whose category bag
 * carries one keyed reference per metric, and saves it through the publication API, caching the
 * key the registry returns. On a DispositionReport fault, save reconnects if an auth-token error
 * code appears, then retries once; remaining failures become PgMenException.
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
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.events.MetricsInfoWrapper;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Overrides the onInit, onSend and onDestroy hooks of EventSender; LOG_RES, BUNDLE_NAME and
 * CLASS_LOADER used below are inherited through that hierarchy.
 */
public class UddiPerformanceMetricsSender extends EventSender
{
    public static final String BEAN_NAME = "MetricsSender";

    /**
     * Supplies the RegistryService for every inquiry and publication call and is dereferenced
     * without a null check, so it must be set before any metrics are saved.
     */
    protected UddiClientAdapter uddiClientAdapter = null;

    /**
     * Stays null until onInit runs; onSend submits to it without a check, so onInit must come
     * first, while onDestroy tolerates null.
     */
    private ExecutorService threadPool = null;

    /**
     * A map to store service key vs Metrics TModel ref key
     */
    protected Map<String, String> metricsRefTModelMap = null;

    /**
     * Constructor
     */
    public UddiPerformanceMetricsSender()
    {
        super();
        // The key map starts empty and is filled lazily, one entry per service key, from registry
        // lookups or save replies.
        setDestinationConfigType(DestinationConfigType.METRICS);
        metricsRefTModelMap = new HashMap<String, String>();
    }

    public UddiClientAdapter getUddiClientAdapter()
    {
        return uddiClientAdapter;
    }

    public void setUddiClientAdapter(UddiClientAdapter uddiAdapter)
    {
        this.uddiClientAdapter = uddiAdapter;
    }

    /**
     * Sends a single-key get_serviceDetail through the inquiry API and returns the first service
     * in the reply, or null when the reply is null or holds no services; extra services are only
     * logged.
     */
    BusinessService getBusinessServiceDetails(String serviceKey) throws Exception
    {
        BusinessService busService = null;
        ServiceDetail serviceDetail = null;
        UDDI_Inquiry_SoapService inqService = null;
        GetServiceDetail serviceGet = null;
        RegistryService registryService = uddiClientAdapter.getRegistryService();
        int serviceCount = 0;

        // must use inquiry service for get API calls
        inqService = registryService.getInquirySoapService();

        serviceGet = new GetServiceDetail();
        serviceGet.setServiceKey(new String[] { serviceKey });
        serviceGet.setAuthInfo(registryService.getAuthToken());
        serviceDetail = inqService.get_serviceDetail(serviceGet);

        // if no service is returned, null is returned
        if(serviceDetail != null){
            BusinessService[] services = serviceDetail.getBusinessService();
            serviceCount = (services == null ? 0 : services.length);
            // only the first returned service is used
            if(serviceCount>0)
            {
                busService = services[0];
            }
            else
            {
                LOG_RES.logger().debug("0205.0068", new Object[] { serviceCount, serviceKey });
            }

            // This is a separate check rather than an else, so a reply with several services both
            // returns the first one and logs the count.
            if (serviceCount > 1)
            {
                LOG_RES.logger().debug("0205.0068", new Object[] { serviceCount, serviceKey });
            }
        }
        return busService;
    }

    /**
     * Returns the key value of the first keyed reference whose tModel key equals type's key, or
     * null if none match; catBag and its keyed-reference array must be non-null because the loop
     * walks the array directly.
     */
    String findKeyedReferenceValue(KeyedReferenceTypes type, CategoryBag catBag)
    {
        String value = null;
        // pry the tModel key out of the KeyedReferenceType
        for (KeyedReference k: catBag.getKeyedReference())
        {
            // With type.getKey() on the left, a reference whose tModel key is null simply fails to
            // match.
            if (type.getKey().equals(k.getTModelKey()))
            {
                value = k.getKeyValue();
                break;
            }
        }

        return value;
    }

    /**
     * Saves the whole BusinessService through save_service and returns the first service in the
     * reply, or null when the reply is null or empty; more than one returned service is only
     * logged.
     */
    BusinessService saveServiceMetricsTModel(BusinessService busService) throws Exception
    {
        BusinessService updatedBusService = null;
        RegistryService registryService = uddiClientAdapter.getRegistryService();
        UDDI_Publication_SoapService pubService = null;
        SaveService saveService = null;
        int serviceCount = 0;
        ServiceDetail serviceDetail = null;

        // must use publication service for save API calls
        pubService = registryService.getPublishSoapService();

        saveService = new SaveService();
        saveService.setAuthInfo(registryService.getAuthToken());
        saveService.setBusinessService(new BusinessService[] { busService });
        serviceDetail = pubService.save_service(saveService);
        if(serviceDetail!=null){
            BusinessService[] services = serviceDetail.getBusinessService();
            serviceCount = (services == null ? 0 : services.length);
            if (serviceCount == 0)
            {
                LOG_RES.logger().debug("0205.0068", new Object[] { serviceCount, busService.getBusinessKey() });
            }
            else
            {
                updatedBusService = services[0];
                if (serviceCount > 1)
                {
                    LOG_RES.logger().debug("0205.0068", new Object[] { serviceCount, busService.getBusinessKey() });
                }
            }

        }

        return updatedBusService;
    }

    /**
     * Builds the tModel for one service: a metric map keyed by KeyedReferenceTypes, the existing
     * metrics tModel key or an empty one, a name and description derived from serviceName, and a
     * category bag that starts with the METRICS_TYPE marker followed by one reference per non-null
     * metric.
     */
    TModel createPerformanceMetric(String serviceName,String serviceKey,
            MetricsInfoWrapper metrics) throws Exception
    {
        TModel tModel = new TModel();
        Map<KeyedReferenceTypes, String> metricsData = new HashMap<KeyedReferenceTypes, String>();

        metricsData.put(KeyedReferenceTypes.AVG_RESP_TIME, metrics.getAvgResponseTime());
        // Concatenating with "" turns these values into strings that are never null, so these
        // metrics always reach the category bag; values taken straight from string getters are
        // dropped later if they are null.
        metricsData.put(KeyedReferenceTypes.FAULT_COUNT, "" + metrics.getFailedServiceCalls());
        metricsData.put(KeyedReferenceTypes.INCLUDE_FAULTS, "" + metrics.getIncludeFaults());
        // Interval bounds are passed to toSchemaTimestamp as millisecond timestamps and stored as
        // formatted local times.
        metricsData.put(KeyedReferenceTypes.INTERVAL_START, toSchemaTimestamp(metrics.getTimeInterval().getStart()));
        metricsData.put(KeyedReferenceTypes.INTERVAL_STOP, toSchemaTimestamp(metrics.getTimeInterval().getStop()));
        metricsData.put(KeyedReferenceTypes.MAX_RESP_TIME, metrics.getMaxResponseTime());
        metricsData.put(KeyedReferenceTypes.MIN_RESP_TIME, metrics.getMinResponseTime());
        metricsData.put(KeyedReferenceTypes.OPERATION_NAME, metrics.getOperation());
        metricsData.put(KeyedReferenceTypes.SERVICE_AVAILABILITY, "" + metrics.getAvailability());
        metricsData.put(KeyedReferenceTypes.SERVICE_BINDING_KEY, metrics.getServiceBindingKey());
        metricsData.put(KeyedReferenceTypes.SERVICE_KEY, serviceKey);
        metricsData.put(KeyedReferenceTypes.SERVICE_LIVELINESS, "" + metrics.getServiceLiveliness());
        metricsData.put(KeyedReferenceTypes.SUCCESS_COUNT, "" + metrics.getSuccessServiceCalls());
        // TARGET_NAME comes from the PolicyGateway singleton, not from the metrics object.
        metricsData.put(KeyedReferenceTypes.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
        metricsData.put(KeyedReferenceTypes.TOTAL_COUNT, "" + metrics.getTotalServiceCalls());

        // A cache miss here may query the registry, and a service the registry cannot find raises
        // PgMenException before anything is built.
        String metricsRefKey = getServiceMetricsTModelRef(serviceKey);
        boolean isFirstOne = (metricsRefKey == null);
        if (isFirstOne)
        {
            // Under UDDI v3, an empty tModelKey in save_tModel asks the registry to generate a
            // key; savePerformanceMetric then caches it, so later saves for the service go to the
            // else branch and update the same tModel.
            tModel.setTModelKey("");
            LOG_RES.logger().debug("0205.0069", new Object[] {serviceName });
        }
        else
            tModel.setTModelKey(metricsRefKey);

        Name name = new Name();
        name.setValue(serviceName + " Metrics");
        tModel.setName(name);
        Description description = new Description();
        description.setValue("Represents Metrics For " + serviceName);
        tModel.setDescription(new Description[] { description });
        ArrayList<KeyedReference> metricsList = new ArrayList<KeyedReference>();

        // Add Metrics TModel Keyed Reference Group
        metricsList.add(makeKeyedRef(KeyedReferenceTypes.METRICS_TYPE, "Metrics"));


        // Walking the enum values gives the category bag enum declaration order regardless of
        // HashMap order; types that are absent from metricsData or mapped to null are skipped.
        for(KeyedReferenceTypes type : KeyedReferenceTypes.values()){
            addKeyedRefToCatBag(type, metricsData, metricsList);
        }

        KeyedReference keyedRef = null;
        Object[] keyedRefObj = metricsList.toArray();
        CategoryBag metricCategoryBag = new CategoryBag();
        // The CategoryBag holds a fixed-size array sized to the list, which is then filled slot by
        // slot through the indexed setter.
        metricCategoryBag.setKeyedReference(new KeyedReference[keyedRefObj.length]);
        for (int arrIndex = 0; arrIndex < keyedRefObj.length; arrIndex++)
        {
            keyedRef = (KeyedReference) keyedRefObj[arrIndex];
            metricCategoryBag.setKeyedReference(arrIndex, keyedRef);
        }

        tModel.setCategoryBag(metricCategoryBag);

        return tModel;
    }

    /**
     * Saves the given tModels in one save_tModel call and caches the first returned tModel's key
     * under serviceKey. A null or empty reply, or a null key, leaves the cache unchanged.
     * Synchronized on the instance, so the call from saveImpl re-enters the lock saveImpl already
     * holds.
     */
    synchronized void savePerformanceMetric(String serviceName,String serviceKey, TModel[] metricTModels) throws Exception
    {
        if (LOG_RES.logger().isTraceEnabled())
        {
            String eol = System.getProperty( "line.separator" );
            for(TModel tModel : metricTModels){
                // Each tModel must carry a category bag; tModels from createPerformanceMetric
                // always do.
                KeyedReference[] keys = tModel.getCategoryBag().getKeyedReference();
                StringBuilder metrics = new StringBuilder(eol);
                for(KeyedReference kr : keys){
                    metrics.append(kr.getTModelKey() + "=" + kr.getKeyValue() + eol);
                }
                LOG_RES.logger().trace("0205.0075", new Object[] {serviceName,serviceKey, metrics.toString() });
            }
        }

        RegistryService registryService = uddiClientAdapter.getRegistryService();
        SaveTModel saveTModel = new SaveTModel();
        saveTModel.setAuthInfo(registryService.getAuthToken());
        saveTModel.setTModel(metricTModels);
        UDDI_Publication_SoapService pubService = registryService.getPublishSoapService();
        TModelDetail saveDetail = pubService.save_tModel(saveTModel);
        int sz = 0;
        if(saveDetail!=null){
            sz = (saveDetail.getTModel() == null ? 0 : saveDetail.getTModel().length);
        }
        if (sz > 0)
        {
            // Only the first key is cached, which matches saveImpl passing exactly one tModel.
            String refKey = saveDetail.getTModel(0).getTModelKey();
            if (refKey != null)
            {
                setServiceMetricsTModelRef(serviceKey, refKey);
            }
            LOG_RES.logger().trace("0205.0070", new Object[] { serviceName, serviceKey, refKey });
        }
    }
    /**
     * Build a keyed reference for the given type; a null value is stored as empty
     * @param type
     * @param value
     * @return KeyedReference
     */
    KeyedReference makeKeyedRef(KeyedReferenceTypes type,String value)
    {
        KeyedReference keyedRef = new KeyedReference();
        // This tModel key is what findKeyedReferenceValue later matches against.
        keyedRef.setTModelKey(type.getKey());
        keyedRef.setKeyName(type.getName());
        if (value == null)
            value = "";

        keyedRef.setKeyValue(value);

        return keyedRef;
    }

    /**
     * Appends a reference only when valuesMap holds a non-null value for type; catBag is the list
     * being built, not a CategoryBag.
     */
    void addKeyedRefToCatBag(KeyedReferenceTypes type, Map<KeyedReferenceTypes, String> valuesMap, ArrayList<KeyedReference> catBag)
    {
        String value = valuesMap.get(type);
        if(value!=null){
            catBag.add(makeKeyedRef(type, value));
        }
    }

    /**
     * Get the service metrics TModel key value
     * @param serviceKey
     * @return String
     * @throws Exception
     */
    String getServiceMetricsTModelRef(String serviceKey) throws Exception
    {
        // A cache hit returns without a registry call. On a miss, the service's METRICS_REF value
        // is read and cached if present; a miss that finds nothing returns null uncached, so every
        // later call queries again until savePerformanceMetric stores a key.
        String key = metricsRefTModelMap.get(serviceKey);
        BusinessService busService = null;

        if (key == null)
        {
            try {
                busService = getBusinessServiceDetails(serviceKey);
                // A service that cannot be found throws, whereas a found service without
                // METRICS_REF just yields null.
                if (busService == null)
                {
                    LOG_RES.logger().error("0205.0071", new Object[] { serviceKey });
                    throw new PgMenException(BUNDLE_NAME, "0205.0071", new Object[] { serviceKey }, CLASS_LOADER);
                }

                CategoryBag catBag = busService.getCategoryBag();
                // A service with no category bag is treated like one without the reference.
                key = (catBag == null) ? null : findKeyedReferenceValue(KeyedReferenceTypes.METRICS_REF, catBag);
                if (key != null)
                {
                    setServiceMetricsTModelRef(serviceKey, key);
                }
            } catch (DispositionReportFaultMessage drfm) {
                // not treated as an error; only logged at trace level
                LOG_RES.logger().trace("0205.0076", new Object[] { serviceKey });
            }

        }

        // Null means no reference was found or the inquiry faulted; createPerformanceMetric then
        // sends an empty tModel key.
        return key;
    }

    /**
     * Adds entry
     * @param serviceKey
     * @param refKey
     */
    void setServiceMetricsTModelRef(String serviceKey, String refKey)
    {
        // Overwrites any earlier key for the service; filled from registry lookups and from
        // save_tModel replies.
        metricsRefTModelMap.put(serviceKey, refKey);
    }

    @Override
    protected void onDestroy() throws Exception
    {
        if (threadPool != null)
        {
            // shutdown accepts no new tasks but lets queued Publisher tasks run, and it does not
            // wait for them to finish.
            threadPool.shutdown();
        }
    }

    @Override
    protected void onInit() throws Exception
    {
        // The pool size comes from pg.uddiClient.publish.maxThreads, defaulting to 2 when
        // properties or the key are absent. A non-numeric value makes parseInt throw, and zero or
        // less makes newFixedThreadPool throw IllegalArgumentException, so init fails either way.
        // Because saveImpl is synchronized, pool threads still run registry saves one at a time.
        setActive(true);
        int maxThreads = 2;
        Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
        if (cfgProps != null)
        {
            String maxThreadsStr = cfgProps.getProperty("pg.uddiClient.publish.maxThreads");
            if (maxThreadsStr != null)
            {
                maxThreads = Integer.parseInt(maxThreadsStr);
            }
        }
        threadPool = Executors.newFixedThreadPool(maxThreads);
    }

    @Override
    protected void onSend(Serializable eventContent) throws Exception
    {
        // Dispatches without waiting: the save runs on a pool thread, so registry failures never
        // reach this caller. Only null or non-MetricsInfoWrapper content throws here, and after
        // onDestroy execute throws RejectedExecutionException.
        MetricsInfoWrapper metrics = null;
        String serviceName = null, serviceKey = null;

        if (eventContent == null)
        {
            LOG_RES.logger().error("0205.0015", new Object[] {});
            throw new PgMenException(BUNDLE_NAME, "0205.0015", new Object[] {}, CLASS_LOADER);
        }
        LOG_RES.logger().debug("0205.0038", eventContent.getClass().getName());
        if (eventContent instanceof MetricsInfoWrapper)
        {
            metrics = (MetricsInfoWrapper)eventContent;
            serviceName = metrics.getServiceName();
            serviceKey = metrics.getServiceKey();
            // Publisher takes the key before the name, while save takes the name before the key.
            Publisher publisher = new Publisher(metrics, serviceKey, serviceName);
            threadPool.execute(publisher);
        }
        else
        {
            LOG_RES.logger().error("0205.0014", new Object[] { eventContent.getClass().getName() });
            throw new PgMenException(BUNDLE_NAME, "0205.0014", new Object[] { eventContent.getClass().getName() }, CLASS_LOADER);
        }
    }

    /**
     * Runs on a pool thread. Any UDDI fault gets a single retry, preceded by a reconnect only when
     * an auth-token code appears; a failed retry, a UDDIClientException or any other exception is
     * logged and rethrown as PgMenException inside the pool thread.
     */
    private void save(MetricsInfoWrapper metrics, String serviceName, String serviceKey)
    {
        try
        {
            saveImpl(serviceName, serviceKey, metrics);
        }
        catch (DispositionReportFaultMessage uddiFaultE)
        {
            StringBuilder helpfulMessage = new StringBuilder();
            DispositionReport dr = uddiFaultE.getFaultMessage();
            Result[] errResults = dr.getResult();
            int errCode;
            ErrInfo ei;
            boolean invalidAuthTokenException =false;
            // Every result is checked, so one auth-token result among others still triggers the
            // reconnect. Each result with ErrInfo appends errno, code and text, e.g. errno 10120
            // with code C and text T gives {10120[C]T}; results without ErrInfo add nothing.
            for (Result r : errResults)
            {
                errCode = r.getErrno();
                //Look for Invalid Token - E_authTokenExpired:10120,E_authTokenRequired:10110
                if(10120==errCode || 10110==errCode){
                    invalidAuthTokenException = true;
                }
                ei = r.getErrInfo();
                if (ei != null)
                {
                    helpfulMessage.append("{" + errCode + "[" + ei.getErrCode() + "]" + ei.getValue() + "}");
                }
            }
                LOG_RES.logger().debug("0205.0084", new Object[] { serviceName, helpfulMessage.toString() }, uddiFaultE);
            // The retry runs for every fault, not only auth-token ones.
            try{
               //Reconnect of UddiClient(Auth Token refresh case)
               if(invalidAuthTokenException)
                   uddiClientAdapter.getRegistryService().reConnect();
               //Retry to save the tModel
               saveImpl(serviceName, serviceKey, metrics);
            }catch(Exception e){
                helpfulMessage = new StringBuilder();
                // A fault on retry is summarised the same way, without the auth check; any other
                // exception contributes only its message.
                if(e instanceof DispositionReportFaultMessage){
                    DispositionReportFaultMessage retryFaultE = (DispositionReportFaultMessage) e;
                    dr= retryFaultE.getFaultMessage();
                    errResults = dr.getResult();
                    for (Result r : errResults)
                    {
                        errCode = r.getErrno();
                        ei = r.getErrInfo();
                        if (ei != null)
                        {
                            helpfulMessage.append("{" + errCode + "[" + ei.getErrCode() + "]" + ei.getValue() + "}");
                        }
                    }
                }else{
                    helpfulMessage.append(e.getMessage());
                }
                LOG_RES.logger().error("0205.0062", new Object[] { serviceName, helpfulMessage.toString() },e);
                throw new PgMenException(BUNDLE_NAME, "0205.0062", new Object[] {serviceName, helpfulMessage.toString() }, e, CLASS_LOADER);
            }
        }
        catch (UDDIClientException uddiCE)
        {
            // Joins the client message and the cause's message with a space, e.g. "connect failed"
            // with cause "timeout" gives "connect failed timeout"; with no cause the text ends in
            // a space.
            Throwable wrappedExc = uddiCE.getCause();
            String helpfulMessage = uddiCE.getMessage() + " " + (wrappedExc == null? "" : wrappedExc.getMessage());
            LOG_RES.logger().error("0205.0062", new Object[] { serviceName, helpfulMessage }, uddiCE);
            throw new PgMenException(BUNDLE_NAME, "0205.0062", new Object[] {serviceName, helpfulMessage }, uddiCE, CLASS_LOADER);
        }
        catch (Exception e)
        {
            LOG_RES.logger().error("0205.0062", new Object[] { serviceName, e.getMessage() },e);
            throw new PgMenException(BUNDLE_NAME, "0205.0062", new Object[] {serviceName, e.getMessage() }, e, CLASS_LOADER);
        }
     }

    /**
     * getServiceMetricsTModelRef is called here and again inside createPerformanceMetric. When the
     * first call finds a key, the second is served from the cache. Synchronized, so one pool thread
     * at a time reads and fills metricsRefTModelMap and creates a service's metrics tModel.
     */
    private synchronized void saveImpl(String serviceName, String serviceKey, MetricsInfoWrapper metrics) throws Exception{
        String metricsRefTModelKey = null;
        TModel metricTModel = null;
        try
        {
            // This lookup feeds only the trace line; createPerformanceMetric repeats it, served
            // from the cache when a key was found here.
            metricsRefTModelKey = getServiceMetricsTModelRef(serviceKey);
            LOG_RES.logger().trace("0205.0072", new Object[] { metricsRefTModelKey, serviceKey, serviceName });

            // Build the metric tModel with stats data
            metricTModel = createPerformanceMetric(serviceName, serviceKey, metrics);

            // Save the tModel for the metrics.
            savePerformanceMetric(serviceName, serviceKey, new TModel[] { metricTModel });
            LOG_RES.logger().debug("0205.0621", new String[] { serviceName });
        }
        catch(Exception e){
            // Rethrows the exception unchanged, so save can still tell
            // DispositionReportFaultMessage and UDDIClientException apart.
            throw e;
        }

    }

    // Formats the timestamp in the default time zone
    static String toSchemaTimestamp(long timestamp) {
        // A new SimpleDateFormat per call means pool threads never share one. The output carries
        // no zone offset; in a UTC default zone, a timestamp of 1000 gives
        // 1970-01-01T00:00:01.000.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        String formatted = dateFormat.format(new Date(timestamp));
        return formatted;
    }

    /**
     * Carries one metrics event to a pool thread; run only delegates to the outer save.
     */
    private class Publisher implements Runnable
    {
        private MetricsInfoWrapper metrics;
        private String serviceKey;
        private String serviceName;

        /**
         * Constructor
         * @param metrics
         * @param serviceKey
         * @param serviceName
         */
        public Publisher(MetricsInfoWrapper metrics,String serviceKey,String serviceName)
        {
            super();
            this.metrics = metrics;
            this.serviceKey = serviceKey;
            this.serviceName = serviceName;
        }

        @Override
        public void run()
        {
            save(metrics, serviceName, serviceKey);
        }

    }

}
