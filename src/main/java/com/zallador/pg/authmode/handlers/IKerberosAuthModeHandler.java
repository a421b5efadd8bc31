package com.zallador.pg.authmode.handlers;

import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.security.kerberos.KerberosInfo;

import org.apache.synapse.MessageContext;

/**
 * The Kerberos variants take a KerberosInfo in place of user and domain strings. The inherited
 * String-based methods remain part of the contract.
 */
public interface IKerberosAuthModeHandler extends IAuthModeHandler {

  /**
   * Handle authentication mode 'incoming'
   * 
   * @param synCtx
   */
  void handleIncomingMode(MessageContext synCtx, KerberosInfo info);

  /**
   * Handle authentication mode 'new'
   * 
   * @param info
   */
  void handleNewMode(MessageContext synCtx, IPasswordManager passwordManager, KerberosInfo info);

  /**
   * Handle authentication mode 'delegation'
   * 
   * @param synCtx
   */
  public void handleDelegationMode(MessageContext synCtx, IPasswordManager passman, KerberosInfo info);
}
