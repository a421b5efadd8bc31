package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.ConfigUtil;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.MessagingException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.codehaus.jettison.json.JSONObject;

/**
 * APIPortal Event Sender. This sends each event individually
 * to all configured API Portal instances.
 */
public class APIPortalEventSender
	extends EventSender
	{    			
		public static final String BEAN_NAME = "APIPortalEventSender";		
		/**
		 * Relative path to be used. /apirepository/runtimeevents/{eventType}. 
		 * Base Url comes from the API Portal instance configured 
		 */
	    private static final String EVENTS_RELATIVE_PATH = "/apirepository/runtimeevents/";
	    
	    /**
		 * Query parameter to indicate events are for this particular tenant.
		 */
	    private static final String PARAM_TENANT = "tenant";    
		
		/**
		 * API Portal Publisher implementation to hold the API 
		 * publisher configuration.
		 */
		private APIPortalPublisher apiportalPublisher = null;
		
		/**
		 * API Portal Publisher implementation to hold the API 
		 * publisher configuration.
		 */
		public APIPortalPublisher getAPIPortalPublisher() {
			return this.apiportalPublisher;
		}
		
		/**
		 * Set the API Portal Publisher
		 * @param apiportalPublisher
		 */
		public void setAPIPortalPublisher(APIPortalPublisher apiportalPublisher) {
			this.apiportalPublisher = apiportalPublisher;
		}
		
		/**
		 * Instantiate the Sender. This creates the Destination type and 
		 * retrieves the configured API Portal Publisher.
		 */
		public APIPortalEventSender()
		{
			super();
			super.setDestinationConfigType(DestinationConfigType.APIPORTAL);
			// The publisher comes from the "APIPortalPublisher" bean at construction time, so that
			// bean must exist by then.
			this.apiportalPublisher =
					 (APIPortalPublisher)ConfigUtil.getInstance().getBean("APIPortalPublisher");
		}
		
		/**
		 * Overriding {@link EventSender#isActive()} method
		 * @return true if API Portal instances are configured
		 */
		@Override
		public boolean isActive() {
		    // Return true, only if there are API Portal destinations configured.
		    return ((apiportalPublisher.getAPIPortalInstances() != null) && !apiportalPublisher.getAPIPortalInstances().isEmpty());
		}
	
		/**
		 *  This method initializes the sender. Currently does nothing, this sender is stateless.
		 */
		protected void onInit() throws Exception {
			
		}
	
		/**
		 *  Destroying the sender. This also shutsdown the HTTP Connection pool
		 */
		@Override
		protected synchronized void onDestroy() throws Exception {
			// Close all pooled HTTP Connections
			MultiThreadedHttpConnectionManager.shutdownAll();
		}
	
			
		/*
		 * Sends an individual event on a thread.
		 */
		protected void onSend(Serializable eventContent) throws Exception {    
			// Null and non-APIPortalEvent content are logged and rejected with a PgMenException,
			// before any thread is started.
			if (eventContent == null){
				LOG_RES.logger().error("0205.1106", new Object[] {});
				throw new PgMenException(BUNDLE_NAME, "0205.1106", new Object[]{}, CLASS_LOADER);            	
			} else {
				if (!(eventContent instanceof APIPortalEvent)){
					LOG_RES.logger().error("0205.1107", new Object[] {eventContent.getClass().getName()});
					throw new PgMenException(BUNDLE_NAME, "0205.1107",new Object[] {eventContent.getClass().getName()}, CLASS_LOADER);            	
				}
			}        
        
			// Actual sending ...
			APIPortalEvent apiportalEvent = (APIPortalEvent)eventContent;
			// Lets publish this event to all configured API Portal instances.
			ExecutorService executor =
					Executors.newFixedThreadPool(apiportalPublisher.getAPIPortalInstances().size());
			for(APIPortalInstance instance:  apiportalPublisher.getAPIPortalInstances()) {
				// Each instance gets its own task, so a slow or failing portal does not hold up
				// the others.
				executor.execute(new SenderThread(apiportalEvent, instance));
			}
			// Shutdown executor
			executor.shutdown();
		}
		
		/*
		 * Class that will be used to invoke the call on a thread pool, through the executor service.		
		 */
		private class SenderThread implements Runnable {
	        private APIPortalEvent event;
	        private APIPortalInstance portalInst;
	
	        private SenderThread(APIPortalEvent event, APIPortalInstance portalInst) {
	            this.event = event;
	            this.portalInst = portalInst;
	        }
	
	        public void run(){
	        	PostMethod post = null;
	        	try {
	        		// Construct json content from the json string contained in the APIPortal event.  
	        		JSONObject eventDataJsonObj = new JSONObject(event.getEventData());
	        		
	                // Build the client
	                HttpClient client = new HttpClient();
	                            
	                // Add credentials for the URL passed in.
	                String userName = portalInst.getUserName() == null ? "" : portalInst.getUserName();
	                String password = portalInst.getPassword() == null ? "" : portalInst.getPassword();
	                // A name or password that is only whitespace counts as absent, but the
	                // untrimmed values are the ones sent.
	                if (!"".equals(userName.trim()) && !"".equals(password.trim())) {
	                    Credentials defaultcreds = new UsernamePasswordCredentials(userName, password);
	                    client.getState().setCredentials(AuthScope.ANY, defaultcreds);
	                }	      
	                
	                post = new PostMethod(getAPIPortalUrl(portalInst, event));
                	// Content type is left null here and the body is encoded as UTF-8; the JSON
                	// Content-Type is set by the header below.
                	StringRequestEntity payload = new StringRequestEntity(eventDataJsonObj.toString(), null, "UTF-8");
                	post.setRequestEntity(payload);
                	// set the tenant as the query param
                	NameValuePair[] parameters = new NameValuePair[]{new NameValuePair(PARAM_TENANT, portalInst.getTenant())};
                    post.setQueryString(parameters);
                	post.addRequestHeader("Content-Type", "application/json");
	                int statusCode = client.executeMethod(post);
	                
	                // Redirects on a POST are followed by hand here instead of by HttpClient.
	                if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
	                	statusCode = redirect(post, client, 0, statusCode);
	                }
	                
	                // Any status other than 202 Accepted is logged together with the response
	                // body. Nothing is thrown or retried.
	                if (statusCode != HttpStatus.SC_ACCEPTED) {
	                	// We should get 202
	                	LOG_RES.logger().error("0205.1113", new Object[] {statusCode, post.getResponseBodyAsString()});
	                }              
	        	    	
	            } catch (PgMenException pgE){
	            	// PgMenException is passed on unlogged. Since run() declares nothing, it must
	            	// be unchecked, and it ends this task.
	            	throw pgE;
	            } catch (final Throwable t) {
	            	Throwable origT = t;
	                if (t instanceof Exception) {
	                    Exception e = (Exception)t;
	            		// Walks the MessagingException next-exception chain and logs each message.
	            		// origT ends up as the last exception in the chain. Errors skip this loop.
	            		do {
			            	LOG_RES.logger().error("0205.1108", new Object[] {e.getMessage()});
	            			Exception nextE = null;
		                    if (e instanceof MessagingException) {
		                    	nextE = ((MessagingException)e).getNextException();
		                    }
			            	if (nextE == null) origT = e;
			            	e = nextE;
	            		} while (e != null);
	                }

	                LOG_RES.logger().error("0205.1108", new Object[] {origT.getMessage()}, origT);
	            }finally{
	            	if(post != null){
	            		post.releaseConnection();
	            	}
	            }
	        }
	        
	        /**
	         * The same PostMethod, and so the same body, is re-sent to the new location. counter
	         * limits this to five more requests: calls with counter 0 to 4 each follow one
	         * Location.
	         */
	        private int redirect(PostMethod post, HttpClient client, int counter, int statusCode) throws Exception  {
        		Header locationHeader = post.getResponseHeader("Location");
        		String location = locationHeader == null ? null : locationHeader.getValue();
        		if (location != null) {
        			// Location value is taken as not yet escaped
        			URI uri = new URI(location.trim(), false);
        			post.setURI(uri);
        			statusCode = client.executeMethod(post);
        		}
            	// With no Location header nothing is re-sent; only the counter advances until the
            	// limit stops the recursion.
            	if (++counter < 5) {
                	if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
                		statusCode = redirect(post, client, counter, statusCode);
                	}
            	}
        		
        		return statusCode;
	        }
	       
	        private synchronized String getAPIPortalUrl(APIPortalInstance instance, APIPortalEvent event){
	            // Builds base URL + "/apirepository/runtimeevents/" + type name. A base URL ending
	            // in "/" therefore produces a double slash.
	            StringBuilder builder = new StringBuilder();
	            builder.append(instance.getUrl());
	            builder.append(EVENTS_RELATIVE_PATH);
	            builder.append(event.getTypeName());
	            
	            return builder.toString();
	        }
		}
	}
