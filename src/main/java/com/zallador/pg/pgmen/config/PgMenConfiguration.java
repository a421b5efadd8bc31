package com.zallador.pg.pgmen.config;

/**
 * PgMenConfiguration is a Singleton class that holds data required by the PG
 * MEN component
 */

public class PgMenConfiguration
{

   /**
    * Lazily created shared instance. It is reset to null by destroy.
    */
   private static PgMenConfiguration _me = null;

   /**
    * Defaults that apply until a setter overrides them: report interval 10, tick interval 60,
    * performance data collection off, and no lifecycle, error or policy-violation events
    * published.
    */
   protected int _reportInterval = 10;
   protected boolean _pdCollectionEnabled = false;
   protected boolean _lifeCycleEventPublished = false;
   protected boolean _errorEventPublished = false;
   protected boolean _policyViolationEventPublished = false;
   protected int _tickInterval = 60;


   /**
    * Synchronized so that concurrent first calls share one instance.
    */
   public static synchronized PgMenConfiguration inst()
   {
      if (_me == null)
      {
         _me = new PgMenConfiguration();
      }
      return _me;
   }


   // No initialization is needed for the Config bean
   public void init()
   {
   }


   // Releases the singleton instance
   public void destroy()
   {
      // After this, the next inst() call builds a fresh instance with the default values.
      // References obtained earlier still point to the old instance and keep its settings.
      _me = null;
   }


   public int getReportInterval()
   {
      return _reportInterval;
   }


   public void setReportInterval(int interval)
   {
      _reportInterval = interval;
   }

   public int getTickInterval()
   {
      return _tickInterval;
   }


   public void setTickInterval(int interval)
   {
      _tickInterval = interval;
   }

   public boolean isPdCollectionEnabled()
   {
      return _pdCollectionEnabled;
   }


   public void setPdCollectionEnabled(boolean pdCollect)
   {
      _pdCollectionEnabled = pdCollect;
   }


   /**
    * @return whether we want to publish all lifecycle events
    */
   public boolean isLifeCycleEventPublished()
   {
      return _lifeCycleEventPublished;
   }

   /**
    * @param inFlag - whether we want to publish all lifecycle events
    */
   public void setLifeCycleEventPublished(boolean inFlag)
   {
      _lifeCycleEventPublished = inFlag;
   }

   /**
    * @return true if error events are to be published
    */
   public boolean isErrorEventPublished()
   {
      return _errorEventPublished;
   }


   public void setErrorEventPublished(boolean inFlag)
   {
      _errorEventPublished = inFlag;
   }


   /**
    * @return true if policy violation events are to be published
    */
   public boolean isPolicyViolationEventPublished()
   {
      return _policyViolationEventPublished;
   }


   public void setPolicyViolationEventPublished(boolean inFlag)
   {
      _policyViolationEventPublished = inFlag;
   }

   /**
    * Which audit log event kinds are published. Like the other flags of this bean, they start
    * off (false) until the bean configuration sets them.
    */
   protected java.util.Set<String> _auditlogEventsPublished = new java.util.HashSet<String>();

   /**
    * Sets whether the audit log events of the given kind (e.g. "APIManagement") are published.
    */
   public void setAuditlogEventPublished(String inKind, boolean inFlag)
   {
      if (inFlag)
      {
         _auditlogEventsPublished.add(inKind);
      }
      else
      {
         _auditlogEventsPublished.remove(inKind);
      }
   }


   public boolean isAuditlogPromotionManagementEventPublished()
   {
      return _auditlogEventsPublished.contains("PromotionManagement");
   }


   public boolean isAuditlogAPIManagementEventPublished()
   {
      return _auditlogEventsPublished.contains("APIManagement");
   }


   public boolean isAuditlogPolicyManagementEventPublished()
   {
      return _auditlogEventsPublished.contains("PolicyManagement");
   }


   public boolean isAuditlogAliasManagementEventPublished()
   {
      return _auditlogEventsPublished.contains("AliasManagement");
   }


   public boolean isAuditlogApplicationManagementEventPublished()
   {
      return _auditlogEventsPublished.contains("ApplicationManagement");
   }


   public boolean isAuditlogPackageManagementEventPublished()
   {
      return _auditlogEventsPublished.contains("PackageManagement");
   }


   public boolean isAuditlogPlanManagementEventPublished()
   {
      return _auditlogEventsPublished.contains("PlanManagement");
   }


   public boolean isAuditlogApprovalManagementEventPublished()
   {
      return _auditlogEventsPublished.contains("ApprovalManagement");
   }


   public boolean isAuditlogUserManagementEventPublished()
   {
      return _auditlogEventsPublished.contains("UserManagement");
   }


   public boolean isAuditlogGroupManagementEventPublished()
   {
      return _auditlogEventsPublished.contains("GroupManagement");
   }


   public boolean isAuditlogAccessProfileManagementEventPublished()
   {
      return _auditlogEventsPublished.contains("AccessProfileManagement");
   }


   public boolean isAuditlogRuntimeDataManagementEventPublished()
   {
      return _auditlogEventsPublished.contains("RuntimeDataManagement");
   }


   public boolean isAuditlogAdministrationEventPublished()
   {
      return _auditlogEventsPublished.contains("Administration");
   }


   public boolean isAuditlogAccessControlListManagementEventPublished()
   {
      return _auditlogEventsPublished.contains("AccessControlListManagement");
   }


   public boolean isAuditlogRuleManagementEventPublished()
   {
      return _auditlogEventsPublished.contains("RuleManagement");
   }


   protected int _poolSize = 10;

   public int getSchemaValidationPoolSize()
   {
      return _poolSize;
   }

   public void setSchemaValidationPoolSize(int size)
   {
      this._poolSize = size;
   }


   /**
    * The quota survival interval, in seconds; a minute until set.
    */
   protected int _quotaSurvivalInterval = 60;

   public int getQuotaSurvivalInterval()
   {
      return _quotaSurvivalInterval;
   }

   public void setQuotaSurvivalInterval(int interval_in_seconds)
   {
      this._quotaSurvivalInterval = interval_in_seconds;
   }
}
