package net.ixleria.app.wallet

/** The wallet page's action buttons: maps their taps to native destinations, and injects the
 *  hook that forwards those taps over the `vibeNative` bridge. */
object WalletActions {
    enum class Destination { Receive, Send, Reclaim }
    /**
     * A non-null message means the destination is not opened and the message is shown instead.
     */
    data class Tap(val destination: Destination, val message: String?)

    /** Below this balance a send is refused with [FEE_MESSAGE]. */
    const val MIN_FEE_LAMPORTS = 5_000L

    /** Method names shared with the injected hook over the `vibeNative` bridge. */
    const val SEND = "openSend"
    /**
     * These strings must match the values in the hook's id map, or tap returns null for that
     * button. The hook's "request" method has no constant here, so tap returns null for it.
     */
    const val RECEIVE = "openReceive"
    const val RECLAIM = "openReclaim"

    const val EMPTY_RECLAIM = "Nothing to reclaim."
    /**
     * A balance of 4,999 lamports gets this message; 5,000 or more opens Send.
     */
    const val FEE_MESSAGE = "Not enough SOL for fees."

    /** Script injected into the wallet page. It intercepts clicks on the Receive/Send/Reclaim
     *  buttons, the request controls and the empty-state Receive button (matched by its label),
     *  and posts the matching method to `vibeNative`; without the bridge it writes an error to
     *  the status line. It also hides the deposit modal whenever it appears and opens Receive
     *  instead. */
    fun hook(): String =
        """
        (function(){
          if (window.__ixleRiaActs) return;
          window.__ixleRiaActs = 1;
          var map = {"desk-recv":"openReceive","hold-recv":"openReceive","opts-recv":"openReceive","desk-send":"openSend","desk-reclaim":"openReclaim","side-request":"request"};
          document.addEventListener("click", function(ev){
            var t = ev.target && ev.target.closest ? ev.target.closest("#desk-recv,#desk-send,#desk-reclaim,#hold-recv,#opts-recv,#side-request,[data-act='request'],.hold-empty-btn") : null;
            if (!t) return;
            if (t.classList && t.classList.contains("hold-empty-btn") && String(t.textContent || "").trim() !== "Receive") return;
            var method = t.getAttribute("data-act") === "request" || t.id === "side-request" ? "request" : map[t.id];
            if (!method) return;
            ev.preventDefault();
            ev.stopPropagation();
            if (ev.stopImmediatePropagation) ev.stopImmediatePropagation();
            if (!window.vibeNative || !window.vibeNative.postMessage) {
              var status = document.getElementById("status");
              if (status) status.textContent = "Couldn't open that screen.";
              return;
            }
            window.vibeNative.postMessage(JSON.stringify({
              v:1, id:"act"+Date.now(), method:method, params:{}, origin:location.origin
            }));
          }, true);
          function bury(){
            var modal = document.getElementById("deposit-modal");
            if (!modal || modal.hidden) return;
            modal.hidden = true;
            if (window.vibeNative && window.vibeNative.postMessage) {
              window.vibeNative.postMessage(JSON.stringify({v:1,id:"act"+Date.now(),method:"openReceive",params:{},origin:location.origin}));
            }
          }
          try { new MutationObserver(bury).observe(document.documentElement, {subtree:true, attributes:true, attributeFilter:["hidden"]}); } catch (e) {}
        })();
        """.trimIndent()

    /** What a tap on [method] does given the wallet's state; the message, if any, is shown
     *  instead of the action. Returns null for methods this layer doesn't handle. */
    fun tap(method: String, balanceLamports: Long, emptyAccounts: Int): Tap? = when (method) {
        // Send is gated on having enough SOL for the fee.
        SEND -> Tap(
            Destination.Send,
            message = FEE_MESSAGE.takeIf { balanceLamports < MIN_FEE_LAMPORTS },
        )
        // Receive is never gated: neither the balance nor the account count can stop it.
        RECEIVE -> Tap(Destination.Receive, null)
        // Zero or negative counts both refuse the reclaim; any positive count opens Reclaim with
        // no message.
        RECLAIM -> Tap(Destination.Reclaim, EMPTY_RECLAIM.takeIf { emptyAccounts <= 0 })
        else -> null
    }
}
