package com.zallador.pg.pgmen.policy.config;

import java.util.Observer;

public class ObjectDestinationConfig extends DestinationConfig {
	// definition of serialVersionUID
	private static final long	serialVersionUID	= 1L;

	/**
	 * Observer is not Serializable, so serializing this config with a non-serializable callback
	 * set throws NotSerializableException.
	 */
	private Observer i_callback = null;

	/**
	 * Constructor for objects of type ObjectDestinationConfig.
	 */
	public ObjectDestinationConfig() {
		super(DestinationConfigType.OBJECT);
	}

  /**
   * Sets the callback that will receive the notification (update call).
   *
   * @param observer message handler
   */
  public void setCallback(Observer observer) {
    this.i_callback = observer;
  }
    
  /**
   * Gets the callback that will receive the notification (update call).
   * 
   * @return callback message handler
   */
  public Observer getCallback() {
    return this.i_callback;
  }      
}
