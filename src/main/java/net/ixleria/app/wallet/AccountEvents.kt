package net.ixleria.app.wallet

/**
 * Web3 account events. A dApp listens for `accountChanged`;
 * when the user swaps wallets the app fires it so the dApp follows through.
 */
object AccountEvents {
    /** Set window.__VIBE_PUBKEY__ and fire the accountChanged events for
     *  [address] on the window and on window.solana when it can emit.
     *  Safe to run before the provider exists (it no-ops). */
    fun script(address: String): String {
        // Only letters and digits are kept, so the value cannot end the JS string literal; "ab\"c"
        // becomes "abc".
        val a = address.filter { it.isLetterOrDigit() } // base58, no quotes
        // Errors thrown by a listener or by emit are swallowed, so the script never throws into
        // the page.
        return """
            (function(){
              var addr = "$a";
              window.__VIBE_PUBKEY__ = addr;
              try {
                window.dispatchEvent(new CustomEvent("accountChanged", { detail: addr }));
                if (window.solana && window.solana.emit) window.solana.emit("accountChanged", addr);
              } catch (e) {}
            })();
        """.trimIndent()
    }
}
