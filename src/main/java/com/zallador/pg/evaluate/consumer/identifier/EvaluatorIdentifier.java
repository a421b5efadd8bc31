package com.zallador.pg.evaluate.consumer.identifier;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.evaluate.Expression;
import com.zallador.pg.evaluate.IdentifyType;
import com.zallador.pg.evaluate.OAuth2TokenConsumerIdentifier;
import com.zallador.pg.evaluate.Parameter;
import com.zallador.pg.evaluate.ParameterType;
import com.zallador.pg.evaluate.consumer.identifier.checkers.IChecker;
import com.zallador.pg.evaluate.consumer.identifier.checkers.factory.PGCheckerFactory;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * 
 * This is a  class providing implementation of algorithm used by 
 * evaluate mediator to identify the consumer.
 */
public class EvaluatorIdentifier {
    private static final PGLoggingResources LOG_RES = 
        new PGLoggingResources(EvaluatorIdentifier.class,
                               PGLoggingResources.LoggingFacility.MEDIATORS);
    
    private static WmJournalLogger log = LOG_RES.logger();
    
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
    
    /**
     * This method will check if a give message and its transport/security credentials
     * matches the expected values.
     * 
     * @param parameters - represents expected credentials of consumer
     * @param consumer - represents consumer which needs to be verified
     * @param ctx - belongs to current message context
     * @return - true / false indicating expressions matches/not matches
     */
    public boolean checkConsumerMatchGivenCondition(HashMap<ParameterType, Parameter> parameters,
                                      Consumer consumer,
                                      MessageContext ctx) {
        // Every secondary parameter must pass. An empty map matches any consumer. The first
        // failing checker ends the loop, so map order decides which checkers run before a failure.
        boolean result = true;
        Iterator paramItr = parameters.keySet().iterator();

        while (paramItr.hasNext()) {
          Parameter param = parameters.get(paramItr.next());
          IChecker checker = PGCheckerFactory.createChecker(param.getEnforceExpressionParameterType());
          result = checker.check(consumer, ctx);
          if (!result) {
            // no point in going further
            return false;
          }
        }
        return result;
    }
            
    
    /**
     * This will get all matching consumers from matching primary identifiers list
     * 
     * @param synCtx - message context
     * @param checkedNames - collection of checked names
     * @param matchingConsumers - collection of matching consumers
     * @param primaryParam - primary identifier
     * 
     */
    public void getMatchingConsumerFromRegisteredList(MessageContext synCtx, Collection<String> checkedNames, ArrayList<Consumer> matchingConsumers, Parameter primaryParam) {
        // Registered consumers of the service are checked first, and each name checked is added to
        // checkedNames so the global pass skips it. The apiKey and oAuth2Token branches add no
        // names, so a later global pass tests every consumer.
        ParameterType type = primaryParam.getEnforceExpressionParameterType();
        
        
        String serviceName = ConsumerUtil.getServiceName(synCtx);
        
        ConsumerManager mgr = ConsumerManager.getInstance();
        if (type.equals(ParameterType.apiKey)) {
            // The key is read from the request first and from a header only when the request has
            // none. With neither, nothing is added.
            String apiKeyFromRequest = PGMediatorUtility.getApiKeyFromRequest(synCtx);
            if(apiKeyFromRequest==null) {
                apiKeyFromRequest = PGMediatorUtility.getApiKeyFromHeader(synCtx);
            }
            if (apiKeyFromRequest == null) {
                return;
            }
            // At most one consumer can match an API key.
            Consumer consumer = mgr.getApiKeyConsumer(new WmSecureString(apiKeyFromRequest));
            if(consumer!=null){
                matchingConsumers.add(consumer);
            }
        }else if (type.equals(ParameterType.oAuth2Token)) {
            OAuth2TokenConsumerIdentifier oauthIdentifer = new OAuth2TokenConsumerIdentifier();
            try {
                // A false result marks the reply with HTTP 401. An exception is only logged: it
                // sets no error code and keeps any consumers already added.
                boolean res = oauthIdentifer.lookupOAuth2TokenConsumer(synCtx, primaryParam, matchingConsumers);
                
                if(!res) {
                    HttpUtils.setErrorCode(synCtx, 401);
                }
            } catch (Exception e) {
                    log.error("0070.0101", pgUgen.getCorrelationIDFromMsgCntx(synCtx), e);
            }
        }else {
            Collection<String> conNames = mgr.getAllServiceConsumers(serviceName);
            // No consumers for the service means no matches and no checked names.
            if(conNames == null || conNames.isEmpty()) return;
            
            Collection<Consumer> consumers = new HashSet<Consumer>();
            
            for(String name:conNames) {
                Consumer consumer = mgr.getConsumer(name);
                if(checkConsumer(consumer, synCtx, type)) {
                    matchingConsumers.add(consumer);
                }
                if(consumer!=null)
                    consumers.add(consumer);
                // The name is recorded even when the check failed, so the global pass never
                // re-tests it.
                checkedNames.add(name);
            }
        }
    }
    /**
     *  This will get all matching consumers from global consumer list
     *                
     * @param synCtx - message context
     * @param checkedNames - collection of checked names
     * @param matchingConsumers - collection of matching consumers
     * @param primaryParam - primary identifier
     * 
     */
    public void getMatchingConsumerFromGlobalList(MessageContext synCtx, 
                                                  Collection<String>checkedNames,
                                                  ArrayList<Consumer> matchingConsumers, 
                                                  Parameter primaryParam) {
        
        ConsumerManager mgr = ConsumerManager.getInstance();
        ParameterType type = primaryParam.getEnforceExpressionParameterType();
        Collection<Consumer> consumersFromGlobalList = mgr.getAllConsumers();
        for(Consumer consumer:consumersFromGlobalList) {
            // Consumers already checked by name in the registered pass are skipped, so none is
            // tested or added twice.
            if(!checkedNames.contains(consumer.getName())) {
                if(checkConsumer(consumer, synCtx, type)) {
                    matchingConsumers.add(consumer);
                }
            }
        }
    }
    
    /**
     * This method is used to identify the consumer from message context and set the
     * consumer properties on the message context
     * 
     * @param expression - applicable expression
     * @param ctx - message context
     * @param alreadyLookedUpConsumers - consumers from registry against which
     *  lookup is already performed
     * @return - consumer found/not found
     */
    public boolean identifyConsumer(Expression expression, MessageContext ctx, 
                                 HashMap<ParameterType,
                                 List<Consumer>> alreadyLookedUpConsumers) {
        boolean result = false;
        String corrId = "";
        
        Parameter primaryParam = expression.getPrimaryIdentificationParameter();
        ParameterType type = primaryParam.getEnforceExpressionParameterType();
        
        // Lookups are cached per primary parameter type in the caller's map. A later expression
        // with the same type reuses this list without a new lookup, whatever its identify type. An
        // empty list is cached too and is not looked up again.
        List<Consumer> consumers = alreadyLookedUpConsumers.get(type);
        
        boolean lookUpGlobalList = shouldLookIntoGlobalList(primaryParam);
        
        if(consumers==null) {
            consumers = doConsumerLookUp(ctx, lookUpGlobalList,  primaryParam);
            alreadyLookedUpConsumers.put(type, consumers);
        }
        
        // The first consumer in lookup order (registered before global) that passes every
        // secondary parameter is taken. The rest are not checked.
        for (Consumer consumer:consumers) {
            if(checkConsumerMatchGivenCondition(expression.getSecondaryIdentificationParameters(),
                                      consumer,
                                      ctx)) {
                
                // Properties are set on both the Synapse context and the underlying Axis2 context.
                ctx.setProperty("pg.service.consumer.name", consumer.getName());
                ctx.setProperty("partner-id", consumer.getPartnerID());
                
                if(ctx instanceof Axis2MessageContext) {
                    org.apache.axis2.context.MessageContext axis2msgCtx = 
                        ((Axis2MessageContext)ctx).getAxis2MessageContext();
                    
                    axis2msgCtx.setProperty("pg.service.consumer.name", consumer.getName());
                    // The id is set on the Axis2 context only when the consumer has a key.
                    // Otherwise any earlier value stays.
                    if(!StringUtils.isEmpty(consumer.getKey())) {
                        axis2msgCtx.setProperty("pg.service.consumer.id", consumer.getKey());
                    }
                    axis2msgCtx.setProperty("partner-id", consumer.getPartnerID());
                    // The correlation ID is read only for debug logging. Otherwise it stays empty.
                    if(log.isDebugEnabled())
                    corrId = pgUgen.getCorrelationIDFromMsgCntx(axis2msgCtx);
                }
                // For a consumer with a type, the name property becomes the client name and the id
                // property becomes the consumer name, on both contexts. These writes must follow
                // the ones above to take effect.
                if(consumer.getType()!=null) {
                    ctx.setProperty("pg.service.consumer.id", consumer.getName());
                    ctx.setProperty("pg.service.consumer.name", consumer.getClientName());
                    
                    if(ctx instanceof Axis2MessageContext) {
                        org.apache.axis2.context.MessageContext axis2msgCtx = 
                            ((Axis2MessageContext)ctx).getAxis2MessageContext();
                        
                        axis2msgCtx.setProperty("pg.service.consumer.name", consumer.getClientName());
                        axis2msgCtx.setProperty("pg.service.consumer.id", consumer.getName());
                    }
                }
                if(log.isDebugEnabled())
                log.debug("0070.0008", new Object[]{corrId, 
                                                    expression.getPrimaryIdentificationParameter()
                                                              .getEnforceExpressionParameterType(),
                                                    consumer.getName(),
                                                    consumer.getPartnerID()});
                
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * This method is used to actually look up the consumer 
     * for a particular matching primary identifier
     * 
     * @param consumer - consumer from registry consumer list
     * @param ctx - message context
     * @param type - parameter type
     * @return status
     */
    public boolean checkConsumer(Consumer consumer, MessageContext ctx, ParameterType type) {
        // A new checker is made on every call. Checkers that always return true accept every
        // consumer given.
        IChecker checker = PGCheckerFactory.createChecker(type);
        return checker.check(consumer, ctx);
    }

    /**
     * This will do consumer look up from registered consumer list and global consumer list
     *                           
     * @param ctx - message context
     * @param lookUpOnlyGlobalList - flag to indicate to look up if identify type is relax
     * @param primaryParam - primary identifier parameter object
     */
    private List<Consumer> doConsumerLookUp(MessageContext ctx, boolean lookUpOnlyGlobalList, Parameter primaryParam) {
        // When the flag is true, the global list is searched in addition to the registered list,
        // not instead of it. The global pass relies on checkedNames filled by the registered pass.
        ArrayList<Consumer> matchingConsumers = new ArrayList<Consumer>();
        Collection<String> checkedNames = new HashSet<String>();
        
        getMatchingConsumerFromRegisteredList(ctx, checkedNames, matchingConsumers, primaryParam);
        
        if(lookUpOnlyGlobalList) {
            getMatchingConsumerFromGlobalList(ctx, checkedNames, matchingConsumers, primaryParam);
        }
        return matchingConsumers;
    }
    
    /**
     * determines whether look into global list 
     * 
     * @param primaryParam - primary identifier parameter
     * @return - flag indicating whether look into global list or not
     */
    private boolean shouldLookIntoGlobalList(Parameter primaryParam) {
        boolean result = false;
        // Only the relax identify type widens the search to the global list.
        if(primaryParam.getIdentifyType().equals(IdentifyType.relax)) {
            result = true;
        }
        else {
            result = false;
        }
        return result;
    }

}
