package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.ConfigUtil;

import java.io.Serializable;

import javax.mail.MessagingException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONObject;

/**
 * This event sender logs the event to the ElasticSearch through REST api in JSON format.  If
 * anything goes wrong the behavior should be consistent across all of the types:
 *      <li> Failing a connection
 *      <li> An invalid URI was found
 *      <li> An invalid user name, host name, port number or password
 *      <li> A security certificate cannot be found or is invalid
 *      <li> The end point host does not resolve
 *      <li> The end point host does not grant connection
 *      <li> There was a protocol handshake error
 *      <li> Invalid payload on send
 *      <li> Failing a send
 * 
 */
public class ESEventSender extends EventSender {
  
    /** 
     * Bean name
     */
    public static final String BEAN_NAME = "ESEventSender";
    MultiThreadedHttpConnectionManager manager = null;
    private ESClientAdapter esPublisher = null;
    private String indexName;
    private PostMethod post = null;
   
    /**
     * Gets ES publisher
     * @return - the publisher holding the ES connection settings.
     */
    public ESPublisher getEsPublisher () {
        return esPublisher;
    }
    
    /**
     * Sets the ES publisher
     * @param esPublisher
     */
    public void setEsPublisher (ESClientAdapter esPublisher) {
        this.esPublisher = esPublisher;
    }
    
    /**
     * Constructor, passing in the initial property values.
     */
    public ESEventSender () {
        super();
        // this should match up with the config type in the class 'DestinationConfig'
        setDestinationConfigType(DestinationConfigType.ELASTICSEARCH);
        // Look up the ES publisher bean
        esPublisher = (ESClientAdapter) ConfigUtil.getInstance().getBean("esPublisher");
    }    
    
    /**
     * Is the sender active?
     * @return true if active else false
     */
    @Override
    public boolean isActive () {
        // The sender counts as configured only once the publisher has a host name.
        return !StringUtils.isEmpty(esPublisher.hostName);
    }

    
    /**
     * Initialize the sender.
     * @throws Exception
     */
    @Override
    protected void onInit() throws Exception {
        // Registered by onInit.
        manager = new MultiThreadedHttpConnectionManager();   
    }
    
    /**
     * Release the connections
     * @throws Exception
     */
    @Override
    protected synchronized void onDestroy () throws Exception {
        // Shuts down every multi-threaded connection manager in the JVM, not only the one created
        // in onInit.
        MultiThreadedHttpConnectionManager.shutdownAll();
    }
    
    /**
     * Action on send.  Posts the event to ES as JSON over HTTP.
     */
    @Override
    protected void onSend (Serializable eventContent) throws Exception {
        try{
            // A bit unlikely, but one catch for a 'null'
            if (null == eventContent) {
                LOG_RES.logger().error("0205.0728");
                throw new PgMenException(BUNDLE_NAME, "0205.0728", new Object[]{}, CLASS_LOADER);                                   
            }

            // Another catch for a compatible content
            if (!(eventContent instanceof ESEvent)) {
                LOG_RES.logger().error("0205.0729", eventContent.getClass().getName());
                throw new PgMenException(BUNDLE_NAME, "0205.0729", new Object[]{eventContent.getClass().getName()}, CLASS_LOADER);                                   
            }
            
            // Cast the target event and post it
            ESEvent esEvent = (ESEvent) eventContent;
                
            // send message   
            HttpClient client = new HttpClient();

            // getPassword may read from the Password Manager. If that fails, the exception is
            // wrapped as a PgMenException below.
            String userName = esPublisher.getUsername() == null? "":esPublisher.getUsername();
            String password = esPublisher.getPassword() == null? "":esPublisher.getPassword();
            // Blank values count as missing after trimming, but the untrimmed values are what get
            // sent.
            if(!"".equals(userName.trim()) && !"".equals(password.trim())) {
                Credentials defaultcreds = new UsernamePasswordCredentials(esPublisher.getUsername(), esPublisher.getPassword());
                client.getState().setCredentials(AuthScope.ANY, defaultcreds);
            }
            JSONObject eventDataJsonObj = new JSONObject(esEvent.getEventData());
            post = new PostMethod(getESUrl(esEvent));
            // The JSON body is built from the event's field map.
            StringRequestEntity evenDataEntity = new StringRequestEntity(eventDataJsonObj.toString(), "application/json", "UTF-8");
            post.setRequestEntity(evenDataEntity);
            int status = client.executeMethod(post);
            if (status < 200 || status >= 300) {
                throw new HttpException("Unexpected HTTP status " + status + ": " + post.getStatusText());
            }
            
            
        } catch(PgMenException pgE){
            throw pgE;
        }catch (Throwable t){ // Everything to a Phase generic PgMen level
            Throwable origT = t;
            if( t instanceof Exception ) {
                Exception e = (Exception) t;
                // Be sure not to lose messages!  Trace logs are lost from
                // trying to log messages
                do{
                    LOG_RES.logger().error("0205.0730", e.getMessage());

                    // IF this can be reduced to a MessagingException with a Nested Exception
                    // THEN the original and next exceptions need to be logged.
                    Exception nextE = null;
                    if (e instanceof MessagingException){
                        nextE = ((MessagingException)e).getNextException();
                    }
                    // Ok, log all possible exceptions BEFORE trying to log a trace
                    if( nextE == null ){
                        origT = e;
                    }
                    e = nextE;
                }while( e != null );
            }
            // Whatever, log, and propagate the original exception
            LOG_RES.logger().error("0205.0730", new Object[]{origT.getMessage()}, origT);
            // Every other failure reaches the caller as a PgMenException with its cause attached.
            throw new PgMenException(BUNDLE_NAME, "0205.0730", new Object[]{origT.getMessage()}, origT, CLASS_LOADER);

        } finally {
            // Releases the connection whether or not the post succeeded.
            if (post != null) {
                post.releaseConnection();
            }
        }
    }
    
    
    private synchronized String getESUrl(ESEvent event){
        StringBuilder builder = new StringBuilder();
    
        builder.append(esPublisher.getProtocol());
        builder.append("://");
        builder.append(esPublisher.getHostName());
        builder.append(":");
        builder.append(esPublisher.getPort());
        builder.append("/");
        builder.append(getIndexName());
        builder.append("/");
        builder.append(event.getTypeName());
        builder.append("/");
        
        return builder.toString();  
    }

    
    public void setIndexName (String indexName) {
        this.indexName = indexName;
    }
    
    
    public String getIndexName () {
        return indexName;
    }
    
   
}
