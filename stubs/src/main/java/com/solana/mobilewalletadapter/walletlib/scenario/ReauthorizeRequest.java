package com.solana.mobilewalletadapter.walletlib.scenario;

import android.net.Uri;

/** Stand-in for the Mobile Wallet Adapter walletlib (not served by any registry here): a dApp resumes an earlier
 *  authorization; the answer is "ok" or "declined". */
public class ReauthorizeRequest extends ScenarioRequest {
    public ReauthorizeRequest(Uri identityUri, Uri iconRelativeUri, String identityName, String chain) { super(identityUri, iconRelativeUri, identityName, chain); }

    public void completeWithReauthorize() { answer.complete("ok"); }
}
