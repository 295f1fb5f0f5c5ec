package com.solana.mobilewalletadapter.walletlib.scenario;

import android.net.Uri;
import java.util.concurrent.CompletableFuture;

/** Stand-in for the Mobile Wallet Adapter walletlib (not served by any registry here): what every dApp request carries.
 *  The wallet's answer lands on {@link #answer}: its result, or "declined", "cluster not supported" or "ok". */
public abstract class ScenarioRequest {
    private final Uri identityUri, iconRelativeUri;
    private final String identityName, chain;
    public final CompletableFuture<Object> answer = new CompletableFuture<>();

    protected ScenarioRequest(Uri identityUri, Uri iconRelativeUri, String identityName, String chain) {
        this.identityUri = identityUri;
        this.iconRelativeUri = iconRelativeUri;
        this.identityName = identityName;
        this.chain = chain;
    }

    public Uri getIdentityUri() { return identityUri; }
    public Uri getIconRelativeUri() { return iconRelativeUri; }
    public String getIdentityName() { return identityName; }
    public String getChain() { return chain; }

    public void completeWithDecline() { answer.complete("declined"); }
}
