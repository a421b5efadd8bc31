/*
 * Base for the transformation configs that are a map of name-value pairs, such as headers, query
 * parameters and path parameters. Subclass builders extend its Builder, call getTuples with their
 * own parent and child parameter ids, and pass the resulting map to the constructor. The base type
 * reports no variable type, so only subclasses identify a target.
 */
package com.zallador.pg.mediators.variables.transformation;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.common.VariableNames;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TupleConfiguration implements ITransformationConfig{

    private Map<String,String> tuples;

    public Map<String, String> get() {
        return tuples;
    }

    public void set(Map<String,String> in) {
        this.tuples = in;
    }

    public TupleConfiguration(Map<String,String> tuples) {
        this.tuples =tuples;
    }

    @Override
    public VariableNames getType() {
        return null;
    }

    public static class Builder {

        Map<String,String> tuples = new HashMap<>();

        /**
         * Returns a fresh map on each call. Example: two children under parentName, one with name
         * "a" and value "1" and one with name "a" and value "2", yield {a=2}, because the later
         * put overwrites the earlier one.
         */
        public Map<String,String> getTuples(PolicyActionParameter parameter,String parentName,String tupleKey,String tupleValue){
            Map<String,String> returnTuple = new HashMap<>();
            List<PolicyActionParameter> queryParams = ConvertorHelper.getAllPolicyParametersByID(parentName,parameter.getParameters());
            if(queryParams != null){
                queryParams.forEach(x ->
                {
                   PolicyActionParameter queryparamName =  ConvertorHelper.getPolicyParameter(tupleKey,x.getParameters());
                   // Entries missing either the name child or the value child are skipped rather
                   // than stored with a null.
                   if(queryparamName == null) return;
                   String name = ConvertorHelper.getValue(queryparamName.getValues());
                   PolicyActionParameter queryParamValue = ConvertorHelper.getPolicyParameter(tupleValue,x.getParameters());
                   if(queryParamValue == null) return;
                   String value = ConvertorHelper.getValue(queryParamValue.getValues());
                   returnTuple.put(name,value);
                });
            }
            return returnTuple;
        }

    }

    @Override
    public String toString(){
        StringBuilder string = new StringBuilder("");
        Iterator<Map.Entry<String, String>> iterator = this.get().entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String,String> next = iterator.next();
            string.append("Name:").append(next.getKey());
            string.append("Value:").append(next.getValue());
            string.append("\n");
        }
        return string.toString();
    }
}
