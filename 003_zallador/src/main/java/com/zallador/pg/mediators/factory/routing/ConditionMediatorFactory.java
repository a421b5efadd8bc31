/*
 * An empty subclass, so all behaviour comes from BaseConditionMediatorFactory.
 */
package com.zallador.pg.mediators.factory.routing;

public class ConditionMediatorFactory extends BaseConditionMediatorFactory {

}
