package com.zallador.pg.pgmen.events.email;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *  This class provides a representation of an EMail. An EMail message may
 *  contain other entities such as attachments or serializableResources in
 *  addition to the plain message body to achieve true MIME support.
 */
public class EmailMessage implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  protected String _subject = null;
  protected String _messageBody = null;
  /**
   * Stored as passed to setRecipients; null until set.
   */
  protected List<String> _recipients = null;
  protected String _from = null;
  List<EmailResource> _resources = null;
  
  public EmailMessage()
  {
    
  }
  
  /** 
   * Gets the subject of the EMail.
   * @return  The subject
   */
  public String getSubject()
  {
    return _subject;
  }
  
  /** 
   * Sets the subject of the EMail. 
   * @param   subject The subject
   */
  public void setSubject(String subject)
  {
    _subject = subject;
  }
  
  /** 
   * Gets the message text
   * @return The message text
   */
  public String getMessageBody()
  {
    return _messageBody;
  }
  
  /** 
   * Sets the message text
   * @param message The message text
   */
  public void setMessageBody(String message)
  {
    _messageBody = message;
  }
  
  /** 
   * Gets the recipients (To) of the EMail
   * @return The list of e-mail addresses of the recipients
   */
  public List<String> getRecipients()
  {
    return _recipients;
  }
  
  /**
   * Sets the recipients (To) of the EMail 
   * @param recipients The list of e-mail addresses of the recipients
   */
  public void setRecipients(List<String> recipients)
  {
    _recipients = recipients;
  }
  
  /**
   * Gets the originator (From) of the EMail
   * @return The e-mail address of the originator
   */
  public String getFrom()
  {
    return _from;
  }
  
  /**
   * Sets the originator (From) of the EMail
   * @param from The e-mail address of the originator
   */
  public void setFrom(String from)
  {
    _from = from;
  }

  /**
   * Gets the email resources.
   * @return List of <code>EmailResource</code>s.
   */
  public List<EmailResource> getResources()
  {
    // Creates the list on first call, so callers can add resources to the returned list directly.
    // It is the stored list, not a copy.
    if (_resources == null )
      _resources = new ArrayList<EmailResource>();
    return _resources;
  }
  
  /**
   * Sets the email resources.
   * @param resources List of <code>EmailResource</code>s.
   */
  public void setAttachments(List<EmailResource> resources)
  {
    // Replaces the resource list with the one passed in, stored as is. Passing null makes the next
    // getResources call start a new empty list.
    _resources = resources;
  }
}
