package com.solana.mobilewalletadapter.walletlib.scenario;

import android.net.Uri;

/** Stand-in for the Mobile Wallet Adapter walletlib (not served by any registry here): sign transactions and send them;
 *  the answer is the byte[][] of signatures. */
public class SignAndSendTransactionsRequest extends SignPayloadsRequest {
    public SignAndSendTransactionsRequest(Uri identityUri, Uri iconRelativeUri, String identityName, String chain, byte[][] payloads) {
        super(identityUri, iconRelativeUri, identityName, chain, payloads);
    }

    public void completeWithSignatures(byte[][] signatures) { answer.complete(signatures); }
}
