package com.solana.mobilewalletadapter.walletlib.scenario;

import android.net.Uri;

/** Stand-in for the Mobile Wallet Adapter walletlib (not served by any registry here): sign transactions without sending. */
public class SignTransactionsRequest extends SignPayloadsRequest {
    public SignTransactionsRequest(Uri identityUri, Uri iconRelativeUri, String identityName, String chain, byte[][] payloads) {
        super(identityUri, iconRelativeUri, identityName, chain, payloads);
    }
}
