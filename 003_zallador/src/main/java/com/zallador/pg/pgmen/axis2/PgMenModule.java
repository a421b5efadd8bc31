package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.ModuleUtils;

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
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;

/**
 * An Axis2 module for the PgMen policy engine.  On shutdown it removes the policy engine phases
 * and their handlers from the Axis2 configuration.
 */
public class PgMenModule implements org.apache.axis2.modules.Module
{
	/**
	 * The module name comes from ModuleUtils rather than from a literal.
	 */
	public static final String MODULE_NAME = ModuleUtils.getPolicyEngineModuleName();

	protected AxisConfiguration _axisConfig = null;

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PgMenModule.class, ILoggerProvider.LoggingFacility.MEN_RUNTIME);

	/*
	 * (non-Javadoc)
	 * @see org.apache.axis2.modules.Module#init(org.apache.axis2.context.ConfigurationContext,
	 * org.apache.axis2.description.AxisModule)
	 */
	public void init(ConfigurationContext configurationContext, AxisModule axisModule) throws AxisFault
	{
		// Logs the message key followed directly by the current date.
		LOG_RES.logger().debugString("0201.0001" + new Date());

		// keep the axis configuration so the phases can be removed on shutdown
		_axisConfig = configurationContext.getAxisConfiguration();

		// re-validate the system predefined phases of the execution flow
		_axisConfig.validateSystemPredefinedPhases();
	}

    /**
     * Policies are not applied here.
     */
    public void applyPolicy(Policy policy, AxisDescription axisDescription) throws AxisFault 
    {
    }


	/*
	 * (non-Javadoc)
	 * @see org.apache.axis2.modules.Module#canSupportAssertion(org.apache.neethi.Assertion)
	 */
	public boolean canSupportAssertion(Assertion assertion)
	{
		// The module claims no policy assertions.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.axis2.modules.Module#engageNotify(org.apache.axis2.description.AxisDescription)
	 */
	public void engageNotify(AxisDescription axisDescription) throws AxisFault
	{
        // nothing is done when the module is engaged on a service
		if (axisDescription instanceof AxisService)
		{
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.axis2.modules.Module#shutdown(org.apache.axis2.context.ConfigurationContext)
	 */
	public void shutdown(ConfigurationContext configurationContext) throws AxisFault
	{
		// A shutdown without a prior init, or a second shutdown, does nothing.
		if (_axisConfig != null)
		{
			// remove the handlers and phases
			PhasesInfo phases = _axisConfig.getPhasesInfo();
			// Removes the phase definitions from each PhasesInfo list; the phases already in the
			// live flows are handled below.
			this.removePgMenPhases(phases.getINPhases().iterator());
			this.removePgMenPhases(phases.getOUTPhases().iterator());
			this.removePgMenPhases(phases.getIN_FaultPhases().iterator());
			this.removePgMenPhases(phases.getOUT_FaultPhases().iterator());

			// also remove any handlers still registered with those phases
			this.clearPgMenPhases(_axisConfig.getInFlowPhases());
			// Phases in the live flows keep their place and only lose their handlers.
			this.clearPgMenPhases(_axisConfig.getInFaultFlowPhases());
			this.clearPgMenPhases(_axisConfig.getOutFlowPhases());
			this.clearPgMenPhases(_axisConfig.getOutFaultFlowPhases());
		}

		// Cleared so a later shutdown is a no-op.
		_axisConfig = null;
	}

	/**
	 * Iterates through the specified phases, clearing the handlers of every phase whose
	 * Phase.getName() is one of the policy engine phases.
	 *
	 * @param inPhases
	 */
	private void clearPgMenPhases(List<Phase> inPhases)
	{
		// Phases are matched by name only.
		Set<String> moduleNamesToCheck = ModuleUtils.getPolicyEnginePhases(); 
		for (Iterator<Phase> itPhases = inPhases.iterator(); itPhases.hasNext();)
		{
			String phaseName;
			Phase nextPhase = itPhases.next();

			phaseName = nextPhase.getName();
			if (moduleNamesToCheck.contains(phaseName))
			{
				// remove all handlers of this phase
				nextPhase.getHandlers().clear();
			}
		}
	}

	/**
	 * Iterates through the specified iterator and removes the first phase whose
	 * Phase.getName() is one of the policy engine phases.
	 *
	 * @param itPhases
	 */
	private void removePgMenPhases(Iterator<Phase> itPhases)
	{
		// A null iterator is tolerated.
		if (itPhases != null)
		{
			String phaseName;
			Set<String> moduleNamesToCheck = ModuleUtils.getPolicyEnginePhases();

			while (itPhases.hasNext())
			{
				phaseName = itPhases.next().getName();
				if (moduleNamesToCheck.contains(phaseName))
				{
					// The iterator must support removal; only the first matching phase in each
					// list is removed, and any later matching phase in that list stays.
					itPhases.remove();
					break;
				}
			}
		}
	}
}
