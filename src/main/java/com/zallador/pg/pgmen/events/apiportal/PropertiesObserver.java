package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.integration.deployment.cluster.BaseClusterDeploymentHelper;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.PasswordFilter;
import com.zallador.pg.util.PropertyUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

/**
 * Observer for API Portal properties in pg-config. Listens for updates to pg-config, and will make updates to
 * API Portal specific properties when needed.
 */
public class PropertiesObserver
  implements Observer
{

    //*******************************************************************************************************************
    //                                   C O N S T A N T S
    //*******************************************************************************************************************

    private static final PGLoggingResources LOG_RES = new PGLoggingResources( PropertiesObserver.class, 
                                                                             PGLoggingResources.LoggingFacility.MEN_EVENTS ); 
  /** ArrayList containing error messages to be reported without stopping program execution **/
  private ArrayList<String> errorMsgs;  
  
  // Constants identifying param names in pg-config.properties
  public static final String LC_EVT_PUB   = "pg.apiportal.PgMenConfiguration.publishLifeCycleEvents";
  public static final String ERR_EVT_PUB  = "pg.apiportal.PgMenConfiguration.publishErrorEvents"; 
  public static final String PV_EVT_PUB   = "pg.apiportal.PgMenConfiguration.publishPolicyViolationEvents"; 
  public static final String REPORT_INTERVAL = "pg.apiportal.PgMenConfiguration.reportInterval"; 
  public static final String PERF_ENBLD       = "pg.apiportal.PgMenConfiguration.perfDataEnabled"; 
    
    private APIPortalPublisher portalPublisher;
    
    private BaseClusterDeploymentHelper deploymentHelper;
    
    private Locale locale = null;
    
    //*******************************************************************************************************************
    //                   I N S T A N C E   M E T H O D S
    //*******************************************************************************************************************


    /**
     * Initializes this observer. Creates the error message list and the cluster deployment helper.
     */
    public void init()
    {
        errorMsgs = new ArrayList<String>(); 
        deploymentHelper = new BaseClusterDeploymentHelper();
    }


    /**
     * Does nothing.
     */
    protected void shutdown()
    {
    }
    
    


    /* (non-Javadoc)
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    public void update(Observable inSender, Object inParams)
    {
        // verify sender is of type IPropertiesManagerWithMessages
        if ( false == inSender instanceof IPropertiesManagerWithMessages )
        {
            // A sender of any other type gets no update and no messages, because messages can only
            // be handed back through IPropertiesManagerWithMessages.
            LOG_RES.logger().error( "0030.0092", inSender );
            
            return;
        }
        
        // Runs the update before draining errorMsgs, so messages it adds (such as a non-Properties
        // argument) reach the sender in this same call.
        update( inParams );
        
        IPropertiesManagerWithMessages mgr = (IPropertiesManagerWithMessages)inSender;

        // errorMsgs is created in init(), so init() must run before the first update.
        if ( errorMsgs.size() > 0 )
        {
            Iterator<String> msgIter = errorMsgs.iterator();
            String           nextMsg = null;

            while ( msgIter.hasNext() )
            {
                nextMsg = msgIter.next();
                
                mgr.addMessage( nextMsg );
            }

            // Cleared after copying so the same messages are not reported again on the next
            // update.
            errorMsgs.clear();
        }  
    }  
    
    
    /**
     * Looks up the API Portal publisher bean once and caches it.
     * 
     * @return the API Portal publisher, or null if the bean is not an APIPortalPublisher.
     */
    public APIPortalPublisher getAPIPortalBean()
    {
        // The reference is kept only once a publisher is found; after a failed lookup it stays
        // null and the next call looks the bean up again.
        if ( portalPublisher == null )
        {
            Object   bean = ConfigUtil.getInstance().getBean( "APIPortalPublisher" );
            if ( bean instanceof APIPortalPublisher )
            {
                portalPublisher = (APIPortalPublisher) bean;
                if ( LOG_RES.logger().isDebugEnabled() )   
                {
                    LOG_RES.logger().debug( "0030.0091", bean );
                }
            }
            else
            {
                LOG_RES.logger().error( "0030.0099", bean );
            }
        }
        
        return portalPublisher;
    }
    

    /**
     * Updates the API Portal specific props  in pg-config with the values in the supplied properties object.
     * 
     * @param inParams Object containing a Properties object that has new config info points in
     *        pg-config.properties.
     */
    public void update(Object inParams)
    {
      // If the parameter is a Properties object, compare its API Portal values with the publisher's
      //   current values and apply any changes.
      if ( inParams instanceof Properties )
      {
        Properties inProps = (Properties)inParams;
        
        // The locale is kept on the instance so the error message built in the else branch below
        // is localized for this update.
        this.locale = PropertyUtils.getLocaleFromProps( inProps );
        
        // Create an instance of a helper class that encapsulates property values from 
        //   the newly updated pg-config.properties file.
        ObserverProps newLocalProps = extractIncomingProps( inProps );
        
        // Create an instance of the helper class that encapsulates property values
        //   from the persistent agent publisher.
        ObserverProps originalPublisherProps = extractPublisherProps();
        
        // Do not continue if none of the properties relevant to API Portal were set.
        if (  paramValuesPresent( newLocalProps ))
        {
            // The full Properties object is passed on because the perf data flag is written back
            // into it after the publisher is updated.
            update( inProps, newLocalProps, originalPublisherProps );
        }
        else
        {
            // None of the API Portal related properties are set.
            LOG_RES.logger().debug( "0030.0114" );
        }
      }
      else
      {
          // The same parameters go to the log and to the user-facing message so both name the
          // rejected argument.
          Object [] params = {inParams};
          LOG_RES.logger().error( "0030.0094", params );
          LocalizedMessage msg = LOG_RES.newMessage( "0030.0094", params);
          errorMsgs.add( msg.getMessage( locale ) );
      }
    }
    
    
    /**
     * Once the values in the two helper objects have been validated, update the
     *   persistent agent with any values that have changed.
     * 
     * @param inProps The complete properties from pg-config-properties.
     * @param inNewProps Values from pg-config.properties related to API Portal.
     * @param inOrigProps Values from current persistent agent settings.
     */
    private void update( Properties inProps, ObserverProps inNewProps, ObserverProps inOrigProps )
    {

        if ( LOG_RES.logger().isTraceEnabled() )
        {
            String props = PropertyUtils.toString(inProps, new PasswordFilter( ));

            LOG_RES.logger().trace( "0030.0136",  
                 new Object[] { "current pg-config.properties: " + props,
                                inNewProps.dump( "incoming props" ),
                                inOrigProps.dump( "original props" ),
                               PropertyUtils.NL 
                              });
        }
        
        // If any of the values for the interesting properties
        //   from pg-config.properties are different from the 
        //   current persistent agent properties, then update.
        if ( paramValuesChanged( inNewProps, inOrigProps ) )
        {
            // Runs before the write-back below so PERF_ENBLD carries the publisher's value after
            // the update.
            saveUpdatedProps(inNewProps, inOrigProps);
            // Overwrites the incoming perf data entry with the publisher's flag as a string, e.g.
            // "true" or "false".
            inProps.setProperty(PERF_ENBLD, String.valueOf(getAPIPortalBean().isPdEnabled()));
            if (CacheManager.isClusterMember()) { // reload the API Portal communication into the cache only in cluster mode
               deploymentHelper.loadAPIPortalCommunicationIntoCache();
            }
        }
        else
        {
            LOG_RES.logger().debug( "0030.0101" );
        }
    
    }


    /**
     * Extract property values that are relevant to API Portal
     *   from the supplied Properties object.
     *   
     * @param inProps Properties just updated in MEN.
     * 
     * @return ObserverProps object encapsulating 5 values that are
     *         of interest to the API Portal publisher.
     */
    private ObserverProps extractIncomingProps(Properties inProps)
    {
        ObserverProps returnProps = new ObserverProps();
        returnProps.publishErrorEvents            = extractBooleanValue( inProps, ERR_EVT_PUB );
        returnProps.publishLifecycleEvents        = extractBooleanValue( inProps, LC_EVT_PUB );
        returnProps.publishPolicyViolationEvents  = extractBooleanValue( inProps, PV_EVT_PUB );
        returnProps.enablePerfData                = extractBooleanValue ( inProps, PERF_ENBLD );
        // Yields -1 when the key is absent or not an integer.
        returnProps.perfDataInterval              = extractReportingIntervalProp( inProps );
        
        return returnProps;
    }

    
    /**
     * Check to see if any of the 5 properties relevant to API Portal are set. Return 
     *   false if none of them are set.
     * 
     * @param inProps ObserverProps helper object.
     * @return If any one of the 5 values are set, returns true. Otherwise, false.
     */
    private boolean paramValuesPresent(ObserverProps inProps)
    {
        boolean pubErrEvtPresent = (inProps.publishErrorEvents           != null);
        boolean pubLCEvtPresent  = (inProps.publishLifecycleEvents       != null);
        boolean pubPVEvtPresent  = (inProps.publishPolicyViolationEvents != null);
        boolean perfPubPresent   = (inProps.enablePerfData               != null);
        // Only the -1 marker counts as absent here; a parsed negative such as -5 counts as
        // present, but updatedValue(int) then ignores it.
        boolean intervalPresent  = (inProps.perfDataInterval             != -1);
        return pubErrEvtPresent || pubLCEvtPresent ||  pubPVEvtPresent || perfPubPresent || intervalPresent;
    }

    
    /**
     * Check to see if any of the current API Portal properties are different 
     *   from the incoming props.
     *   
     * @param inNewProps Values from MEN pg-config.properties related to API Portal.
     * @param inOrigProps Values from current persistent agent settings related to API Portal.
     * @return true if any of the values are different, otherwise false.
     */
    private boolean paramValuesChanged(ObserverProps inNewProps, ObserverProps inOrigProps)
    {
        // Every comparison runs even when an earlier one is already true; the results are combined
        // only in the return.
        boolean perfPubUpdated           = updatedValue( inNewProps.enablePerfData,            inOrigProps.enablePerfData  );
        boolean intervalUpdated          = updatedValue( inNewProps.perfDataInterval,          inOrigProps.perfDataInterval);
        boolean pubErrEvntUpdated        = updatedValue( inNewProps.publishErrorEvents,        inOrigProps.publishErrorEvents );
        boolean pubLCEvntUpdated         = updatedValue( inNewProps.publishLifecycleEvents,    inOrigProps.publishLifecycleEvents );
        boolean pubPVEvntUpdated         = updatedValue( inNewProps.publishPolicyViolationEvents, inOrigProps.publishPolicyViolationEvents );
        
        return perfPubUpdated || intervalUpdated || pubErrEvntUpdated || pubLCEvntUpdated || pubPVEvntUpdated;
    }
    
    
    /**
     * Update the persistent agent object with any values that
     *   changed from MEN pg-config.properties.
     * 
     * @param inNewProps Values from pg-config.properties related to API Portal.
     * @param inOrigProps Values from current persistent agent settings
     */
    private void saveUpdatedProps( ObserverProps inNewProps, ObserverProps inOrigProps )
    {
      updateErrorEventsPublish(inNewProps, inOrigProps );
      updateLifecycleEventsPublish(inNewProps, inOrigProps );
      updatePolicyViolationEventsPublish(inNewProps, inOrigProps );
      // Applies the perf data flag as well as the interval.
      updateReportInterval(inNewProps, inOrigProps);
    }
    
   
    /**
     * Helper class designed to store 5 properties from the pg-config.properties configuration file
     *   that are relevant to the API Portal Agent web service publisher. 
     * 
     * A null Boolean value means the property is not specified in pg-config.properties.
     *   If perfDataInterval is set to values less than 0, then this is equivalent to no interval
     *   being set.  
     */
    static class ObserverProps
    {
        /**
         * A null Boolean means the key was missing from the incoming properties, or its value was
         * neither a Boolean nor a String.
         */
        Boolean      enablePerfData               = null;
        Boolean      publishErrorEvents           = null;
        Boolean      publishLifecycleEvents       = null;
        Boolean      publishPolicyViolationEvents = null;
        /**
         * -1 is the same marker as DEFAULT_INT_PROP_VALUE.
         */
        int          perfDataInterval             = -1;
        
        String dump( String inLabel )
        {
            StringBuilder buff = new StringBuilder();
            
            buff.append( inLabel ).append( NL );
            buff.append( "....publishErrorEvents: " ).append( this.publishErrorEvents ).append( NL );
            buff.append( "....publishLifecycleEvents: " ).append( this.publishLifecycleEvents ).append( NL );
            buff.append( "....publishPolicyViolationEvents: " ).append( this.publishPolicyViolationEvents ).append( NL );
            buff.append( "..enablePerfData: " ).append( this.enablePerfData ).append( NL );
            buff.append( "..perfDataInterval: ").append( normalize( this.perfDataInterval ) ).append( NL );
            
            return buff.toString();
        }   
        
        String normalize( String inStr )
        {
            return inStr == null ? "not set" : inStr;
        }
        
        String normalize( int inVal )
        {
            // Any negative prints as "not set", e.g. -1 gives "not set" and 30 gives "30".
            return inVal < 0 ? "not set" : String.valueOf( inVal );
        }
    }
    
    /** 
     * Helper routine to extract a Boolean param from a properties object.
     * If inKey parameter not found in the properties object or maps to
     *   neither a Boolean nor a String, then return null.
     * @param inProps The property object.
     * @param inKey Key name to search for.
     * 
     * @return Boolean value from the map or null if key not found or maps to another type
     */
    private Boolean extractBooleanValue(Properties inProps, String inKey)
    {
        Boolean rc = null;
        
        if (inProps.containsKey( inKey ))
        {
            Object flagObj = inProps.get( inKey );
            
            if ( flagObj instanceof Boolean )
            {
                rc = (Boolean)flagObj;
            }
            else if ( flagObj instanceof String )
            {
                // Only "true", in any case, gives TRUE; any other string, such as "yes", "1" or
                // "", gives FALSE rather than null.
                rc = Boolean.valueOf( (String)flagObj );
            }
        }
        
        return rc;
    }

    /** 
     * Helper routine to extract the interval integer from a properties object.
     * If REPORT_INTERVAL param not found in the properties object or is not a number, return -1.
     * 
     * @param inProps The property object.
     * 
     * @return int value from the map or -1 if key not found or not a number
     */
    private int extractReportingIntervalProp(Properties inProps)
    {
        int rc = DEFAULT_INT_PROP_VALUE;
        
        if (inProps.containsKey( REPORT_INTERVAL ))
        {
            // getProperty returns null when the stored value is not a String; parseInt(null)
            // throws NumberFormatException, so that case also ends at -1.
            String intervalString = inProps.getProperty( REPORT_INTERVAL );
            try
            {
                // No trimming is done, so " 30" fails to parse and yields -1.
                rc = Integer.parseInt( intervalString );
            }
            catch (NumberFormatException nfe)
            {
                LOG_RES.logger().warn( "0030.0109", intervalString);
                rc = DEFAULT_INT_PROP_VALUE;
            }
        }
        
        return rc;
    }

    /** 
     * Extract values for the 5 properties that are relevant to the API Portal
     *   Agent web service publisher.
     * 
     * @return          ObserverProps containing values for the 5 properties.
     */
    private ObserverProps extractPublisherProps()
    {
        ObserverProps returnProps = new ObserverProps();
        // getAPIPortalBean() caches the publisher after the first successful lookup, so these
        // repeated calls look it up at most once.
        returnProps.publishErrorEvents           = getAPIPortalBean().isPubErrorEventsEnabled();
        returnProps.publishLifecycleEvents       = getAPIPortalBean().isPubLifecycleEventsEnabled();
        returnProps.publishPolicyViolationEvents = getAPIPortalBean().isPubPolicyViolationEventsEnabled();
        returnProps.enablePerfData               = getAPIPortalBean().isPdEnabled();
        returnProps.perfDataInterval             = getAPIPortalBean().getReportInterval();
        
        return returnProps;
    }

    /**
     * Helper method to evaluate Boolean objects. Returns true if inBool 
     *   is not null and maps to true
     * 
     * @param inBool Object to test.
     * @return true if inBool is not null and inBool maps to true.
     */
    private static boolean notNullAndTrue( Boolean inBool )
    {
      return ( ( inBool != null ) && inBool ) ? true : false;
    }
    
    
    /**
     * Method to determine if a configuration property has changed.
     * The property is based on the supplied previous value and the new value.
     * 
     * @param inNewValue Value just read from pg-config.properties
     * @param inOldValue Current persistent agent property value
     *
     * @return true if the two Boolean params are different in any way.
     */
    private boolean updatedValue( Boolean inNewValue, Boolean inOldValue )
    {
        // An absent value on both sides counts as unchanged.
        if (inNewValue == null && inOldValue == null)
        {
            return false;
        }
        else if (inNewValue == null || inOldValue == null) // we already know that not both are null
        {
            // One side set and the other absent counts as a change.
            return true;
        }

        // both are non-null
        return ! inNewValue.booleanValue( ) == inOldValue.booleanValue( );
    }
    
    /**
     * Method to determine if a configuration property has changed.
     * The property is based on the supplied previous value and the new value.
     * 
     * @param inNewValue Value just read from pg-config.properties
     * @param inOldValue Current persistent agent property value
     *
     * @return true if the new value is set (not negative) and differs from the old value.
     */
    private boolean updatedValue( int inNewValue, int inOldValue )
    {
        // A negative incoming interval means not set and never counts as a change, whatever the
        // current value.
        if ( inNewValue < 0 )
            return false;
    
        // Example: new 60 and old 30 give true; new 30 and old 30 give false.
        return ( inNewValue != inOldValue );
    }
    
    /**
     * Helper to encapsulate logic determining if configuration 
     *   param should be updated.
     *   
     * @param newValue Incoming value
     * @param oldValue Current persistent agent setting
     * @return true if the incoming value differs from the current
     * persistent agent setting; otherwise false.
     */
    private boolean needToSet( Boolean newValue, Boolean oldValue)
    {
      return updatedValue( newValue,  oldValue );
    }


    /**
     * Set the performance data publisher flag using the incoming ObserverProps 
     *     parameter only if the incoming value is recognized.
     *     
     * @param inProps Contains new value for performance data flag.
     */
    private void updatePerfDataFlag(ObserverProps inProps)
    {
        // A missing flag leaves the publisher setting as it is.
        if ( inProps.enablePerfData != null )
        {
            boolean newFlagValue = inProps.enablePerfData.booleanValue();
            getAPIPortalBean().setPdEnabled( newFlagValue );
        }
    }

    /**
     * Set the interval between performance report pushes.
     * 
     * @param inProps Contains new value for performance report interval.
     */
    private void updatePerfDataInterval(ObserverProps inProps)
    {
        // Only positive intervals are written; 0 and the -1 marker leave the publisher's interval
        // unchanged.
        if ( inProps.perfDataInterval > 0 )
        {
            getAPIPortalBean().setReportInterval( inProps.perfDataInterval );
        }
    }
    
    /**
     * Update performance data flag and report interval from the incoming values.
     * 
     * @param inNewProps Contains new values for these properties
     * @param inOrigProps Contains original values for these properties
     */
    private void updateReportInterval(ObserverProps inNewProps, ObserverProps inOrigProps)
    {
            updatePerfDataFlag( inNewProps );
            updatePerfDataInterval( inNewProps );
    }
    
    
    /**
     * Update publish error event setting if it has changed.
     * 
     * @param inNewProps Contains new values for these properties
     * @param inOrigProps Contains original values for these properties
     */
    private void updateErrorEventsPublish(ObserverProps inNewProps, ObserverProps inOrigProps )
    {
      // Checked only when the JVM runs with assertions enabled.
      assert getAPIPortalBean() != null;

      Boolean needToSet = needToSet( inNewProps.publishErrorEvents, 
                                     inOrigProps.publishErrorEvents
                                   );
                               
      if (needToSet)
      {
        // When the key is missing from the incoming properties but the publisher has a value,
        // needToSet is true and the flag is turned off rather than left as it is.
        Boolean newValue = inNewProps.publishErrorEvents == null ? Boolean.FALSE : inNewProps.publishErrorEvents;
        getAPIPortalBean().setPubErrorEventsEnabled(newValue);
      }
    }

    
    /**
     * Update publish lifecycle event setting if it has changed.
     * 
     * @param inNewProps Contains new values for these properties
     * @param inOrigProps Contains original values for these properties
     */
    private void updateLifecycleEventsPublish(ObserverProps inNewProps, ObserverProps inOrigProps )
    {
      assert getAPIPortalBean() != null;

      Boolean needToSet = needToSet( inNewProps.publishLifecycleEvents, 
                                     inOrigProps.publishLifecycleEvents
                                   );
                               
      if (needToSet)
      {
         // A missing key turns the flag off, the same as for error events.
         Boolean newValue = inNewProps.publishLifecycleEvents == null ? Boolean.FALSE : inNewProps.publishLifecycleEvents;
               
        getAPIPortalBean().setPubLifecycleEventsEnabled(newValue);
      }
    }

    
    /**
     * Update publish policy violation setting if changed.
     * 
     * @param inNewProps Contains new values for these properties
     * @param inOrigProps Contains original values for these properties
     */
    private void updatePolicyViolationEventsPublish(ObserverProps inNewProps, ObserverProps inOrigProps )
    {
      assert getAPIPortalBean() != null;

      Boolean needToSet = needToSet( inNewProps.publishPolicyViolationEvents, 
                                     inOrigProps.publishPolicyViolationEvents
                                   );
                               
      if (needToSet)
      {
          // A missing key turns the flag off, the same as for error events.
          Boolean newValue = inNewProps.publishPolicyViolationEvents == null ? Boolean.FALSE : inNewProps.publishPolicyViolationEvents;
          
        getAPIPortalBean().setPubPolicyViolationEventsEnabled(newValue);
      }
    }


    private static final String NL     = System.getProperty("line.separator");
    /**
     * Marks an integer property as not set; parse failures fall back to it as well.
     */
    private static final int    DEFAULT_INT_PROP_VALUE = -1;

}
