package com.zallador.pg.application;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.pg.exceptions.BadRequestException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Application lifecycle: create, update, remove, API registration, identifier creation and
 * lookups. Only two methods have defaults, and they differ. The non-consumed API lookup returns an
 * empty list, while the client-id lookup returns null.
 */
public interface IApplicationManager {
    
    /**
     * Bean name constant; lookups by name depend on this exact string.
     */
    public static final String BEAN_NAME = "applicationManager";

    /**
     * Create an application.
     */
    public void createApplication(Application objApp)  throws Exception;

    /**
     * Create an application with Gateway Events.
     */
    public void createApplication(Application objApp, Map<String,String> gatewayEvents) throws Exception;
    
    /**
     * Retrieve application by Application Id
     */
    public Application getApplication(String applicationId);
    
    /***
     * Update the application. 
     */
    public void updateApplication(Application objApp) throws Exception;

    /**
     * Remove the application and all its references to the APIs.
     */
    public void removeApplication(String appId) throws Exception;
        
    /**
     * Register a list of APIs to the application.
     */
    public void registerApplications(String applicationId, List<String> apis) throws Exception;

    /**
     * Register a list of APIs to the application with registered events.
     */
    public void registerApplications(String applicationId, List<String> apis,Map<String,String>registration) throws Exception;

    /**
     * Get Applications by ApiId.
     */
    public List<Application>  getRegisteredApplications(String strApiId); 
     
     /**
     * @param applicationId 
     * Get list of API Ids by AppId
     */
    public List<String> getConsumedAPIs(String applicationId); 
    
     /**
     * @param applicationId 
     * Get list of API Ids that are not consumed by application
     */
    public default List<String> getNonConsumedAPIs(String applicationId){
		// This returns an immutable empty list, so callers must not add to the result.
		return Collections.emptyList();
    }
    
    /**
     * Boolean existence check by application id. Unlike create and update, it declares no checked
     * exception.
     */
    public boolean isApplicationExists(String applicationId);

    /**
     * Update the registered APIs
     */
    public void updateRegisterApplications(String appId, List<String> apis) throws BadRequestException;

    /**
     * Update the registered APIs
     */
    public void updateRegisterApplications(String appId, List<String> apiResourceRegisteredUniqueName, String riskLevel) throws BadRequestException;
    
    /**
     * Unregister the APIs from the application. Generally done when update is done and APIs need to be removed
     */
    public void unregisterApplications(String appId, List<String> apis);


    /**
     * Create the client identifiers for the application. Client identifiers are usually created during create, renew operation.
     */
    public Application createIdentifiers(Application application);

    /**
     * save the application details directly without going through some lifecycle validations. Usually done during post import
     */
    public void saveDirect(Application application);
    
    /**
     * Get list of applications having same names
     */
    public List<Application> getApplicationsByName(String applicationName);

    /**
     * Gets a list of all the applications.
     */
    public List<Application> getApplications();
    
    /**
     * gets applications updated since timestamp
     */
    public List<Application> getApplications(Set<String> oldIds, long timestamp);
    
    
    /**
     * The default returns null rather than an empty list, so check for null before iterating.
     */
    public default List<Application> getApplicationsFromClientId(String clientId){
    	return null;
    }
    
    /**
     * Retrieve clear text secrets directly from the secret store.
     */
    public void retrieveSecrets(Application application);
    
	/**
	 * Get a list of applications NOT registered to a specific api
	 */
	public List<Application> getUnRegisteredApplications(String apiId);

    /**
     * Retrieve list of all applications
     *
     * @param includeInactive || true is includes inactive applications
     */
	public List<Application> getApplications(boolean includeInactive);
}
