package com.solana.mobilewalletadapter.walletlib.scenario;

import android.net.Uri;

/** Stand-in for the Mobile Wallet Adapter walletlib (not served by any registry here): a dApp asks for payloads to be
 *  signed; the answer is the byte[][] of signed payloads. */
public abstract class SignPayloadsRequest extends ScenarioRequest {
    private final byte[][] payloads;

    protected SignPayloadsRequest(Uri identityUri, Uri iconRelativeUri, String identityName, String chain, byte[][] payloads) {
        super(identityUri, iconRelativeUri, identityName, chain);
        this.payloads = payloads;
    }

    public byte[][] getPayloads() { return payloads; }

    public void completeWithSignedPayloads(byte[][] signedPayloads) { answer.complete(signedPayloads); }
}
