package com.zallador.pg.evaluate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//This class represents one expression from PG MEN
//Each expression has many parameters. 
//however only one parameter will be picked as primary identification parameter by the constructor depending on the priority list
//The non primary identification parameters are kept in secondaryIdentificationParameters
//this will be used by evaluator whenever the identification of primary consumer is not possible and see if any of the secondary identification mode is able to identify the user

public class Expression {
		private  Parameter primaryIdentificationParameter = null;
		private  List<Parameter> justEvaluateParameters = null;
		private  List<Parameter> toBeValidatedParameters = null; 
		private  HashMap<ParameterType, Parameter> secondaryIdentificationParameters =null;
		private static ArrayList<ParameterType> priorityList = new ArrayList<ParameterType>();
		static{
			priorityList.add(ParameterType.apiKey);
			priorityList.add(ParameterType.kerberosAuth);
			priorityList.add(ParameterType.oAuth2Token);
			priorityList.add(ParameterType.wssecX509Token);
			priorityList.add(ParameterType.httpBasicAuth);			
			priorityList.add(ParameterType.wssecUsernameToken);
			priorityList.add(ParameterType.httpsCertificate);
			priorityList.add(ParameterType.xpathAddress);
			priorityList.add(ParameterType.hostNameAddress);
			priorityList.add(ParameterType.ipAddressRange);
			
		}
		
		
		public  Expression(List<Parameter> enforceExpressionParameters){
			justEvaluateParameters = new ArrayList<Parameter>();
			secondaryIdentificationParameters = new HashMap<ParameterType, Parameter>();
			toBeValidatedParameters = new ArrayList<Parameter>();

			classifyParameters(enforceExpressionParameters);
			choosePrimaryIdentificationParameters();
		}
		
		private void choosePrimaryIdentificationParameters(){
			for(ParameterType type : priorityList){
				if(secondaryIdentificationParameters.containsKey(type)) {
					primaryIdentificationParameter = secondaryIdentificationParameters.remove(type);
					break;
				}
				
			}
			
		}
		
		private void classifyParameters(List<Parameter> enforceExpressionParameters){
			for(Parameter param : enforceExpressionParameters)
			{
				if(param.shouldIdentify())
				{
					secondaryIdentificationParameters.put(param.getEnforceExpressionParameterType(), param);
				}
				if(param.shouldValidate())
				{
					toBeValidatedParameters.add(param);
				}
				if(!param.shouldIdentify() && !param.shouldValidate())
				{
					justEvaluateParameters.add(param);
				}
			}
			
		}

		public  Parameter getPrimaryIdentificationParameter() {
			return primaryIdentificationParameter;
		}

		
		public HashMap<ParameterType, Parameter> getSecondaryIdentificationParameters() {
			return secondaryIdentificationParameters;
		}

		public  List<Parameter> getJustEvaluateParameters() {
			return justEvaluateParameters;
		}

		public  List<Parameter> getToBeValidatedParameters() {
			return toBeValidatedParameters;
		}


}
