/*
 * Axis2 module lifecycle for the policy engine module. init keeps the AxisConfiguration and
 * validates the system predefined phases. applyPolicy and engageNotify do nothing, and
 * canSupportAssertion returns false for every assertion. shutdown uses the saved configuration to
 * remove the policy engine phases named by ModuleUtils. From each of the four PhasesInfo lists it
 * removes the first matching phase. In the four flow lists of the configuration it empties the
 * handlers of every matching phase, then drops the reference. The phase cleanup happens only if
 * init ran first.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.util.ModuleUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.deployment.util.PhasesInfo;
import org.apache.axis2.description.AxisDescription;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.Phase;
import org.apache.axis2.modules.Module;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;

public class PgMenModule implements Module {

	/**
	 * This is the same name PgMenHandlerHelper.isModuleEngaged checks on each message.
	 */
	public static final String MODULE_NAME = ModuleUtils.getPolicyEngineModuleName();

	/**
	 * Set in init and cleared in shutdown; null means the module was never initialized or has
	 * already shut down.
	 */
	protected AxisConfiguration _axisConfig = null;
	
	protected final static PGLoggingResources LOG_RES = new PGLoggingResources(
            PgMenModule.class, PGLoggingResources.LoggingFacility.MEN_RUNTIME);
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
    
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
    public void init(ConfigurationContext configurationContext, AxisModule axisModule)
            throws AxisFault {
      
        LOG_RES.logger().debug("0201.0001", new Date());
        
        // Save the AxisConfiguration for later
        _axisConfig = configurationContext.getAxisConfiguration();

		// Ensure that all the system predefined phases are in place.
		_axisConfig.validateSystemPredefinedPhases();        
    }

    public void applyPolicy(Policy policy, AxisDescription axisDescription) throws AxisFault {
    }

    public boolean canSupportAssertion(Assertion assertion) {
        return false;
    }

    public void engageNotify(AxisDescription axisDescription) throws AxisFault {
        if (axisDescription instanceof AxisService) {
        }
    }

    public void shutdown(ConfigurationContext configurationContext) throws AxisFault
    {
        // If init never ran or shutdown already ran, only the null assignment below takes effect.
        if (_axisConfig != null)
        {
            // Remove the pgmen handlers from the policy engine phases
            PhasesInfo phases= _axisConfig.getPhasesInfo();
            removePgMenPhases(phases.getINPhases().iterator());
            removePgMenPhases(phases.getOUTPhases().iterator());
            removePgMenPhases(phases.getIN_FaultPhases().iterator());
            removePgMenPhases(phases.getOUT_FaultPhases().iterator());

            // In these flow lists matching phases stay in place but lose all their handlers,
            // including handlers of any other module in those phases.
            clearPgMenPhases(_axisConfig.getInFlowPhases());
            clearPgMenPhases(_axisConfig.getInFaultFlowPhases());
            clearPgMenPhases(_axisConfig.getOutFlowPhases());
            clearPgMenPhases(_axisConfig.getOutFaultFlowPhases());
            
        }
        _axisConfig = null;
    }

    private void clearPgMenPhases(List<Phase> phases)
    {
        Set<String> moduleNamesToCheck= ModuleUtils.getPolicyEnginePhases();
        // Every phase whose name is in the policy engine set is emptied, not just the first; the
        // phase objects themselves remain in the list.
        for (final Iterator<Phase> it= phases.iterator();  it.hasNext();) {
            final Phase phase= it.next();
            final String phaseName= phase.getName();
             
            if (moduleNamesToCheck.contains(phaseName)) {
                phase.getHandlers().clear();
            }
        }
    }
    
    private void removePgMenPhases(Iterator<Phase> itPhases)
    {
        // A null iterator is skipped, so a missing phase list is not an error.
        if (itPhases != null)
        {
            final Set<String> moduleNamesToCheck= ModuleUtils.getPolicyEnginePhases();
            while (itPhases.hasNext()) {
                final Phase phase= itPhases.next();
                final String phaseName= phase.getName();
                 
                // remove only the first policy engine phase found
                if (moduleNamesToCheck.contains(phaseName)) {
                    // The removal goes through the iterator, so the underlying list must support
                    // remove. If two matching phases are in one list, only the earlier one is
                    // removed on each call.
                    itPhases.remove();
                    break;
                }
            }      
        }
    }
}
