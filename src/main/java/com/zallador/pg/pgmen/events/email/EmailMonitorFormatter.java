/*
 * Builds an EmailMessage for a monitor event. format picks a subject template and
 * createMessageBody picks a body template from configuration, and both choices depend on the
 * event's alert source and alert type. Templates may carry @-prefixed placeholders, which are
 * replaced with event values, and a missing or empty template falls back to a localized default
 * message. The recipients come from the SMTP destination config passed in.
 */
package com.zallador.pg.pgmen.events.email;

import com.zallador.pg.pgmen.events.AlertType;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGMonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.EmailConfig;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class EmailMonitorFormatter extends BaseEmailFormatter
{

  public static final String BEAN_NAME = "EmailMonitorFormatter";
  /**
   * Placeholder tokens that may appear in the configured body template; createMessageBody replaces
   * each one with the matching event value.
   */
  private static final String API_NAME_VAR = "@api_name";
  private static final String VERSION_VAR = "@version";
  private static final String OPERATION_RESOURCE_NAME_VAR = "@operation_resource_name";
  private static final String NATIVE_EP_VAR = "@native_endpoint";
  private static final String ACTION_TYPE_VAR = "@actionType";
  private static final String ALERT_MSG_VAR = "@alertMessage";
  private static final String ATTR_VAR = "@attribute";
  private static final String CONS_NAME_VAR = "@consumer_name";
  private static final String CONS_ID_VAR = "@consumer_ID";
  private static final String PA_NAME_VAR = "@policy_action_name";

  public EmailMonitorFormatter()
  {
    super(DestinationConfigType.SMTP, EventType.Monitor);
  }

  public Serializable format(Event inEvent, DestinationConfig inCfg)
  {
    EmailConfig smtpConfig = (EmailConfig) inCfg;
    // The casts assume the caller passes an EmailConfig and a PGMonitorEvent; any other type fails
    // with ClassCastException.
    PGMonitorEvent monEvent = (PGMonitorEvent) (Object) inEvent;

    EmailMessage eMsg = new EmailMessage();
    String monitorSubject = "";
    String alertSource = monEvent.getAlertSource();
    AlertType alertType = monEvent.getAlertType();

    // Three-way choice of the subject property: source Monitorpolicy with type Monitor reads
    // monitorSPSubject, Monitorpolicy with Sla reads monitorSLASubject, and every other
    // combination, including other sources, reads throttlingSubject.
    if ("Monitorpolicy".equals(alertSource) && "Monitor".equals(alertType.name()))
    {
      monitorSubject = (String) Utils.getConfigurationPropertyValue("emailDestinationConfig", "monitorSPSubject");
    }
    else if ("Monitorpolicy".equals(alertSource) && "Sla".equals(alertType.name()))
    {
      monitorSubject = (String) Utils.getConfigurationPropertyValue("emailDestinationConfig", "monitorSLASubject");
    }
    else
    {
      monitorSubject = (String) Utils.getConfigurationPropertyValue("emailDestinationConfig", "throttlingSubject");
    }

    String apiGWHostName = Utils.getApiGWHostName();

    // A null or empty configured subject is replaced by a localized default that takes the gateway
    // host name as its argument.
    if (monitorSubject == null || monitorSubject.isEmpty())
    {
      monitorSubject = LOG_RES.newMessage("0205.0361", new Object[]
          { apiGWHostName }).getMessage();
    }

    // Only the @apigateway_instance token is substituted in the subject, so "Alert on
    // @apigateway_instance" with host gw1 becomes "Alert on gw1"; body placeholders are not
    // applied here.
    if (monitorSubject != null && monitorSubject.contains("@apigateway_instance"))
    {
      monitorSubject = monitorSubject.replace("@apigateway_instance", apiGWHostName);
    }

    eMsg.setSubject(monitorSubject);
    eMsg.setMessageBody(createMessageBody(monEvent));
    eMsg.setRecipients(smtpConfig.getToEmailAddresses());

    return eMsg;
  }

  protected String createMessageBody(PGMonitorEvent monEvent)
  {
    String monitorContent = "";
    String modifiedContent = null;
    String consumerName = monEvent.getApplicationName();
    String consumerId = monEvent.getApplicationId();
    // An empty or null application name falls back to the unknown-consumer message, while the ID
    // falls back only when null, so an empty ID stays empty in the body.
    if (StringUtils.isEmpty(consumerName))
    {
      consumerName = UNKNOWN_CONSUMER.getMessage();
    }
    if (consumerId == null)
    {
      consumerId = UNKNOWN_CONSUMER_ID.getMessage();
    }

    String alertSource = monEvent.getAlertSource();
    AlertType alertType = monEvent.getAlertType();

    // Same three-way choice as in format, reading the monitorSPContent, monitorSLAContent or
    // throttlingContent property.
    if ("Monitorpolicy".equals(alertSource) && "Monitor".equals(alertType.name()))
    {
      monitorContent = (String) Utils.getConfigurationPropertyValue("emailDestinationConfig", "monitorSPContent");
    }
    else if ("Monitorpolicy".equals(alertSource) && "Sla".equals(alertType.name()))
    {
      monitorContent = (String) Utils.getConfigurationPropertyValue("emailDestinationConfig", "monitorSLAContent");
    }
    else
    {
      monitorContent = (String) Utils.getConfigurationPropertyValue("emailDestinationConfig", "throttlingContent");
    }

    // Without a template, the body is the localized default message, filled with the event fields
    // in the fixed argument order shown, with Utils.NL among them.
    if (monitorContent == null || monitorContent.isEmpty())
    {
      return LOG_RES.newMessage("0205.0362",
          new Object[]
            { monEvent.getAlertSource(), monEvent.getApiName(), monEvent.getAlertType(), monEvent.getMonitoredAttribute(), consumerName, monEvent.getDescription(), Utils.NL,
              monEvent.getOperationName(), monEvent.getTargetEPR(), consumerId, monEvent.getApiVersion() }).getMessage();
    }

    // Substitution chain: modifiedContent holds the text after earlier replacements, and each step
    // works on it when it is non-empty, otherwise on the original template. Each contains check is
    // made against the original template, and null event values become empty strings through
    // defaultString.
    if (monitorContent.contains(PA_NAME_VAR))
    {
      modifiedContent = monitorContent.replace(PA_NAME_VAR, StringUtils.defaultString(monEvent.getAlertSource()));
    }

    if (monitorContent.contains(API_NAME_VAR))
    {
      String value = StringUtils.defaultString(monEvent.getApiName());

      modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replace(API_NAME_VAR, value) : monitorContent.replace(API_NAME_VAR, value);

    }

    if (monitorContent.contains(VERSION_VAR))
    {
      String value = StringUtils.defaultString(monEvent.getApiVersion());

      modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replace(VERSION_VAR, value) : monitorContent.replace(VERSION_VAR, value);
    }

    if (monitorContent.contains(OPERATION_RESOURCE_NAME_VAR))
    {
      String value = StringUtils.defaultString(monEvent.getOperationName());

      modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replace(OPERATION_RESOURCE_NAME_VAR, value) : monitorContent.replace(OPERATION_RESOURCE_NAME_VAR, value);
    }

    if (monitorContent.contains(NATIVE_EP_VAR))
    {
      String value = StringUtils.defaultString(monEvent.getTargetEPR());

      modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replace(NATIVE_EP_VAR, value) : monitorContent.replace(NATIVE_EP_VAR, value);
    }

    if (monitorContent.contains(ACTION_TYPE_VAR))
    {
      // The action type value is the enum constant name of the alert type, for example Sla.
      String value = StringUtils.defaultString(monEvent.getAlertType().name());

      modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replace(ACTION_TYPE_VAR, value) : monitorContent.replace(ACTION_TYPE_VAR, value);
    }

    if (monitorContent.contains(ALERT_MSG_VAR))
    {
      String value = StringUtils.defaultString(monEvent.getDescription());

      modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replace(ALERT_MSG_VAR, value) : monitorContent.replace(ALERT_MSG_VAR, value);
    }

    if (monitorContent.contains(ATTR_VAR))
    {
      String value = StringUtils.defaultString(monEvent.getMonitoredAttribute());

      modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replace(ATTR_VAR, value) : monitorContent.replace(ATTR_VAR, value);
    }

    // The consumer name and ID here are the fallback-adjusted values computed at the start of the
    // method.
    if (monitorContent.contains(CONS_NAME_VAR))
    {
      String value = StringUtils.defaultString(consumerName);

      modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replace(CONS_NAME_VAR, value) : monitorContent.replace(CONS_NAME_VAR, value);
    }

    if (monitorContent.contains(CONS_ID_VAR))
    {
      String value = StringUtils.defaultString(consumerId);

      modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replace(CONS_ID_VAR, value) : monitorContent.replace(CONS_ID_VAR, value);
    }
    // When the template contains no placeholders, modifiedContent stays null and the template is
    // returned as is; for example "@api_name v@version" with API orders and version 2 yields
    // "orders v2".
    return (modifiedContent == null) ? monitorContent : modifiedContent;
  }
}
