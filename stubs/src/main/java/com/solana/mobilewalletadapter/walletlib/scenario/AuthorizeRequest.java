package com.solana.mobilewalletadapter.walletlib.scenario;

import android.net.Uri;

/** Stand-in for the Mobile Wallet Adapter walletlib (not served by any registry here): a dApp asks to connect.
 *  Authorized, the answer is the AuthorizedAccount[]. */
public class AuthorizeRequest extends ScenarioRequest {
    private final Object signInPayload;

    public AuthorizeRequest(Uri identityUri, Uri iconRelativeUri, String identityName, String chain, Object signInPayload) {
        super(identityUri, iconRelativeUri, identityName, chain);
        this.signInPayload = signInPayload;
    }

    public Object getSignInPayload() { return signInPayload; }

    public void completeWithAuthorize(AuthorizedAccount[] accounts, Uri walletUriBase, byte[] scope, Object signInResult) { answer.complete(accounts); }

    public void completeWithClusterNotSupported() { answer.complete("cluster not supported"); }
}
