package com.zallador.pg.mediators.factory.routing;

import com.zallador.pg.mediators.routing.ConditionMediator;
import com.zallador.pg.mediators.routing.ConsumerCondition;
import com.zallador.pg.mediators.routing.ContextVariableCondition;
import com.zallador.pg.mediators.routing.ContextVariableRoutingCondition;
import com.zallador.pg.mediators.routing.DateCondition;
import com.zallador.pg.mediators.routing.HeaderBasedRoutingCondition;
import com.zallador.pg.mediators.routing.IContextCondition;
import com.zallador.pg.mediators.routing.IPCondition;
import com.zallador.pg.mediators.routing.TimeCondition;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.config.xml.AbstractMediatorFactory;

/**
 * Builds a ConditionMediator whose condition type is chosen by the variable attribute. The props
 * are filled from property children.
 */
public class ConditionMediatorFactory extends AbstractMediatorFactory {

    public static final QName CONDITION_Q
            = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "condition");
    public static final QName VAR_Q
            = new QName("variable");
    public static final QName PROP_Q
            = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "property");
    public static final QName NAME_Q
            = new QName("name");

    /**
     * Create a anonymous mediator specific to this factory using the XML
     * configuration passed in.
     *
     * @param elem  the XML element that contains config for the specific mediator
     * @param props properties to be used for lookup of any dynamic values etc at runtime
     * @return a specific type of mediator
     */
    @Override
    public Mediator createSpecificMediator(OMElement elem, Properties props) {

        ConditionMediator mediator = new ConditionMediator();


        // A null element, a missing or empty variable, or an unknown variable yields a mediator
        // with no condition set, not an error.
        if(elem != null){
            String var = elem.getAttributeValue(VAR_Q);
            if(!StringUtils.isEmpty(var)) {
                IContextCondition condition = buildCondition(var);
                if(condition != null) {
                    // Only property children in the Synapse namespace are read. A property without
                    // a name attribute is stored under a null name.
                    Iterator iter = elem.getChildrenWithName(PROP_Q);
                    while (iter.hasNext()) {
                        OMElement prop = (OMElement) iter.next();

                        condition.getProps().put(prop.getAttributeValue(NAME_Q), prop.getText());
                    }
                    mediator.setCondition(condition);
                }
            }
        }
        return mediator;
    }

    /**
     * Return the appropriate IContextCondition based on the variable defined in the configuration
     * @param var the variable
     * @return the matching condition, or null if the variable is not known
     */
    private IContextCondition buildCondition(String var) {

        IContextCondition cond = null;
        // Matching ignores case, so "IP" and "ip" both select IPCondition. Any other value returns
        // null.
        if(var.equalsIgnoreCase("consumer")){
            cond = new ConsumerCondition();
        } else if(var.equalsIgnoreCase("time")){
            cond = new TimeCondition();
        } else if(var.equalsIgnoreCase("ip")){
            cond = new IPCondition();
        } else if(var.equalsIgnoreCase("date")){
            cond = new DateCondition();
        } else if(var.equalsIgnoreCase("custom")){
            cond = new ContextVariableCondition();
        } else if(var.equalsIgnoreCase("header")) {
            cond = new HeaderBasedRoutingCondition();
        } else if (var.equalsIgnoreCase("context")) {
            cond = new ContextVariableRoutingCondition();
        }
        return cond;
    }

    /**
     * Return the QName of the XML tag that this factory can create mediators
     * from. Every factory implementation should indicate the tag name it
     * supports.
     *
     * @return the QName of the tag for which this factory is responsible
     */
    @Override
    public QName getTagQName() {
        return CONDITION_Q;
    }
}
