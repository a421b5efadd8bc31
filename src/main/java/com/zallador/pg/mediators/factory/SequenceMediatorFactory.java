/*
 * Parses a sequence element into a ServiceTypeAwareSequenceMediator, either as a named sequence
 * with an optional error handler or as a reference to another sequence by key. Trace state and
 * child mediators are then filled in through the helpers inherited from
 * AbstractListMediatorFactory.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.servicetype.ServiceTypeAwareSequenceMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.SynapseException;
import org.apache.synapse.mediators.Value;
import org.apache.synapse.mediators.base.SequenceMediator;

public class SequenceMediatorFactory extends AbstractListMediatorFactory {

    private static final QName SEQUENCE_Q
            = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "sequence");

    public QName getTagQName() {
        return SEQUENCE_Q;
    }

    @Override
	public Mediator createSpecificMediator(OMElement elem, Properties props) {

        // The mediator starts with a null argument; its name or key comes only from the attributes
        // read below.
        SequenceMediator seqMediator = new ServiceTypeAwareSequenceMediator(null);

        OMAttribute n = elem.getAttribute(ATT_NAME);
        OMAttribute e = elem.getAttribute(ATT_ONERROR);

        // The name attribute wins over key: when both are present, key is never read and onError
        // is accepted.
        if (n != null) {
            seqMediator.setName(n.getAttributeValue());
            if (e != null) {
                seqMediator.setErrorHandler(e.getAttributeValue());
            }
        } else {
            // A key combined with onError is rejected, because a reference cannot carry its own
            // error handler; an element with neither name nor key gives a sequence with no name or
            // key.
            n = elem.getAttribute(ATT_KEY);
            if (n != null) {
                seqMediator.setKey(new Value(n.getAttributeValue()));
                if (e != null) {
                    String msg = "A sequence mediator with a reference to "
                                 + "another sequence can not have 'ErrorHandler'";
                     
                    throw new SynapseException(msg);
                }
            }
        }

        processTraceState(seqMediator, elem);
        // Children are added for named, keyed and unnamed sequences alike, after the trace state
        // is set.
        addChildren(elem, seqMediator, props);
        return seqMediator;
    }

}
