/*
 * Builds a JavaScript snippet, returned as one string, that the host runs inside the loaded site.
 * The script hides app-download prompts, and in built-in wallet mode it also replaces the
 * connect-a-wallet copy. It can run more than once per page. The copy rewrite repeats on every
 * run, while the style sheet and the timed passes are set up only on the first run, guarded by a
 * window flag.
 */
package net.ixleria.app.wallet

object HomeChrome {

    /**
     * Built-in mode counts as on when the html element has the vibe-builtin class or either window
     * variable is truthy. Inside hide(), a container element is judged only by its own direct text
     * nodes, so a section is not hidden just because a nested button says "get the app". Links and
     * buttons are judged by their full text. Text over 160 characters is skipped. A match hides
     * the nearest banner or section ancestor, or the element itself if that ancestor would be body
     * or html. Extra passes at 400 and 1600 milliseconds catch content added after load, and each
     * pass reapplies the built-in copy.
     */
    fun hook(): String = """
(function(){
  function builtin(){
    var on = document.documentElement.classList.contains("vibe-builtin") || window.__VIBE_BUILTIN__ || window.__VIBE_PUBKEY__;
    if (!on) return;
    var chip = document.getElementById("desk-chip");
    if (chip && /connect a wallet/i.test(chip.textContent || "")) chip.style.setProperty("display", "none", "important");
    var wait = document.getElementById("desk-app-wait");
    if (wait) wait.style.setProperty("display", "none", "important");
    var connect = document.getElementById("connect-btn");
    if (connect) connect.style.setProperty("display", "none", "important");
    var hi = document.querySelector(".desk-guest-hi");
    if (hi && /connect a wallet/i.test(hi.textContent || "")) hi.textContent = "Your wallet is on this phone.";
    var sub = document.querySelector(".desk-guest-sub");
    if (sub && /phantom|linux desk/i.test(sub.textContent || "")) sub.textContent = "This built-in Vibe Wallet is connected. Keys stay on this device.";
    var note = document.querySelector(".desk-linux-note");
    if (note && /linux desk/i.test(note.textContent || "")) note.textContent = "Send, stake, and contacts use the wallet on this phone.";
  }
  window.__vibeBuiltinCopy = builtin;
  builtin();
  if (window.__vibeHomeHide) return;
  window.__vibeHomeHide = 1;
  var style = document.createElement("style");
  style.id = "vibe-hide-app-cta";
  style.textContent = "html.vibe-app #hm-app,html.vibe-app .hm-app,html.vibe-app [aria-label='Vibe Wallet app'],html.vibe-app a[href='/android.html'],html.vibe-app a[href*='android.html'],html.vibe-app a[href*='vibe-app.html'],html.vibe-app .hm-getapp,html.vibe-app .get-app,html.vibe-app .app-banner,html.vibe-app .download-banner,html.vibe-app [data-app-banner],html.vibe-app .os-banner,html.vibe-app #app-banner,html.vibe-app #get-the-app,html.vibe-app.vibe-builtin #desk-app-wait,html.vibe-app.vibe-builtin #connect-btn{display:none!important}";
  (document.head || document.documentElement).appendChild(style);
  function hide(){
    document.querySelectorAll("a,button,section,aside,div").forEach(function(el){
      var href = (el.getAttribute && el.getAttribute("href")) || "";
      var own = "";
      if (el.childNodes) {
        for (var i = 0; i < el.childNodes.length; i++) {
          if (el.childNodes[i].nodeType === 3) own += el.childNodes[i].textContent || "";
        }
      }
      var text = ((el.tagName === "A" || el.tagName === "BUTTON") ? (el.textContent || "") : own).replace(/\s+/g, " ").trim().toLowerCase();
      if (text.length > 160) return;
      var link = /android\.html|vibe-app\.html|linux\.html/.test(href);
      var words = /get the (android|app)|download the app|android beta|get vibe wallet/.test(text);
      if (!link && !words) return;
      var host = el.closest("#hm-app,.hm-app,[data-app-banner],.app-banner,.get-app,.download-banner,.os-banner,section,aside") || el;
      if (host === document.body || host === document.documentElement) host = el;
      if (host) host.style.setProperty("display", "none", "important");
    });
    builtin();
  }
  if (document.readyState === "loading") document.addEventListener("DOMContentLoaded", hide);
  else hide();
  setTimeout(hide, 400);
  setTimeout(hide, 1600);
})();
""".trimIndent()
}
