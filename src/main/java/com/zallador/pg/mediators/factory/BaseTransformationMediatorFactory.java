/*
 * Builds a transformation mediator from a policy action's parameter tree. createMediator makes an
 * empty BaseTransformationMediator and passes it to createMediatorFromPolicyAction, which fills it
 * in place. That method turns each condition parameter into a TransformationConditionMediator
 * grouped under an AND or OR mediator. It gathers add-or-modify pairs, removals, HTTP method,
 * status code and status message into a TransformationConfiguration, then attaches optional
 * payload, XSLT and namespace settings. Last, it maps the action's template key to a stage key.
 * isAdvancedTransformation is a separate check over a list of child parameters and is not called
 * by the build path.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.scope.LogicalOperator;
import com.zallador.apigateway.runtime.provider.factory.convertors.OMElementConvertor;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.BaseTransformationMediator;
import com.zallador.pg.mediators.TransformationConditionMediator;
import com.zallador.pg.mediators.TransformationConfiguration;
import com.zallador.pg.mediators.routing.AndMediator;
import com.zallador.pg.mediators.routing.OrMediator;
import com.zallador.pg.mediators.variables.transformation.PayloadParamConfiguration;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;

public class BaseTransformationMediatorFactory extends PolicyActionMediatorFactory {
   /**
    * Logger resources for the policy management facility; in this class they are used only when
    * building the XSLT mediator fails.
    */
   private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(BaseTransformationMediatorFactory.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

   public BaseTransformationMediatorFactory() {
   }

   /**
    * The population step takes the mediator as an argument, so createMediatorFromPolicyAction can
    * fill any BaseTransformationMediator it is given, not only the one made here.
    */
   @Override
   public Mediator createMediator(PolicyAction action) {
      BaseTransformationMediator transformationMediator = new BaseTransformationMediator();
      this.createMediatorFromPolicyAction(action, transformationMediator);
      return transformationMediator;
   }

   /**
    * Fills the mediator in this order: logical condition mediator, transformation config, payload
    * and XSLT settings, namespaces, then template and stage keys. Each condition must carry
    * transformationVariable and transformationConditionOperator children with at least one value,
    * because their first value is read without checks.
    */
   protected void createMediatorFromPolicyAction(PolicyAction action, BaseTransformationMediator transformationMediator) {
      List<PolicyActionParameter> parameters = action.getParameters();
      List<PolicyActionParameter> conditions = ConvertorHelper.getAllPolicyParametersByID("transformationCondition", parameters);
      List<Mediator> conditionMediators = new ArrayList();
      Iterator<PolicyActionParameter> conditionIterator = conditions.iterator();

      while(conditionIterator.hasNext()) {
         PolicyActionParameter condition = conditionIterator.next();
         List<PolicyActionParameter> childParams = condition.getParameters();
         // The variable is trimmed, but the operator on the next line is passed exactly as
         // configured.
         String variable = ConvertorHelper.getPolicyParameterByID("transformationVariable", childParams).getValues().get(0).trim();
         String operator = ConvertorHelper.getPolicyParameterByID("transformationConditionOperator", childParams).getValues().get(0);
         String value = null;
         PolicyActionParameter conditionValueParam = ConvertorHelper.getPolicyParameterByID("transformationConditionValue", childParams);
         // The condition value is optional; when the parameter is absent or has no values, the
         // condition mediator gets a null value.
         if (conditionValueParam != null && conditionValueParam.getValues() != null && !conditionValueParam.getValues().isEmpty()) {
            value = conditionValueParam.getValues().get(0).trim();
         }

         conditionMediators.add(new TransformationConditionMediator(variable, operator, value));
      }

      // logicalConnector is searched at all levels and must be found. Only the exact string "AND"
      // selects an AndMediator; any other value, such as "and" or "OR", produces an OrMediator.
      String logicalConnector = ConvertorHelper.getPolicyParameterByIDAtAllLevels("logicalConnector", parameters).getValues().get(0);
      OrMediator orMediator;
      if (LogicalOperator.AND.name().equals(logicalConnector)) {
         AndMediator andMediator = new AndMediator();
         andMediator.addAll(conditionMediators);
         transformationMediator.setLogicalMediator(andMediator);
      } else {
         orMediator = new OrMediator();
         orMediator.addAll(conditionMediators);
         transformationMediator.setLogicalMediator(orMediator);
      }

      TransformationConfiguration config = new TransformationConfiguration();
      List<PolicyActionParameter> addOrModifyParams = ConvertorHelper.getAllPolicyParametersByID("addOrModify", parameters);
      Iterator<PolicyActionParameter> addOrModifyIterator = addOrModifyParams.iterator();

      // Each addOrModify entry becomes one trimmed variable/value pair, appended in parameter
      // order; both children must be present with a value.
      while(addOrModifyIterator.hasNext()) {
         PolicyActionParameter addOrModifyParam = addOrModifyIterator.next();
         List<PolicyActionParameter> childParams = addOrModifyParam.getParameters();
         String variable = ConvertorHelper.getPolicyParameterByID("transformationVariable", childParams).getValues().get(0);
         String value = ConvertorHelper.getPolicyParameterByID("transformationValue", childParams).getValues().get(0);
         config.getAddOrModifyConfig().add(new TransformationConfiguration.Pair(variable.trim(), value.trim()));
      }

      PolicyActionParameter removeParam = ConvertorHelper.getPolicyParameterByIDAtAllLevels("remove", parameters);
      if (removeParam != null) {
         // Every value of the remove parameter is added as given, without the trimming that
         // add-or-modify pairs get.
         config.getRemoveConfig().addAll(removeParam.getValues());
      }

      // The method, status code and status message parameters are each optional, and only their
      // first value is used.
      PolicyActionParameter methodParam = ConvertorHelper.getPolicyParameterByIDAtAllLevels("method", parameters);
      if (methodParam != null) {
         config.setHttpMethod(methodParam.getValues().get(0));
      }

      PolicyActionParameter statusCode = ConvertorHelper.getPolicyParameterByIDAtAllLevels("statusCodeOptional", parameters);
      if (statusCode != null) {
         config.setStatusCode(statusCode.getValues().get(0));
      }

      PolicyActionParameter statusMessage = ConvertorHelper.getPolicyParameterByIDAtAllLevels("statusMessage", parameters);
      if (statusMessage != null) {
         config.setStatusMessage(statusMessage.getValues().get(0));
      }

      // The config is set before payload handling, so it is already in place on the mediator if
      // XSLT creation later throws.
      transformationMediator.setConfig(config);
      PolicyActionParameter payloadTransformation = ConvertorHelper.getPolicyParameterByIDAtAllLevels("payloadTransformation", parameters);
      if (payloadTransformation != null) {
         // A payload configuration is built only when a payload child is found under
         // payloadTransformation; XSLT creation below is attempted either way.
         PolicyActionParameter payload = ConvertorHelper.getPolicyParameter("payload", payloadTransformation.getParameters());
         if (payload != null) {
            PayloadParamConfiguration payloadConfig = (new PayloadParamConfiguration.Builder()).withPayload(payloadTransformation, "payload").build();
            transformationMediator.setPayloadConfig(payloadConfig);
         }

         // Any exception from XSLT creation is logged at info with the action id and message, then
         // rethrown as a BadRequestException with a localized message and the original cause.
         try {
            Mediator xsltMediator = this.createXSLTMediator(payloadTransformation);
            if (xsltMediator != null) {
               transformationMediator.setXsltMediator(xsltMediator);
            }
         } catch (Exception e) {
            LOG_RES.logger().info("0002.0015", new Object[]{action.getId(), e.getMessage()});
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0002.0131"), e);
         }
      }

      List<PolicyActionParameter> namespaces = ConvertorHelper.getAllPolicyParametersByID("namespace", parameters);
      Iterator<PolicyActionParameter> namespaceIterator = namespaces.iterator();

      // Each namespace entry needs prefix and uri children; because they go through a map put, a
      // repeated prefix keeps the uri of the last entry.
      while(namespaceIterator.hasNext()) {
         PolicyActionParameter namespace = namespaceIterator.next();
         List<PolicyActionParameter> childParams = namespace.getParameters();
         String prefix = ConvertorHelper.getPolicyParameterByID("prefix", childParams).getValues().get(0);
         String uri = ConvertorHelper.getPolicyParameterByID("uri", childParams).getValues().get(0);
         transformationMediator.getNamespaceMap().put(prefix, uri);
      }

      String templateKey = action.getTemplateKey();
      String stageKey = null;
      // A switch on a String throws NullPointerException when templateKey is null. The three known
      // templates map to stage keys, for example requestTransformation becomes
      // requestPayloadProcessing; any other key leaves the stage key null.
      switch(templateKey) {
      case "requestTransformation":
         stageKey = "requestPayloadProcessing";
         break;
      case "responseTransformation":
         stageKey = "responseProcessing";
         break;
      case "conditionalErrorProcessing":
         stageKey = "conditionalErrorProcessing";
         break;
      default:
         break;
      }

      transformationMediator.setPolicyTemplateKey(templateKey);
      transformationMediator.setPolicyStageKey(stageKey);
   }

   /**
    * Returns null unless an xsltDocument or xsltAliasSelector parameter appears somewhere under
    * payloadTransformation. Otherwise it converts the whole payloadTransformation parameter to an
    * XML element with the xsltPolicyActionConvertor bean and builds the mediator from it with the
    * xsltListMediatorFactory bean and empty properties.
    */
   private Mediator createXSLTMediator(PolicyActionParameter payloadTransformation) throws Exception {
      PolicyActionParameter xsltTranssformation = ConvertorHelper.getPolicyParameterByIDAtAllLevels("xsltDocument", payloadTransformation.getParameters());
      PolicyActionParameter xsltAlias = ConvertorHelper.getPolicyParameterByIDAtAllLevels("xsltAliasSelector", payloadTransformation.getParameters());
      Mediator xsltMediator = null;
      if (xsltTranssformation != null || xsltAlias != null) {
         OMElementConvertor xsltConvertor = (OMElementConvertor)ConfigProvider.getInstance().getBeanProvider().getBean("xsltPolicyActionConvertor");
         OMElement omElement = xsltConvertor.convert(payloadTransformation);
         Properties properties = new Properties();
         XSLTListMediatorFactory factory = (XSLTListMediatorFactory)ConfigProvider.getInstance().getBeanProvider().getBean("xsltListMediatorFactory");
         xsltMediator = factory.createMediator(omElement, properties);
      }

      return xsltMediator;
   }

   /**
    * Returns true for more than one child parameter. With zero or one child, it returns true when
    * an invokeISService parameter exists, or when an esbAlias parameter exists with at least one
    * value. For example, a lone esbAlias with an empty value list gives false.
    */
   public boolean isAdvancedTransformation(List<PolicyActionParameter> advancedTransformationChildParams) {
      if (advancedTransformationChildParams.size() > 1) {
         return true;
      } else {
         PolicyActionParameter isServiceParam = ConvertorHelper.getPolicyParameterByID("invokeISService", advancedTransformationChildParams);
         if (isServiceParam != null) {
            return true;
         } else {
            PolicyActionParameter esbAlias = ConvertorHelper.getPolicyParameterByID("esbAlias", advancedTransformationChildParams);
            return esbAlias != null && !esbAlias.getValues().isEmpty();
         }
      }
   }
}
