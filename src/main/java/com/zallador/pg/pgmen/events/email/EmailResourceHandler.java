/*
 * Bean holding a map from MIME type string to the suffix that BaseEmailFormatter.getMTSuffix
 * returns; the map is null until it is set through its setter.
 */
package com.zallador.pg.pgmen.events.email;

import java.util.Map;

/**
 * Types the resources and provides information on the mime types.
 */
public class EmailResourceHandler
{
  public static final String BEAN_NAME = "EmailResourceHandler";
  
  protected Map<String, String> _resourceMimeTypes = null;
  
  public EmailResourceHandler()
  {
  }

  public Map<String, String> getResourceMimeTypes()
  {
    return _resourceMimeTypes;
  }

  public void setResourceMimeTypes(Map<String, String> mimeTypes)
  {
    _resourceMimeTypes = mimeTypes;
  }
  
}
