package com.solana.mobilewalletadapter.walletlib.protocol;

/** Stand-in for the Mobile Wallet Adapter walletlib (not served by any registry here): the limits and features a
 *  wallet declares for its sessions. */
public class MobileWalletAdapterConfig {
    public final int maxTransactionsPerSigningRequest, maxMessagesPerSigningRequest;
    public final Object[] supportedTransactionVersions;
    public final long noConnectionWarningTimeoutMs;
    public final String[] optionalFeatures;

    public MobileWalletAdapterConfig(int maxTransactionsPerSigningRequest, int maxMessagesPerSigningRequest,
                                     Object[] supportedTransactionVersions, long noConnectionWarningTimeoutMs, String[] optionalFeatures) {
        this.maxTransactionsPerSigningRequest = maxTransactionsPerSigningRequest;
        this.maxMessagesPerSigningRequest = maxMessagesPerSigningRequest;
        this.supportedTransactionVersions = supportedTransactionVersions;
        this.noConnectionWarningTimeoutMs = noConnectionWarningTimeoutMs;
        this.optionalFeatures = optionalFeatures;
    }
}
