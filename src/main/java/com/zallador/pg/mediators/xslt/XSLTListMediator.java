/*
 * Declares a list mediator type that adds nothing to AbstractListMediator.
 */
package com.zallador.pg.mediators.xslt;

import org.apache.synapse.mediators.AbstractListMediator;

public class XSLTListMediator extends AbstractListMediator {
}
