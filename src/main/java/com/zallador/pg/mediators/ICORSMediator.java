/*
 * Declares no members, so implementing it only marks a type.
 */
package com.zallador.pg.mediators;

public interface ICORSMediator {

}
