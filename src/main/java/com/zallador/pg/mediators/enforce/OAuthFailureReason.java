/*
 * When flagged non-preemptive, marks the message with pg.authentication.bearerRealm before the
 * normal status code and exception are produced.
 */
package com.zallador.pg.mediators.enforce;

import com.zallador.pg.mediators.NamedAbstractMediator;

import org.apache.synapse.MessageContext;

//Class to set the bearer realm property if failure occurs and the scheme is Non-PreEmptive
public class OAuthFailureReason extends FailureReason{
	private boolean nonPreemtive = false;

	public OAuthFailureReason(final boolean nonPreemtive, final int code, final Class<?> failedClass, final String message, final Object... messageArgs) {
		super(code, failedClass, message, messageArgs);
		this.nonPreemtive = nonPreemtive;
	}

	@Override
		public RuntimeException constructException(final NamedAbstractMediator mediator, final MessageContext synCtx){
		// The flag is fixed at construction; when it is false, this behaves exactly like
		// FailureReason.
		if (this.nonPreemtive) {
			synCtx.setProperty("pg.authentication.bearerRealm", Boolean.TRUE);
		}
		return super.constructException(mediator, synCtx);
	}

}
