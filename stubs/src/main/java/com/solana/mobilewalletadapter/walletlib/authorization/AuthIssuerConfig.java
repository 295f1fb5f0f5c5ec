package com.solana.mobilewalletadapter.walletlib.authorization;

/** Stand-in for the Mobile Wallet Adapter walletlib (not served by any registry here): the name the wallet issues
 *  authorizations under. */
public class AuthIssuerConfig {
    public final String name;

    public AuthIssuerConfig(String name) { this.name = name; }
}
