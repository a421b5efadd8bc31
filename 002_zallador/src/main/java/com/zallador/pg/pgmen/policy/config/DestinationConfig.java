package com.zallador.pg.pgmen.policy.config;

import java.io.Serializable;

/**
 * Base for one reporting destination. The type is fixed at construction and is the key under which
 * PolicyInfo stores it.
 */
public abstract class DestinationConfig implements Serializable {

  private static final long serialVersionUID = 1L;


  protected PayloadType _includeRequestPayload = null;
  protected PayloadType _includeResponsePayload = null;
  protected PayloadType _includeRequestHeaders = null;
  protected PayloadType _includeResponseHeaders = null;
  protected DestinationConfigType _type = null;

  /**
   * Subclasses pass their own constant, and the type is never changed afterwards.
   */
  protected DestinationConfig(DestinationConfigType inType) {
    _type = inType;
  }

  public DestinationConfigType getConfigType() {
    return _type;
  }


  public PayloadType getIncludeRequestPayload() {

    // A null setting is read as NONE and written back, so later reads and equals see NONE.
    if (_includeRequestPayload == null) {
      _includeRequestPayload = PayloadType.NONE;
    }
    return _includeRequestPayload;

  }

  public void setIncludeRequestPayload(PayloadType includeRequestPayload) {
    _includeRequestPayload = includeRequestPayload;
  }



  public PayloadType getIncludeResponsePayload() {

    if (_includeResponsePayload == null) {
      _includeResponsePayload = PayloadType.NONE;
    }
    return _includeResponsePayload;

  }


  public void setIncludeResponsePayload(PayloadType includeResponsePayload) {
    _includeResponsePayload = includeResponsePayload;
  }

  /**
   * Gets the IncludeRequestHeaders attribute of this destination config
   *
   * @return The IncludeRequestHeaders value
   */
  public PayloadType getIncludeRequestHeaders() {
    if (_includeRequestHeaders == null) {
      _includeRequestHeaders = PayloadType.NONE;
    }
    return _includeRequestHeaders;
  }

  /**
   * Sets the IncludeRequestHeaders attribute of this destination config
   *
   * @param includeRequestHeaders The new IncludeRequestHeaders value
   */
  public void setIncludeRequestHeaders(PayloadType includeRequestHeaders) {
    _includeRequestHeaders = includeRequestHeaders;
  }

  /**
   * Gets the includeResponseHeaders attribute of this destination config
   *
   * @return The includeResponseHeaders value
   */
  public PayloadType getIncludeResponseHeaders() {
    if (_includeResponseHeaders == null) {
      _includeResponseHeaders = PayloadType.NONE;
    }
    return _includeResponseHeaders;
  }

  /**
   * Sets the includeResponseHeaders attribute of this destination config
   *
   * @param includeResponseHeaders The new includeResponseHeaders value
   */
  public void setIncludeResponseHeaders(PayloadType includeResponseHeaders) {
    _includeResponseHeaders = includeResponseHeaders;
  }

  @Override
  public boolean equals(Object o) {

    // Only the type and the four payload and header settings are compared. Subclass fields, such
    // as policy action ids, take no part.
    if (o instanceof DestinationConfig) {
      // Every field here is an enum, so == compares them. The getters map null to NONE before
      // comparing.
      return ((DestinationConfig) o).getConfigType() == getConfigType()
          && ((DestinationConfig) o).getIncludeRequestPayload() == getIncludeRequestPayload()
          && ((DestinationConfig) o).getIncludeResponsePayload() == getIncludeResponsePayload()
          && ((DestinationConfig) o).getIncludeRequestHeaders() == getIncludeRequestHeaders()
          && ((DestinationConfig) o).getIncludeResponseHeaders() == getIncludeResponseHeaders();

    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the five fields in this order with multiplier 31, and a null type counts as 0. It
    // reads the four settings through the defaulting getters, as equals does.
    int result = getIncludeRequestPayload().hashCode();
    result = 31 * result + getIncludeResponsePayload().hashCode();
    result = 31 * result + getIncludeRequestHeaders().hashCode();
    result = 31 * result + getIncludeResponseHeaders().hashCode();
    result = 31 * result + (_type != null ? _type.hashCode() : 0);
    return result;
  }

}
