package net.ixleria.app.ui

import android.annotation.SuppressLint
import android.webkit.WebView

/**
 * Holds the page's WebView so native navigation can drive it
 * through the page's JS hooks.
 */
object WebNav {
    /**
     * This static reference keeps the WebView and its Context reachable until it is set back to
     * null.
     */
    @SuppressLint("StaticFieldLeak")
    var view: WebView? = null

    /**
     * Clicks the page's toggle, then checks again after 80 ms. If side-open did not change, it
     * flips the class itself and unhides vibe-side.
     */
    const val OPEN_MORE = """
      (function(){
        var open = document.body.classList.contains("side-open");
        var more = document.getElementById("dock-more") || document.getElementById("side-toggle");
        if (more) more.click();
        setTimeout(function(){
          var now = document.body.classList.contains("side-open");
          if (now !== open) return;
          if (open) document.body.classList.remove("side-open");
          else document.body.classList.add("side-open");
          var side = document.getElementById("vibe-side");
          if (side && document.body.classList.contains("side-open")) side.hidden = false;
        }, 80);
      })()
    """

    /**
     * An element is hidden and counted only if it looked open. The script returns whether anything
     * was closed.
     */
    private const val DISMISS = """
      (function(){
        var closed = false;
        function hide(el){
          if (!el) return false;
          var open = el.hasAttribute && el.hasAttribute("open");
          if (el.hidden && !open && el.getAttribute("aria-expanded") !== "true" && !el.classList.contains("open") && !el.classList.contains("show")) return false;
          el.hidden = true;
          if (open) el.removeAttribute("open");
          el.classList.remove("open");
          el.classList.remove("show");
          return true;
        }
        ["wallet-modal","deposit-modal","avatar-modal","vibe-gallery-panel"].forEach(function(id){
          if (hide(document.getElementById(id))) closed = true;
        });
        document.querySelectorAll(".overlay, dialog[open]").forEach(function(el){ if (hide(el)) closed = true; });
        var pop = document.getElementById("opts-pop");
        if (pop && !pop.hidden) { pop.hidden = true; closed = true; }
        var more = document.getElementById("dock-more");
        if (more && more.getAttribute("aria-expanded") === "true") { more.click(); closed = true; }
        var side = document.getElementById("vibe-side");
        if (side && (side.classList.contains("open") || document.body.classList.contains("side-open"))) {
          side.classList.remove("open");
          document.body.classList.remove("side-open");
          closed = true;
        }
        return closed;
      })()
    """

    /** Returns true if the WebView history handled the back press. */
    fun goBack(): Boolean {
        val w = view ?: return false
        // Returns false when there is no history, leaving the back press to the caller.
        if (w.canGoBack()) {
            w.goBack()
            return true
        }
        return false
    }

    /** Closes any open in-page modal, popover or drawer.
     *  Reports true only when the page said it closed something. */
    fun dismissModal(done: (Boolean) -> Unit) {
        val w = view
        if (w == null) {
            // The callback still runs when there is no view, so callers never wait on it.
            done(false)
            return
        }
        // The result arrives as JSON text. Anything but "true", including "null" after a script
        // error, counts as nothing closed.
        w.evaluateJavascript(DISMISS) { raw -> done(raw == "true") }
    }

    /** Toggles the in-page "More" drawer, forcing the side-open state
     *  if the click did not change it. */
    fun clickMore() = view?.evaluateJavascript(OPEN_MORE, null) ?: Unit

    /** Reloads the page. */
    fun reload() {
        view?.reload()
    }

    /** Marks the document as running inside the app and runs the page's builtin-copy hook. */
    fun markApp() {
        // Page errors are swallowed. If the page has no __vibeMarkApp hook, the classes are added
        // directly.
        view?.evaluateJavascript(
            """
      (function(){
        try {
          if (window.__vibeMarkApp) window.__vibeMarkApp();
          else {
            var root = document.documentElement;
            if (root) root.classList.add("vibe-app");
            if (root && (window.__VIBE_PUBKEY__ || window.__VIBE_BUILTIN__)) root.classList.add("vibe-builtin");
          }
          if (window.__vibeBuiltinCopy) window.__vibeBuiltinCopy();
        } catch (err) {}
      })();
    """,
            null,
        )
    }
}
