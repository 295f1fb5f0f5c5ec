package com.solana.mobilewalletadapter.walletlib.scenario;

/** Stand-in for the Mobile Wallet Adapter walletlib (not served by any registry here): one wallet session with a dApp. */
public interface Scenario {
    void startAsync();

    void close();
}
