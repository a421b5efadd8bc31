package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.SupplierContext;

/**
 * Adds the Kerberos, WS-Security X.509 certificate and WS-Security username token app finders to
 * the priority list of the base root app finder finder.
 */
public class RootAppFinderFinder extends BaseRootAppFinderFinder {

    /**
     * Runs after super.init, so these three follow the base finders, in the order Kerberos, X.509
     * certificate, username token.
     */
    @Override
    public void init() {
        super.init();
        findersByPriority.add(KerberosTokenAppFinder.getInstance());
        findersByPriority.add(CertificateBasedAppFinder.getInstance());
        findersByPriority.add(WssUserNameTokenBasedAppFinder.getInstance());
    }

    /**
     * Same order as init(), applied after the base init with the supplier context.
     */
    @Override
    public void init(SupplierContext context) {
        super.init(context);
        findersByPriority.add(KerberosTokenAppFinder.getInstance());
        findersByPriority.add(CertificateBasedAppFinder.getInstance());
        findersByPriority.add(WssUserNameTokenBasedAppFinder.getInstance());
    }

}
