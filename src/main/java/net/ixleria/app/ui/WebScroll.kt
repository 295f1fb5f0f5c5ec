/*
 * Builds an injected script that checks, on each captured scroll or touchend event, whether the
 * touched element's scrollable ancestors and the common page roots are all at the top. It posts an
 * "atTop" message through window.vibeNative only when that answer changes.
 */
package net.ixleria.app.ui

/**
 * Reports whether the touched web viewport can scroll upward. Explicit scrollable ancestors win;
 * common page roots add fallback signals without mistaking clipped overflow for scrolling.
 */
object WebScroll {
    /**
     * The window flag turns repeated injection into a no-op. Because last starts true, the closing
     * report(true) sends nothing. A later report fires only on a flip, so a page that stays at the
     * top posts no messages. The thresholds scrollTop > 1 and scrollHeight > clientHeight + 1
     * absorb one-pixel rounding: a root with scrollTop 1 still counts as at the top.
     */
    fun script() = """
(function(){
  if (window.__vibeScrollWatch) return;
  window.__vibeScrollWatch = true;
  var last = true;
  function scrollable(node) {
    if (!node || node.nodeType !== 1) return false;
    var style = window.getComputedStyle(node);
    var oy = style.overflowY;
    return (oy === "auto" || oy === "scroll" || oy === "overlay") && node.scrollHeight > node.clientHeight + 1;
  }
  function atTop(start) {
    var node = start && start.nodeType === 1 ? start : null;
    while (node) {
      if (scrollable(node) && node.scrollTop > 1) return false;
      node = node.parentElement;
    }
    var roots = [document.scrollingElement, document.getElementById("vibe-main"), document.querySelector(".vibe-main"), document.querySelector("main")];
    for (var i = 0; i < roots.length; i++) {
      if (roots[i] && roots[i].scrollTop > 1) return false;
    }
    return true;
  }
  function report(top) {
    if (top === last) return;
    last = top;
    try {
      if (window.vibeNative && window.vibeNative.postMessage) {
        window.vibeNative.postMessage(JSON.stringify({
          v: 1, id: "scroll", method: "atTop",
          params: { atTop: top }, origin: location.origin
        }));
      }
    } catch (err) {}
  }
  function check(event) { report(atTop(event && event.target)); }
  document.addEventListener("scroll", check, true);
  document.addEventListener("touchend", check, true);
  report(true);
})();
""".trimIndent()
}
