package com.zallador.pg.util;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * This class provides static utilities for the module. Certain
 * runtimes reuse the "pgmen" module and just inject additional
 * phases. This class provides utilities to find the module phases
 *
 */
public class ModuleUtils {
    public static final String PHASE_PRE_PGMEN = "pre-pgmen";
    public static final String PHASE_PGMEN = "pgmen";
    public static final String PHASE_PRE_CLS_PGMEN = "pre-wst-pgmen";
    public static final String PHASE_CLS_PGMEN = "wst-pgmen";

    public static String getProductModuleName() {
        return "mediator";
    }

    public static String getPolicyEngineModuleName() {
        return "pgmen";
    }

    /**
     * A new HashSet on every call, so callers may change it freely. It has no order, and the wst
     * phases are not in it.
     */
    public static Set<String> getPolicyEnginePhases() {
        Set<String> phaseSet = new HashSet<String>();
        phaseSet.add(PHASE_PGMEN);
        phaseSet.add(PHASE_PRE_PGMEN);
        return phaseSet;
    }
}
