/*
 * Checks parsed HTTP credentials by handing them to the authenticationManager bean, with the
 * password as a char array and the domain taken from the parsed credentials.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.security.IAuthenticationManager;
import com.zallador.pg.utils.UsernamePassword;

import org.apache.synapse.MessageContext;

public class RequireHTTPAuthenticator implements RequireHTTPAuthenticatorInterface
{
    @Override
    public boolean isUserAuthenticated(final MessageContext messageContext, final String username, final String password,
                                       final UsernamePassword userAndPassword)
    {
        boolean result = false;

        final IAuthenticationManager authnManager = (IAuthenticationManager) ConfigProvider.getInstance().getBeanProvider()
                .getBean("authenticationManager");
        if (authnManager != null)
        {
            // Stored before the null check, so later steps can read the incoming credentials.
            messageContext.setProperty("Incoming_User_Pass", userAndPassword);
            if (userAndPassword != null)
            {
                result = authnManager.isUserAuthenticated(messageContext, username, password.toCharArray(), userAndPassword.getDomainName());

            }
        }

        // Stays false when no manager is registered or no parsed credentials were given.
        return result;
    }
}
