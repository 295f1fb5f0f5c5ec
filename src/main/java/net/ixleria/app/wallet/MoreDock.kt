/*
 * Builds a JavaScript string that a web view page runs to rearrange its bottom dock and restyle
 * icons. The script sets a window flag, so a second injection returns at once. It calls tune when
 * the DOM is ready and again on every child-list change anywhere in the document, including the
 * script's own inserts. paintTiles and dots therefore mark what they have already changed and skip
 * it on later runs, so glyphs never stack up. Each icon image is made transparent and its picture
 * reused as a 46px CSS mask.
 */
package net.ixleria.app.wallet

/**
 * Holds the dock script. A first rebuild needs an element with id vibe-dock and class app-dock
 * that already has a data-nav="more" entry. Without the class, only tile icons are painted;
 * without the more entry, nothing changes. For home, wallet, swap, insights and signal, tune
 * reuses an existing entry and relabels its span. Otherwise it creates a link with a cloned icon
 * found elsewhere on the page, or a drawn house icon for home. It then hides any explore entry and
 * inserts the five in that order before more. On paths containing "insight", mark turns on only
 * the insights entry.
 */
object MoreDock {
    /**
     * These are the six dock captions in the order the script leaves the dock: the five entries
     * tune inserts, then the existing more entry, which stays last. The script writes its own
     * copies of these strings, so editing this list alone leaves the page unchanged.
     */
    val labels = listOf("Home", "Wallet", "Swap", "Insights", "Signal", "More")

    // Script for the web view: rebuilds the dock into six entries with a "More" dots button and masks tile icons.
    fun hook(): String = """
(function(){
  if (window.__vibeMoreDock) return;
  window.__vibeMoreDock = 1;
  function paintTiles(){
    var secs = document.querySelectorAll(".app-sec");
    for (var s = 0; s < secs.length; s++) {
      var name = secs[s].getAttribute("data-sec") || "trade";
      var rows = secs[s].querySelectorAll(".app-row");
      for (var i = 0; i < rows.length; i++) {
        var ico = rows[i].querySelector(".app-tile-ico");
        if (!ico) continue;
        var role = name === "explore" ? "accent2" : "accent";
        ico.setAttribute("data-vibe-role", role);
        var img = ico.querySelector("img");
        if (img && !img.dataset.vibeMask) {
          img.dataset.vibeMask = "1";
          var glyph = document.createElement("i");
          glyph.className = "vibe-tile-glyph";
          glyph.style.webkitMaskImage = "url(" + img.src + ")";
          glyph.style.maskImage = "url(" + img.src + ")";
          glyph.style.webkitMaskRepeat = "no-repeat";
          glyph.style.maskRepeat = "no-repeat";
          glyph.style.webkitMaskPosition = "center";
          glyph.style.maskPosition = "center";
          glyph.style.webkitMaskSize = "46px 46px";
          glyph.style.maskSize = "46px 46px";
          ico.appendChild(glyph);
          img.style.opacity = "0";
        }
      }
    }
    var dock = document.getElementById("vibe-dock");
    if (!dock) return;
    dock.querySelectorAll("a > img, button > img").forEach(function(img){
      if (img.dataset.vibeMask) return;
      img.dataset.vibeMask = "1";
      var box = document.createElement("i");
      box.className = "vibe-dock-ico";
      img.parentNode.insertBefore(box, img);
      box.appendChild(img);
      box.style.webkitMaskImage = "url(" + img.src + ")";
      box.style.maskImage = "url(" + img.src + ")";
      box.style.webkitMaskRepeat = "no-repeat";
      box.style.maskRepeat = "no-repeat";
      box.style.webkitMaskPosition = "center";
      box.style.maskPosition = "center";
      box.style.webkitMaskSize = "46px 46px";
      box.style.maskSize = "46px 46px";
      img.style.opacity = "0";
    });
  }
  function tune(){
    var dock = document.getElementById("vibe-dock");
    if (!dock || !dock.classList.contains("app-dock")) { paintTiles(); return; }
    if (dock.dataset.vibeSix === "1" && dock.querySelector('[data-nav="home"]') && dock.querySelector('[data-nav="insights"]')) { paintTiles(); dots(dock); mark(); return; }
    var more = dock.querySelector('[data-nav="more"]');
    if (!more) return;
    function take(nav, href, label){
      var el = dock.querySelector('[data-nav="' + nav + '"]');
      if (!el) {
        var side = nav === "home" ? null : document.querySelector('[data-nav="' + nav + '"] img, [data-nav="' + nav + '"] svg');
        el = document.createElement("a");
        el.setAttribute("data-nav", nav);
        el.href = href;
        if (nav === "home") {
          el.innerHTML = '<svg viewBox="0 0 24 24" width="24" height="24" fill="none" stroke="currentColor" stroke-width="2" aria-hidden="true"><path d="M4 10.5 12 4l8 6.5V20a1 1 0 0 1-1 1h-5v-6H10v6H5a1 1 0 0 1-1-1z"/></svg>';
        } else if (side) el.appendChild(side.cloneNode(true));
        var span = document.createElement("span");
        span.textContent = label;
        el.appendChild(span);
      } else {
        var span = el.querySelector("span");
        if (span) span.textContent = label;
      }
      return el;
    }
    var order = [
      take("home", "/?app=1", "Home"),
      take("wallet", "/wallet.html", "Wallet"),
      take("swap", "/swap.html", "Swap"),
      take("insights", "/insights.html", "Insights"),
      take("signal", "/signal.html", "Signal")
    ];
    var explore = dock.querySelector('[data-nav="explore"]');
    if (explore && explore !== more) {
      explore.style.display = "none";
      explore.setAttribute("aria-hidden", "true");
    }
    order.forEach(function(el){ dock.insertBefore(el, more); });
    dock.dataset.vibeSix = "1";
    paintTiles();
    dots(dock);
    mark();
  }
  function dots(dock){
    var more = dock.querySelector('[data-nav="more"]');
    if (!more || more.querySelector(".vibe-more-dots")) return;
    more.setAttribute("aria-label", "More");
    var span = more.querySelector("span");
    if (span) span.className = "vibe-more-label";
    more.querySelectorAll("img, .vibe-dock-ico").forEach(function(n){ n.remove(); });
    var svg = document.createElementNS("http://www.w3.org/2000/svg", "svg");
    svg.setAttribute("class", "vibe-more-dots");
    svg.setAttribute("viewBox", "0 0 24 24");
    svg.setAttribute("width", "24");
    svg.setAttribute("height", "24");
    svg.setAttribute("aria-hidden", "true");
    svg.innerHTML = '<circle cx="5" cy="12" r="1.8" fill="currentColor"/><circle cx="12" cy="12" r="1.8" fill="currentColor"/><circle cx="19" cy="12" r="1.8" fill="currentColor"/>';
    more.insertBefore(svg, more.firstChild);
  }
  function mark(){
    var dock = document.getElementById("vibe-dock");
    if (!dock) return;
    var path = location.pathname || "";
    if (path.indexOf("insight") < 0) return;
    dock.querySelectorAll("[data-nav]").forEach(function(el){
      el.classList.toggle("on", el.getAttribute("data-nav") === "insights");
    });
  }
  function boot(){ tune(); }
  if (document.readyState === "loading") document.addEventListener("DOMContentLoaded", boot);
  else boot();
  try {
    new MutationObserver(function(){ tune(); }).observe(document.documentElement, {childList:true, subtree:true});
  } catch (e) {}
})();
""".trimIndent()
}
