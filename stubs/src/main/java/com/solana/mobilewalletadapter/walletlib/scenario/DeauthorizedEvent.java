package com.solana.mobilewalletadapter.walletlib.scenario;

import android.net.Uri;

/** Stand-in for the Mobile Wallet Adapter walletlib (not served by any registry here): a dApp dropped its authorization;
 *  the answer is "ok" once the wallet has handled it. */
public class DeauthorizedEvent extends ScenarioRequest {
    public DeauthorizedEvent(Uri identityUri) { super(identityUri, null, null, null); }

    public void complete() { answer.complete("ok"); }
}
