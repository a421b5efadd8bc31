package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.policy.IntervalManager;

/**
 *
 * Creates an EventMarker for any IPolicyInfo
 * 
 **/
public class EventMarkerFactory
{
  public final static String BEAN_NAME = "eventMarkerFactory";

  /**
   * Lazily created by inst() or installed by init(); destroy() clears it so the next inst() builds
   * a new instance.
   */
  private static EventMarkerFactory _me = null;

  /**
   * Off until setEventMarkerEnabled(true); nothing in this class reads it besides the accessor.
   */
  protected boolean eventMarkerEnabled = false; 


  /**
   * Get the singleton instance
   */
  public static EventMarkerFactory inst( )
   {
      if ( _me == null )
      {
         _me = new EventMarkerFactory( );
      }
      return _me;
   }

  /**
   * Create an EventMarker from an IPolicyInfo.
   * The EventMarker will be associated with the provided policy, and can be
   * related to the policy to get exact detail about how an event was
   * emitted.
   * 
   */
  public EventMarker createMarker( IPolicyInfo policyInfo ) {
    // The cluster member and cycle tick come from CacheManager and IntervalManager at call time,
    // so both singletons must be available.
    EventMarker marker = null;
    marker = new EventMarker( );
    marker.setClusterMember( CacheManager.inst().getLocalMemberName() );
    marker.setCycleTick( IntervalManager.inst().getCurrentInterval() );
    marker.setRuntimePolicyName( policyInfo.getReportName() );
    marker.setServiceName( policyInfo.getServiceName( ) );
    return marker;
  }

  /**
   * Create a synthetic marker from the given service and policy names.
   */
  public EventMarker createMarker( String serviceName, String policyName) {
    EventMarker marker = null;
    marker = new EventMarker( );
    marker.setClusterMember( CacheManager.inst().getLocalMemberName() );
    marker.setCycleTick( IntervalManager.inst().getCurrentInterval() );
    marker.setRuntimePolicyName( policyName );
    marker.setServiceName( serviceName);
    return marker;
  }

  private EventMarkerFactory( ) {
  }
  
  public boolean isEventMarkerEnabled(){
    return this.eventMarkerEnabled;
  }
  
  public void setEventMarkerEnabled(boolean isEnabled){
    this.eventMarkerEnabled = isEnabled;
  }
  
  /**
   * Called when the factory is run as the bean named BEAN_NAME, so that instance becomes the one
   * inst() returns.
   */
  public void init( ) {
    _me = this;
  }

  public void destroy( ) {
    _me = null;
  }
}// class EventMarkerFactory
