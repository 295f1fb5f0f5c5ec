package com.solana.mobilewalletadapter.walletlib.scenario;

import com.solana.mobilewalletadapter.walletlib.association.AssociationUri;
import com.solana.mobilewalletadapter.walletlib.authorization.AuthIssuerConfig;
import com.solana.mobilewalletadapter.walletlib.protocol.MobileWalletAdapterConfig;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in for the Mobile Wallet Adapter walletlib (not served by any registry here): a session on this device. The
 *  wallet side starts and closes it; the dApp side finds it by its association token ({@link #forAssociation}),
 *  hands it requests ({@link #send}) and reads each request's answer. Callbacks run on the scenario's own thread. */
public class LocalScenario implements Scenario {
    public interface Callbacks {
        void onScenarioReady();
        void onScenarioServingClients();
        void onScenarioServingComplete();
        void onScenarioComplete();
        void onScenarioError();
        void onScenarioTeardownComplete();
        void onLowPowerAndNoConnection();
        void onAuthorizeRequest(AuthorizeRequest request);
        void onReauthorizeRequest(ReauthorizeRequest request);
        void onSignTransactionsRequest(SignTransactionsRequest request);
        void onSignMessagesRequest(SignMessagesRequest request);
        void onSignAndSendTransactionsRequest(SignAndSendTransactionsRequest request);
        void onDeauthorizedEvent(DeauthorizedEvent event);
    }

    private static final Map<String, LocalScenario> LIVE = new ConcurrentHashMap<>();
    public final AssociationUri association;
    public final MobileWalletAdapterConfig config;
    public final AuthIssuerConfig issuer;
    private final Callbacks callbacks;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "mwa-scenario"); t.setDaemon(true); return t; });

    public LocalScenario(AssociationUri association, MobileWalletAdapterConfig config, AuthIssuerConfig issuer, Callbacks callbacks) {
        this.association = association;
        this.config = config;
        this.issuer = issuer;
        this.callbacks = callbacks;
    }

    @Override public void startAsync() {
        LIVE.put(association.associationToken, this);
        worker.execute(() -> { callbacks.onScenarioReady(); callbacks.onScenarioServingClients(); });
    }

    @Override public void close() {
        LIVE.remove(association.associationToken, this);
        worker.execute(callbacks::onScenarioTeardownComplete);
        worker.shutdown();
    }

    /** dApp side: the started, unclosed scenario for [associationToken], or null. */
    public static LocalScenario forAssociation(String associationToken) { return LIVE.get(associationToken); }

    /** dApp side: hands [request] to the wallet's callback. A signing request over the configured limit is answered
     *  "too many payloads" without reaching the wallet. */
    public <T extends ScenarioRequest> T send(T request) {
        byte[][] payloads = request instanceof SignPayloadsRequest p ? p.getPayloads() : null;
        int max = request instanceof SignMessagesRequest ? config.maxMessagesPerSigningRequest : config.maxTransactionsPerSigningRequest;
        if (payloads != null && payloads.length > max) { request.answer.complete("too many payloads"); return request; }
        worker.execute(() -> {
            if (request instanceof AuthorizeRequest r) callbacks.onAuthorizeRequest(r);
            else if (request instanceof ReauthorizeRequest r) callbacks.onReauthorizeRequest(r);
            else if (request instanceof SignTransactionsRequest r) callbacks.onSignTransactionsRequest(r);
            else if (request instanceof SignMessagesRequest r) callbacks.onSignMessagesRequest(r);
            else if (request instanceof SignAndSendTransactionsRequest r) callbacks.onSignAndSendTransactionsRequest(r);
            else if (request instanceof DeauthorizedEvent e) callbacks.onDeauthorizedEvent(e);
        });
        return request;
    }

    /** dApp side: the dApp ends the session. */
    public void end() {
        worker.execute(() -> { callbacks.onScenarioServingComplete(); callbacks.onScenarioComplete(); });
    }
}
