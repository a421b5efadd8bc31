/*
 * Converts webMethods IData pipeline structures into alias-to-service association update inputs,
 * and turns the matching update responses back into IData. Inbound, iDataToUpdateRequests reads a
 * nested record from the caller's cursor and takes its array of association records. Each element
 * then passes through extractUpdateDetails and extractNamesObject, which build an input holding
 * the alias name, the service names and an optional modified date. Outbound, responsesToIData maps
 * each response to a record and wraps all of them in one array record placed at the caller's
 * cursor. Every cursor these methods open is destroyed in a finally block, while the caller's
 * cursor is left open.
 */
package com.zallador.pg.integration.deployment.aliases;

import com.zallador.pg.integration.deployment.DeploymentPayload;
import com.zallador.pg.integration.deployment.model.aliases.AliasServiceAssociationUpdateInput;
import com.zallador.pg.integration.deployment.model.aliases.AliasServiceAssociationUpdateResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.HashSet;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The purpose of this class is to convert IData to and from the payload classes of the Alias service 
 * association requests.
 *
 */
public class AliasServiceAssociationPayloadConvertor {
    
  /**
   * Logging resources used both for debug and error logging and for building the localized message
   * text of thrown exceptions, looked up by message code.
   */
  static final PGLoggingResources LOG_RES = new PGLoggingResources(AliasServiceAssociationPayloadConvertor.class,
                                                                   PGLoggingResources.LoggingFacility.CORE_RUNTIME);
  

  /**
   * Shared prefix taken from DeploymentPayload and prepended to every key below, so changing it
   * there renames all keys here.
   */
  protected static final String KEY_PREFIX = DeploymentPayload.getKeyPrefix();


  //Update Request Keys
  protected static final String ALIAS_SERVICE_ASSOC_UPDATE_KEY = KEY_PREFIX + "serviceAliasAssociation";
  
  protected static final String ALIAS_SERVICE_ASSOC_DETAILS_KEY = KEY_PREFIX + "associationInfo";
  /**
   * Resolves to the same string as RESP_ALIAS_NAME_KEY, and NAME_KEY equals RESP_NAME_KEY; the
   * request's services key, however, differs from the response's.
   */
  protected static final String ALIAS_NAME_KEY = KEY_PREFIX + "aliasName";
  protected static final String MOD_DATE_KEY = KEY_PREFIX + "modifiedDate";
  protected static final String SERVICES_NAME_KEY = KEY_PREFIX + "servicesName";
  protected static final String NAME_KEY = KEY_PREFIX + "name";
  
  //Update Request Response Keys
  protected static final String ALIAS_SERVICE_ASSOC_RESP_OUT_KEY = KEY_PREFIX + "serviceAliasAssociationResponses";
  protected static final String ONE_ASSOC_RESP_KEY = KEY_PREFIX + "returnInfo";
  protected static final String RESP_ALIAS_NAME_KEY = KEY_PREFIX + "aliasName";
  protected static final String RESP_SERVICE_NAMES_KEY = KEY_PREFIX + "serviceNames";
  protected static final String RESP_NAME_KEY = KEY_PREFIX + "name";
  
  
  protected static final String STATUS_CODE_KEY = DeploymentPayload.STATUS_CODE_KEY;
  protected static final String STATUS_MSG_KEY = DeploymentPayload.STATUS_MSG_KEY;
  
  
  
  /**
   * Private constructor, because the class exposes only static conversion methods.
   */
  private AliasServiceAssociationPayloadConvertor() {
    super();
  }

  
  /**
   * Appends to inTarget without clearing it. If either the outer record or its array is absent, it
   * only logs at debug level and adds nothing.
   */
  public static void iDataToUpdateRequests(IDataCursor inCursor, Collection<AliasServiceAssociationUpdateInput> inTarget)
  throws IllegalArgumentException, DatatypeConfigurationException {
    
    // Expected shape: a record under the update key, containing an array of association records
    // under the details key.
    IData namesData = IDataUtil.getIData(inCursor, ALIAS_SERVICE_ASSOC_UPDATE_KEY);
    
    if (namesData == null) {
      LOG_RES.logger().debug("0050.0633");
      
    } else {
      //Extract the array
      IDataCursor namesCsr = namesData.getCursor();
      try {
        IData[] allDetails = IDataUtil.getIDataArray(namesCsr, ALIAS_SERVICE_ASSOC_DETAILS_KEY);
        if (allDetails != null) {
          extractUpdateDetails(allDetails, inTarget);
        }
        
      } finally {
        if (namesCsr != null) {namesCsr.destroy();}
      }
    }
  }
  
  
  /**
   * The responses are collected in a HashSet, so the order of the output array follows the set's
   * iteration order, not the order of inUpdateResponses. An empty collection still produces a
   * record holding an empty array.
   */
  public static void responsesToIData(Collection<AliasServiceAssociationUpdateResponse> inUpdateResponses,
                                      IDataCursor inCursor) {
       
    Collection<IData> responseDatas = new HashSet<IData>();
    convertUpdateResponses(inUpdateResponses, responseDatas);
        
    //Add them to the cursor
    IData respData = combineResponseData(responseDatas);
    // insertAfter places the result relative to the caller's current cursor position.
    inCursor.insertAfter(ALIAS_SERVICE_ASSOC_RESP_OUT_KEY, respData);
  }
  
  private static void extractUpdateDetails(IData[] inArray,
                                           Collection<AliasServiceAssociationUpdateInput> inTarget)
  throws IllegalArgumentException, DatatypeConfigurationException {
    
    for (IData nextData : inArray) {
      // If one element throws, the elements converted before it stay in inTarget and the rest are
      // skipped.
      AliasServiceAssociationUpdateInput updateRequest = extractUpdateDetails(nextData);
      inTarget.add(updateRequest);
    }
  }
  
  
  private static AliasServiceAssociationUpdateInput extractUpdateDetails(IData inData)
  throws IllegalArgumentException, DatatypeConfigurationException {
    
    AliasServiceAssociationUpdateInput returnRequest = null;
    IDataCursor csr = inData.getCursor();
    try {
      returnRequest = new AliasServiceAssociationUpdateInput();
      
      // The fields are copied one by one into a fresh object, so any new field on the input type
      // must also be copied here.
      AliasServiceAssociationUpdateInput namesObj = extractNamesObject(csr);
      
      returnRequest.setAliasName(namesObj.getAliasName());
      returnRequest.setModified(namesObj.getModified());
      returnRequest.setServiceNames(namesObj.getServiceNames());

    } finally {
      // Destroyed even when extraction throws.
      csr.destroy();
    }
    
    return returnRequest;
  }
  
  
  /**
   * Extract the alias name, and all the service details from the given IData.
   * 
   * @param inCursor
   *          -- DataCursor to extract the details from.
   * @return -- A complete AliasServiceAssociationUpdateInput object.
   * @throws IllegalArgumentException -- If service details information is missing.
   * @throws DatatypeConfigurationException
   */
  private static AliasServiceAssociationUpdateInput extractNamesObject(IDataCursor inCursor) throws IllegalArgumentException, DatatypeConfigurationException {
    AliasServiceAssociationUpdateInput returnNames = null;

    String aliasName = extractAliasName(inCursor, ALIAS_NAME_KEY);
    
    // The alias name is passed only for the debug log written when the services record is missing.
    String[] nameStrings = extractServiceNames(inCursor, SERVICES_NAME_KEY, NAME_KEY, aliasName);

    // A null result covers both a missing services record and a services record with no name
    // array. Both reject the whole element with an IllegalArgumentException.
    if (nameStrings == null) {
      Object[] params = {"extractServices", NAME_KEY};
      LOG_RES.logger().error("0050.0634", params);
      
      LocalizedMessage msg = LOG_RES.newMessage("0050.0634", params);
      throw new IllegalArgumentException(msg.getMessage());
    }
    
    returnNames = new AliasServiceAssociationUpdateInput();
    returnNames.setAliasName(aliasName);
    // An empty name array passes the null check and yields an input with no service names.
    for (String nextServiceName : nameStrings) {
      returnNames.addServiceNames(nextServiceName);
    }
    
    // The modified date is optional. When the conversion returns null, the modified field is left
    // unset.
    String tempString = IDataUtil.getString(inCursor, MOD_DATE_KEY);
    XMLGregorianCalendar tempDate = stringToCalendar(tempString);
    if (tempDate != null) {
      returnNames.setModified(tempDate);
    }
    return returnNames;
  }
  
  
  private static String extractAliasName(IDataCursor inCursor, String inKey) {
    // Not validated, so a missing alias name gives a null aliasName instead of an error.
    String returnName = IDataUtil.getString(inCursor, inKey);
    return returnName;
  }
  
  
  private static String[] extractServiceNames(IDataCursor inCursor, String inAllNamesKey, String inNameKey,
                                        String inSvcName) {
    String[] returnNames = null;
    
    IData namesData = IDataUtil.getIData(inCursor, inAllNamesKey); 
    
    if (namesData != null) {
      IDataCursor namesCursor = namesData.getCursor();
      try {
        returnNames = IDataUtil.getStringArray(namesCursor, inNameKey);
      } finally {
        namesCursor.destroy();
      }

    } else {
      // Uses the same message code as the error raised by the caller, but here with the alias name
      // as its only parameter.
      LOG_RES.logger().debug("0050.0634", new Object[]{inSvcName});

    }
    
    return returnNames;
  }

  
  private static void convertUpdateResponses(Collection<AliasServiceAssociationUpdateResponse> inResponses,
                                             Collection<IData> inDatas) {
    
    for (AliasServiceAssociationUpdateResponse nextResponse : inResponses) {
      inDatas.add(createUpdateResponse(nextResponse));
    }
    
  }
  
  
  private static IData combineResponseData(Collection<IData> inDatas) {
    IData returnData = IDataFactory.create();
    IDataCursor casCsr = returnData.getCursor();
    try {
      // Converts the collected records into a correctly sized array, so the output holds exactly
      // one entry per collected record.
      IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
      casCsr.insertAfter(ONE_ASSOC_RESP_KEY, respData);
      
    } finally {
      casCsr.destroy();
    }
    
    return returnData;
  }
  
  
  private static IData createUpdateResponse(AliasServiceAssociationUpdateResponse inResponse) {
    IData returnData = IDataFactory.create();
    IDataCursor csr = returnData.getCursor();
    
    try {
      csr.insertAfter(RESP_ALIAS_NAME_KEY, inResponse.getAliasName());
      // Service names are nested in their own record under the name key, not stored as a flat
      // array on the response record.
      IData namesData = getNamesIData(inResponse.getServiceNames(), RESP_NAME_KEY);
      csr.insertAfter(RESP_SERVICE_NAMES_KEY, namesData);
      csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
      csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
      
    } finally {
      csr.destroy();
    }
    
    return returnData;
  }
  
  
  private static IData getNamesIData(Collection<String> inNames, String inNameKey) {
    IData returnData = IDataFactory.create();
    IDataCursor csr = returnData.getCursor();
    try {
      // inNames must not be null, because toArray is called on it directly.
      String[] namesArray = inNames.toArray(new String[inNames.size()]);
      csr.insertAfter(inNameKey, namesArray);
      
    } finally {
      csr.destroy();
    }
    return returnData;
  }
  
  private static XMLGregorianCalendar stringToCalendar(String inDateString)
  throws DatatypeConfigurationException {
    // Delegates to the shared DeploymentPayload parser so that dates are read the same way as in
    // other deployment payloads.
    return   DeploymentPayload.stringToCalendar(inDateString);

  }
}
