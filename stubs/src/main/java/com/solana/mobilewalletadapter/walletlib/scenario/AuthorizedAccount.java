package com.solana.mobilewalletadapter.walletlib.scenario;

import android.net.Uri;

/** Stand-in for the Mobile Wallet Adapter walletlib (not served by any registry here): an account the wallet authorizes. */
public class AuthorizedAccount {
    public final byte[] publicKey;
    public final String accountLabel;
    public final Uri icon;
    public final String[] chains, features;

    public AuthorizedAccount(byte[] publicKey, String accountLabel, Uri icon, String[] chains, String[] features) {
        this.publicKey = publicKey;
        this.accountLabel = accountLabel;
        this.icon = icon;
        this.chains = chains;
        this.features = features;
    }
}
