/*
 * Builds one self-invoking JavaScript string for a page that exposes a #vibe-dock, #vibe-side,
 * home "desk" widgets and a find sheet. All layout work goes through place(), which runs vv,
 * liftPop, week and icons in that order and is also published as window.__vibePlace. A
 * window.__vibePolish flag lets only the first injection add the stylesheet, the resize listeners,
 * the body MutationObserver and the click handler, while every injection still calls place() once.
 * Viewport height reaches the CSS only through the --vibe-vvh custom property, which the
 * find-sheet rules read with a 100dvh fallback. DOM changes are coalesced by the pending flag into
 * one place() call 80 ms later.
 */
package net.ixleria.app.ui

/**
 * Injected script that swaps nav, tile and home-action icons for inline SVGs, keeps the
 * find sheet sized to the visual viewport, and reapplies the layout after DOM changes.
 */
object AppPolish {

    /**
     * Icon choice maps nav "insights" or "charts" to charts, "nft" to assets, "options" or "vault"
     * to settings, and otherwise uses the nav value only if ICONS has it. An element with the
     * class on or vibe-here gets the url(#vibe-neon) gradient stroke, for example a
     * data-nav="vault" tile with on becomes the settings icon with data-hot="true". swapIcon
     * returns early when the current icon already has the same data-ico and data-hot, so the
     * mutations from a swap trigger one more place() that changes nothing and the observer loop
     * settles. The capture-phase "more" handler forces the side panel open after 40 ms only if it
     * was closed and the page's own handler left it unchanged.
     */
    fun hook(): String = """
        (function(){
          var ICONS = {
            home: '<path d="M4 10.5 12 4l8 6.5V20a1 1 0 0 1-1 1h-5v-6H10v6H5a1 1 0 0 1-1-1z"/>',
            wallet: '<path d="M4 8.5A2.5 2.5 0 0 1 6.5 6H19a1 1 0 0 1 1 1v2"/><rect x="3" y="8" width="18" height="11" rx="2"/><path d="M16 13.5h.01"/>',
            swap: '<path d="M7 7h11l-3-3"/><path d="M17 17H6l3 3"/>',
            charts: '<path d="M4 19V6"/><path d="M4 19h16"/><path d="m8 15 3-4 3 2 4-6"/>',
            signal: '<path d="M5 15a7 7 0 0 1 14 0"/><path d="M8.5 15a3.5 3.5 0 0 1 7 0"/><path d="M12 15h.01"/>',
            receive: '<path d="M12 4v11"/><path d="m7 11 5 5 5-5"/><path d="M5 20h14"/>',
            send: '<path d="M5 19 19 5"/><path d="M9 5h10v10"/>',
            history: '<circle cx="12" cy="12" r="8"/><path d="M12 8v5l3 2"/>',
            reclaim: '<path d="M4 12a8 8 0 1 0 2.4-5.7"/><path d="M4 4v5h5"/>',
            explorer: '<circle cx="11" cy="11" r="6"/><path d="m20 20-3.6-3.6"/>',
            pnl: '<path d="M4 16 9 11l3 3 7-8"/><path d="M14 6h5v5"/>',
            assets: '<rect x="4" y="4" width="7" height="7" rx="1.5"/><rect x="13" y="4" width="7" height="7" rx="1.5"/><rect x="4" y="13" width="7" height="7" rx="1.5"/><rect x="13" y="13" width="7" height="7" rx="1.5"/>',
            settings: '<circle cx="12" cy="12" r="3"/><path d="M12 3.5v2.2M12 18.3V21M3.5 12h2.2M18.3 12H21M5.8 5.8l1.6 1.6M16.6 16.6l1.6 1.6M18.2 5.8l-1.6 1.6M7.4 16.6l-1.6 1.6"/>'
          };
          function svg(name, hot) {
            var body = ICONS[name]; if (!body) return "";
            var stroke = hot ? "url(#vibe-neon)" : "currentColor";
            return '<svg class="vibe-ico" viewBox="0 0 24 24" width="24" height="24" fill="none" stroke="' + stroke +
              '" stroke-width="1.75" stroke-linecap="round" stroke-linejoin="round" aria-hidden="true">' + body + '</svg>';
          }
          function defs() {
            if (document.getElementById("vibe-ico-defs")) return;
            var hold = document.createElement("div");
            hold.innerHTML = '<svg id="vibe-ico-defs" width="0" height="0" aria-hidden="true"><defs>' +
              '<linearGradient id="vibe-neon" x1="0" y1="0" x2="24" y2="24" gradientUnits="userSpaceOnUse">' +
              '<stop offset="0" stop-color="#c084fc"/><stop offset="1" stop-color="#22d3ee"/></linearGradient>' +
              '</defs></svg>';
            (document.body || document.documentElement).appendChild(hold.firstChild);
          }
          function swapIcon(host, name, hot) {
            if (!host || !name) return;
            var next = svg(name, hot); if (!next) return;
            var old = host.querySelector("img, svg");
            if (old && old.classList && old.classList.contains("vibe-more-dots")) return;
            if (old && old.classList && old.classList.contains("vibe-ico") && old.getAttribute("data-ico") === name && old.getAttribute("data-hot") === String(!!hot)) return;
            var wrap = document.createElement("span");
            wrap.innerHTML = next; var node = wrap.firstChild;
            node.setAttribute("data-ico", name); node.setAttribute("data-hot", String(!!hot));
            if (old) old.replaceWith(node); else host.insertBefore(node, host.firstChild);
          }
          function icons() {
            defs();
            document.querySelectorAll("#vibe-dock [data-nav], #vibe-side [data-nav], .app-tile").forEach(function(el) {
              var nav = el.getAttribute("data-nav") || "";
              var name = nav === "insights" || nav === "charts" ? "charts"
                : nav === "nft" ? "assets"
                : (nav === "options" || nav === "vault") ? "settings" : (ICONS[nav] ? nav : "");
              if (!name) return;
              var hot = el.classList.contains("on") || el.classList.contains("vibe-here");
              swapIcon(el, name, hot);
            });
            var map = { "desk-recv": "receive", "desk-send": "send", "desk-hist": "history", "desk-reclaim": "reclaim" };
            Object.keys(map).forEach(function(id) {
              var el = document.getElementById(id);
              if (el) swapIcon(el, map[id], el.classList.contains("desk-act-primary")); });
            document.querySelectorAll("a.desk-act[href*='swap']").forEach(function(el) {
              swapIcon(el, "swap", false); });
          }
          function week() {
            var card = document.getElementById("app-week"); if (!card) return;
            var grid = document.querySelector(".desk-grid") || document.getElementById("desk-list");
            if (!grid || !grid.parentNode) return;
            var after = grid.nextSibling;
            if (after !== card) grid.parentNode.insertBefore(card, after);
          }
          function liftPop() {
            if (!document.documentElement.classList.contains("find-open")) return;
            var pop = document.getElementById("find-pop"), bar = document.getElementById("find-bar");
            if (!pop || !bar || pop.parentElement === bar) return;
            bar.appendChild(pop);
          }
          function vv() {
            var h = (window.visualViewport && window.visualViewport.height) || window.innerHeight;
            if (h) document.documentElement.style.setProperty("--vibe-vvh", Math.round(h) + "px");
          }
          function place() { vv(); liftPop(); week(); icons(); }
          window.__vibePlace = place;
          if (!window.__vibePolish) {
            window.__vibePolish = 1;
            var style = document.createElement("style");
            style.id = "vibe-polish";
            style.textContent = [
        "html.vibe-app #app-sig,html.vibe-app .app-sig{display:none!important}",
        "html.vibe-app.find-open .find-sheet{display:flex!important;flex-direction:column!important;position:fixed!important;inset:0!important;height:var(--vibe-vvh,100dvh)!important;max-height:var(--vibe-vvh,100dvh)!important;overflow:hidden!important;box-sizing:border-box}",
        "html.vibe-app.find-open .find-bar,html.vibe-app.find-open #find-bar{display:flex!important;flex-direction:column!important;flex:1 1 auto!important;min-height:0!important;height:auto!important;overflow:hidden!important;position:relative!important}",
        "html.vibe-app.find-open .find-search-wrap{flex:0 0 auto!important;height:48px!important;min-height:48px!important;max-height:48px!important;overflow:visible!important;position:relative!important}",
        "html.vibe-app.find-open #find-pop,html.vibe-app.find-open .find-pop{position:static!important;top:auto!important;left:auto!important;right:auto!important;flex:1 1 auto!important;min-height:0!important;height:auto!important;max-height:none!important;width:100%!important;margin-top:10px!important;overflow-x:hidden!important;overflow-y:auto!important;-webkit-overflow-scrolling:touch}",
        "html.vibe-app .vibe-ico{width:24px!important;height:24px!important;display:block!important;flex:none}",
        "html.vibe-app .desk-act .vibe-ico{width:28px!important;height:28px!important}",
        "html.vibe-app .app-tile-ico .vibe-ico,html.vibe-app .app-tile-ico svg.vibe-ico{width:24px!important;height:24px!important}",
        "html.vibe-app body.side-open #vibe-side,html.vibe-app body.side-open .vibe-side{transform:none!important;visibility:visible!important;display:flex!important;z-index:120!important;opacity:1!important}"
            ].join("");
            (document.head || document.documentElement).appendChild(style);
            vv();
            if (window.visualViewport) window.visualViewport.addEventListener("resize", vv);
            window.addEventListener("resize", vv);
            var pending = 0;
            var boot = function() {
              if (pending) return;
              pending = 1;
              setTimeout(function() { pending = 0; place(); }, 80);
            };
            if (document.body) try {
              new MutationObserver(boot).observe(document.body, { childList: true, subtree: true });
            } catch (err) {}
            document.addEventListener("click", function(ev) {
              var more = ev.target && ev.target.closest ? ev.target.closest("#dock-more,[data-nav='more']") : null;
              if (!more) return;
              var was = document.body.classList.contains("side-open");
              setTimeout(function() {
                if (document.body.classList.contains("side-open") !== was) return;
                if (was) return;
                document.body.classList.add("side-open");
                var side = document.getElementById("vibe-side");
                if (side) { side.classList.add("open"); side.hidden = false; }
              }, 40);
            }, true);
          }
          place();
        })();
    """.trimIndent()
}
