/*
 * Names the product and policy-engine modules and the phase names tied to the policy engine.
 * getPolicyEnginePhases groups two of the four phase constants for callers.
 */
package com.zallador.pg.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * ModuleUtils to getAxis2 runtime 
 * 
 */
public class ModuleUtils
{
  public static final String PHASE_PRE_PGMEN = "pre-pgmen";
  public static final String PHASE_PGMEN = "pgmen";
  public static final String PHASE_PRE_CLS_PGMEN = "pre-wst-pgmen";
  public static final String PHASE_CLS_PGMEN = "wst-pgmen";
  
    /**
     * Gets Product Module Name
     * @return moduleName
     */
    public static String getProductModuleName ()
    {
            return "mediator";
    }
    
    /**
     * Gets PolicyEngine Module Name
     * @return moduleName
     */
    public static String getPolicyEngineModuleName ()
    {
        return "pgmen";
    }
    

    /**
     * Builds a new mutable set on each call, holding "pgmen" and "pre-pgmen" but not the two "wst"
     * phases.
     */
    public static Set<String> getPolicyEnginePhases() {
      Set<String> phaseSet = new HashSet<String>();
      phaseSet.add(ModuleUtils.PHASE_PGMEN);
      phaseSet.add(ModuleUtils.PHASE_PRE_PGMEN);
      return phaseSet;
    }

}
