package com.solana.mobilewalletadapter.walletlib.association;

import android.content.Context;
import android.net.Uri;
import com.solana.mobilewalletadapter.walletlib.authorization.AuthIssuerConfig;
import com.solana.mobilewalletadapter.walletlib.protocol.MobileWalletAdapterConfig;
import com.solana.mobilewalletadapter.walletlib.scenario.LocalScenario;
import com.solana.mobilewalletadapter.walletlib.scenario.Scenario;

/** Stand-in for the Mobile Wallet Adapter walletlib (not served by any registry here): a local association URI,
 *  {@code solana-wallet:/v1/associate/local?association=<token>&port=<port>}, and the scenario it starts. */
public class AssociationUri {
    public final Uri uri;
    public final String associationToken;
    public final int port;

    private AssociationUri(Uri uri, String associationToken, int port) {
        this.uri = uri;
        this.associationToken = associationToken;
        this.port = port;
    }

    /** The association, or IllegalArgumentException when [uri] is not a local association URI. */
    public static AssociationUri parse(Uri uri) {
        String token = uri.getQueryParameter("association"), port = uri.getQueryParameter("port");
        if (!"solana-wallet".equals(uri.getScheme()) || !"/v1/associate/local".equals(uri.getPath()) || token == null || token.isEmpty() || port == null)
            throw new IllegalArgumentException("not a local association URI: " + uri);
        int p = Integer.parseInt(port);
        if (p < 1 || p > 65535) throw new IllegalArgumentException("port out of range: " + port);
        return new AssociationUri(uri, token, p);
    }

    public Scenario createScenario(Context context, MobileWalletAdapterConfig config, AuthIssuerConfig issuer, LocalScenario.Callbacks callbacks) {
        return new LocalScenario(this, config, issuer, callbacks);
    }
}
