/*
 * Abstract email attachment or embedded resource that records a name and a content type, while
 * subclasses supply the DataSource that holds its bytes.
 */
package com.zallador.pg.pgmen.events.email;

import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.io.Serializable;

import javax.activation.DataSource;

/**
 * Represents an Email attachment or any other resource such as an image.
 */
public abstract class EmailResource implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(EmailSender.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
   
   protected String _resourceName = null;
   protected ResourceContentTypes _contentType = null;
   
   /**
    * Transient, so it is not written during serialization and is null in a deserialized copy.
    */
   protected transient DataSource _dataSource = null;
   
   EmailResource() {}
   EmailResource(String resourceName) { _resourceName = resourceName; }
   
   EmailResource(String resourceName, ResourceContentTypes contentType) 
   { 
     this(resourceName);
     _contentType = contentType;
   }
   
   abstract public DataSource getDataSource()throws IOException;
   
   public void setResourceName(String resourceName)
   {
     _resourceName = resourceName;
   }
   
   public String getResourceName()
   {
     return _resourceName;
   }
   
   /**
    * When the constructor did not set it, the content type is derived lazily from the data source
    * through the enum's valueOf and then cached. The data source's content type string must
    * therefore match a constant name exactly, or IllegalArgumentException is thrown.
    */
   public ResourceContentTypes getContentType() throws IOException
   {
     if (_contentType == null)
     {
       _contentType = ResourceContentTypes.valueOf(getDataSource().getContentType());
     }
     return _contentType;
   }
}
