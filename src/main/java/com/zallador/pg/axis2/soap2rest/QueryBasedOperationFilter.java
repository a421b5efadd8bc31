package com.zallador.pg.axis2.soap2rest;

import com.zallador.apigateway.api.model.rest.QueryParameter;
import com.zallador.apigateway.api.model.rest.maping.MappedParameters;
import com.zallador.apigateway.api.model.rest.maping.MappedQueryParameter;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;

public class QueryBasedOperationFilter {
    private static final GatewayLoggingResources LOG_RES =
            new GatewayLoggingResources(PGRestDispatcher.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static PGLogger logger =LOG_RES.logger();
    
    public QueryBasedOperationFilter() {
        
    }
    
    /**
     * Returns a new list and leaves inputs untouched. An operation survives only if it declares
     * the same number of query parameters as the request and every declared name is a request key.
     * Parameter values are never compared.
     */
    public List<AxisOperation> filter(List<AxisOperation> inputs, MessageContext msgContext) {
        @SuppressWarnings("unchecked")
        Map<String, String> allQueryParameters = (Map<String, String>)msgContext.getProperty("pg.request.query.parameters");
        boolean isQueryParamsEmpty = false;
        logger.debugString("QueryBasedOperationFilter.filter received " + inputs.size() + "operations");
        // Removals go to this copy while the loop walks inputs, so the iteration is never changed
        // under the loop.
        List<AxisOperation> returnList = new ArrayList<>(inputs); //This is a copy of the original list
        /*
         * The logic is as follows.
         * If there are no query parameters in the incoming request
         * remove all operations which have a query parameter.
         * If there are query parameters in the incoming request
         * Compare this with the query parameters on each operation.
         * If they are the same do not remove the operation.
         * If they differ remove that operation.
         */
       if (allQueryParameters == null || allQueryParameters.isEmpty()){
           // A missing property and an empty map are treated alike: the request has no query
           // parameters.
           isQueryParamsEmpty = true;
       }
            for (AxisOperation axisOperation : inputs) {
                @SuppressWarnings("unchecked")
                List<MappedParameters> parametersList =
                (List<MappedParameters>) axisOperation
                    .getParameterValue("pg.operation.query.parameters");

                // With no request parameters, only operations that declare none are kept. A null
                // list counts as none.
                if (isQueryParamsEmpty) {
                if (parametersList != null && !parametersList.isEmpty()) { 
                    //Do not continue processing this operation. Go to the next.
                    returnList.remove(axisOperation);
                } //else noOp as the operation does not have a query parameter.
                } else {
                    //Query parameters are present in the incoming request.
                    if (parametersList == null || parametersList.size()!= allQueryParameters.size()) {
                        //Do not continue processing this operation. Go to the next.
                        returnList.remove(axisOperation);
                        // The counts differ, so name matching is skipped.
                        continue;
                    }
                    //if the number of parameters match, we now have to match the parameter names
                    //For example If there are 3 query params in the request (p1, p2, p3)
                    //and the operation defines 3 query params(p1, p2, p4), it should be filtered.
                    // i.e. it should not match.
                    for (MappedParameters parameter : parametersList) {
                        // Each declared entry is expected to be a MappedQueryParameter; any other
                        // subtype fails this cast.
                        MappedQueryParameter parameterAsQueryParameter = (MappedQueryParameter) parameter;
                        QueryParameter queryParameter = parameterAsQueryParameter.getParameter();
                        String name = queryParameter.getName();
                        // The counts already match, so if every declared name is present, the two
                        // name sets are equal, provided the declared names are distinct.
                        if (!allQueryParameters.containsKey(name)) {
                            logger.debugString("QueryBasedOperationFilter.filter Removing operation:" + axisOperation.getName());
                            returnList.remove(axisOperation);
                            // One missing name is enough to drop the operation, so the rest need
                            // not be checked.
                            break;
                        }
                    }
                }
            }
            logger.debugString("QueryBasedOperationFilter.filter filtered " + returnList.size() + "operations");
            return returnList;
        
    }
}
