/*
 * Runs one copy-trading pass under a lock. It reads the stored CopyConfig, buys or skips each
 * fetched call, sells positions that hit an exit, and writes the config back once. Every swap goes
 * through checkSwap before it is signed. checkSwap previews the transaction, lets
 * CopyRules.validate judge it, and throws on refusal. The callers catch that throw and turn it
 * into a Skip event or a kept position. Signing unlocks a Session with the grant password and
 * closes it after sending.
 */
package net.ixleria.app.wallet

import android.content.Context
import java.time.LocalDate
import net.ixleria.app.data.VibeNet
import net.ixleria.core.AltAccount
import net.ixleria.core.Session
import net.ixleria.core.previewTransaction

/**
 * Runs one copy-trading pass: buys the calls that [CopyRules] allows, sells
 * positions that crossed their exits, and records every outcome in [CopyBook].
 *
 * Signing uses the password stored by [CopyGrant]; the unlocked [Session] is
 * closed again after each trade.
 */
object CopyRunner {

    /** Another tick must never start while one is still swapping. */
    private val gate = Any()

    private val rpc = SolanaRpc { ClusterPolicy.MAINNET_RPC }

    /**
     * Holding the gate lock for the whole run means two ticks in this process never overlap.
     */
    fun tick(context: Context) = synchronized(gate) { run(context) }

    private fun run(context: Context) {
        val book = CopyBook(context)
        var config = book.read()
        val now = System.currentTimeMillis()

        // Expired or without a grant: disarm, unless it is already disarmed.
        if (CopyRules.expired(now, config.armedUntil) || !CopyGrant(context).exists()) {
            // disarm writes armedUntil = 0, so this check keeps later ticks from disarming over
            // and over.
            if (config.armedUntil != 0L) CopyRuntime.disarm(context)
            return
        }
        // Never spend with a wallet the person did not arm.
        val bound = AppSettings(context).copyWallet
        val active = AppSettings(context).publicAddress
        // The check applies only when both addresses are set; if either is blank, trading goes on.
        if (bound.isNotBlank() && active.isNotBlank() && bound != active) return

        // A new day means the daily cap starts again.
        val day = LocalDate.now().toString()
        // LocalDate.toString gives an ISO date, so the first tick on a new local day resets
        // spentToday to 0.0.
        if (config.dayKey != day) config = config.copy(dayKey = day, spentToday = 0.0)

        // If loading the calls fails, the loop runs over an empty list, and the pass goes straight
        // to exit checks.
        for (call in runCatching { SignalSync.loadCalls() }.getOrDefault(emptyList())) {
            // A missing rating, a non-numeric score or a thrown error all become a null score for
            // CopyRules.consider.
            val score = runCatching { VibeNet.rating(call.mint)?.score?.toIntOrNull() }.getOrNull()
            val liq = runCatching { VibeNet.liquidityUsd(call.mint) }.getOrNull()
            when (val decision = CopyRules.consider(
                callId = call.id, mint = call.mint, score = score, liquidityUsd = liq,
                limits = config.limits(), holding = config.holding(),
            )) {
                is CopyRules.Decision.Skip -> {
                    // A skip is recorded and notified only the first time a call id is seen, so
                    // later ticks repeat no notice.
                    if (call.id !in config.callIds) {
                        config = remember(config, call.id, CopyEvent(
                            now, call.symbol, call.mint, "Skip", 0.0, decision.reason))
                        notify(context, "Skipped ${call.symbol}", decision.reason, call.mint)
                    }
                }
                else -> {
                    // Any throw from buy, including a refusal from checkSwap, lands here, and the
                    // message becomes the skip reason.
                    val bought = runCatching { buy(context, config, call) }
                        .onFailure { err ->
                            // A failed buy is remembered too, so later ticks
                            // do not try the same call again.
                            config = remember(config, call.id, CopyEvent(
                                now, call.symbol, call.mint, "Skip", 0.0,
                                err.message ?: "The swap did not send."))
                            notify(context, "Skipped ${call.symbol}", err.message ?: "The swap did not send.", call.mint)
                        }.getOrNull()
                    if (bought != null) {
                        // The new position and Buy event go to the front of their lists, newest
                        // first, and the call id is marked as handled.
                        config = config.copy(
                            spentToday = config.spentToday + bought.solIn,
                            positions = listOf(bought) + config.positions,
                            events = listOf(CopyEvent(
                                now, bought.symbol, bought.mint, "Buy", bought.solIn,
                                "Filled ${bought.solIn} SOL")) + config.events,
                            callIds = config.callIds + call.id,
                        )
                        notify(context, "Copied ${bought.symbol}", "Filled ${bought.solIn} SOL", bought.mint)
                    }
                }
            }
        }

        // Exits run after buys, so positions opened in this same pass are priced and checked too.
        config = watchExits(context, config)
        // This is the only write, so every change made in this pass is saved at once.
        book.write(config)
    }

    /** Buys [call] and returns the position to record, or throws on refusal. */
    private fun buy(context: Context, config: CopyConfig, call: AlertLogic.Call): CopyPosition {
        val quote = VibeNet.quote(
            VibeNet.Pick(VibeNet.SOL, "SOL", "Solana", 9),
            VibeNet.Pick(call.mint, call.symbol, call.symbol, 6),
            config.buySol.toString(), config.slippageBps)
        val user = AppSettings(context).publicAddress
        val tx = VibeNet.swapTransaction(quote, user)
        checkSwap(context, CopyRules.Side.BUY, call.mint, config.buySol, tx, user)
        // If the quote's output text does not parse, tokens is 0. That entry stays at 0, and sell
        // later refuses the position.
        val tokens = quote.outText.toDoubleOrNull() ?: 0.0
        val solUsd = runCatching { VibeNet.solUsd() }.getOrNull() ?: 0.0
        // Entry is the USD price per token: 0.5 SOL at 150 USD per SOL for 1000 tokens gives
        // 0.075.
        val entry = if (tokens > 0 && solUsd > 0) config.buySol * solUsd / tokens else 0.0
        // The buy's P/L basis counts the tokens with the mint's own decimals.
        val pnl = PnlBook(context)
        val bought = pnl.tokensBought(call.mint, quote)
        // A P/L buy is recorded only with a positive token count and a known SOL price.
        if (bought != null && bought > 0 && solUsd > 0) pnl.rememberBuy(call.mint, bought, config.buySol * solUsd)
        return CopyPosition(call.mint, call.symbol, call.id, config.buySol,
            tokens, entry, System.currentTimeMillis())
    }

    /** Sells anything that crossed its take-profit or stop-loss. */
    private fun watchExits(context: Context, start: CopyConfig): CopyConfig {
        var config = start
        val remaining = mutableListOf<CopyPosition>()
        for (pos in config.positions) {
            val price = runCatching { VibeNet.priceUsd(pos.mint) }.getOrNull()
            val trigger = price?.let {
                CopyRules.trigger(pos.entryUsd, it, config.takeProfitPct, config.stopLossPct)
            }
            // With no price, or no exit crossed, the position is kept for the next tick.
            if (trigger == null) { remaining += pos; continue }
            // A sell that throws counts the same as a false result: the position stays and is
            // tried again next tick.
            val sold = runCatching { sell(context, config, pos) }.getOrNull()
            if (sold == true) {
                config = config.copy(events = listOf(CopyEvent(
                    System.currentTimeMillis(), pos.symbol, pos.mint, trigger,
                    pos.solIn, "$trigger sold back to SOL")) + config.events)
                notify(context, "$trigger ${pos.symbol}", "Sold the copied position back to SOL.", pos.mint)
            } else {
                remaining += pos
            }
        }
        // Only positions that were kept remain; sold ones drop out of the saved list.
        return config.copy(positions = remaining)
    }

    private fun sell(context: Context, config: CopyConfig, pos: CopyPosition): Boolean {
        // With no token amount there is nothing to quote, so the position is kept.
        if (pos.tokens <= 0) return false
        val quote = VibeNet.quote(
            VibeNet.Pick(pos.mint, pos.symbol, pos.symbol, 6),
            VibeNet.Pick(VibeNet.SOL, "SOL", "Solana", 9),
            pos.tokens.toString(), config.slippageBps)
        val user = AppSettings(context).publicAddress
        val tx = VibeNet.swapTransaction(quote, user)
        // The sell is checked the same way as a buy before it is signed.
        checkSwap(context, CopyRules.Side.SELL, pos.mint, config.buySol, tx, user)
        // Reaching this line means checkSwap signed and sent without throwing.
        return true
    }

    /**
     * Decodes [tx], lets [CopyRules.validate] judge it for [mint] against a
     * budget of [budgetSol], and signs and sends it only when it is allowed.
     */
    private fun checkSwap(
        context: Context, side: CopyRules.Side, mint: String,
        budgetSol: Double, tx: String, user: String,
    ) {
        // The lookup tables fetched here are passed both to the preview and to signing.
        val alts = rpc.lookupAlts(tx)
        val preview = previewTransaction(tx, user, ClusterPolicy.MAX_SOL_PER_TX, alts, true)
        val accounts = buildList {
            addAll(preview.accountLines)
            // The mint is added only when its text appears in an instruction or an account line of
            // the preview.
            if (preview.instructions.any { mint in it } || preview.accountLines.any { mint in it })
                add(mint)
        }
        // Only transfers whose sender is the user count toward the spend that validate checks.
        val lamports = preview.solTransfers
            .filter { it.from == user }
            .sumOf { it.lamports.toLong() }
        val facts = CopyRules.TxFacts(
            programIds = preview.programIds,
            feePayer = preview.feePayer,
            user = user,
            solFromUserLamports = lamports,          // lamports sent from the wallet itself
            accounts = accounts,
            canSign = preview.canSign,
            blockReason = preview.blockReason,
        )
        // toLong truncates any fraction of a lamport.
        val budgetLamports = (budgetSol * Solana.LAMPORTS_PER_SOL).toLong()
        val d = CopyRules.validate(side, mint, budgetLamports, facts)
        // error throws IllegalStateException with the rule's reason, which buy and sell callers
        // catch.
        if (d is CopyRules.Decision.Skip) error(d.reason)
        sign(context, tx, alts)
    }

    private fun sign(context: Context, tx: String, alts: List<AltAccount>) {
        val wrapped = KeystoreVault(context).readWrapped()
            ?: error("The vault is not on this phone.")
        // The unwrapped vault bytes are decoded as UTF-8 text for Session.unlock.
        val vault = String(KeystoreVault(context).unwrap(wrapped), Charsets.UTF_8)
        val password = CopyGrant(context).read() ?: error("Copy trading is not armed.")
        val session = try {
            Session.unlock(vault, String(password), AppSettings(context).publicAddress)
        } finally {
            // The password array is zeroed whether unlock succeeds or throws.
            password.fill('\u0000')
        }
        try {
            val genesis = rpc.getGenesisHash()
            // The transaction is signed against the genesis hash just fetched from the RPC,
            // together with the same lookup tables.
            val signed = session.signTransaction(tx, alts, genesis, "mainnet", true)
            rpc.sendTransaction(signed.signedTxB64)
        } finally {
            // The session is closed even when the genesis fetch, signing or sending throws.
            session.close()
        }
    }

    /**
     * Returns a new config with the event prepended and the call id marked as handled.
     */
    private fun remember(config: CopyConfig, callId: String, event: CopyEvent) =
        config.copy(events = listOf(event) + config.events, callIds = config.callIds + callId)

    private fun notify(context: Context, title: String, body: String, mint: String) {
        SiteNotes.show(context, title, body, "https://coins.example/coin.html?ca=$mint&app=1")
    }
}
