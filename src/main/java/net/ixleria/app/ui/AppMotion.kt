/*
 * Builds one JavaScript bootstrap that injects motion CSS and adds press ripples, haptic messages
 * to window.vibeNative, rolling number changes on three balance elements, a ring around the
 * .desk-mark image, an indicator under the dock link matching the current path, parallax on strip
 * images and a check-mark burst when #status reports success. Root classes vibe-motion and
 * vibe-still carry the on/off state read by CSS and script. boot runs at DOMContentLoaded or at
 * once, then again after 700 ms, and ring and dock rerun 220 ms after DOM changes stop.
 * Data-attribute marks keep watchers, rings and the status observer from doubling up.
 */
package net.ixleria.app.ui

import org.json.JSONObject

/** Native-feel motion: additive CSS scoped under html.vibe-app plus a few observers.
 *
 *  It honours prefers-reduced-motion and a kill switch (window.__VIBE_MOTION__=false). */
object AppMotion {
    /**
     * Most rules need both vibe-app and vibe-motion, which the script toggles. The
     * position:relative with overflow:hidden rules and the dock indicator need only vibe-app, so
     * ripples stay clipped and the indicator is placed in either mode. The final vibe-still rule
     * strips every animation and transition with !important. Ripples grow from scale 0 to 8 over
     * .5s, which the script's 520 ms removal just outlasts. vibe-copied overlays "Copied ✓" for
     * the 1100 ms the script keeps that class. Cards enter staggered: a .desk-stat that is its
     * parent's third child waits .08s.
     */
    private val CSS = """
html.vibe-app.vibe-motion{--vibe-ease:cubic-bezier(.2,.7,.2,1)}
html.vibe-app.vibe-motion button,html.vibe-app.vibe-motion .desk-act,html.vibe-app.vibe-motion .desk-cta-btn,html.vibe-app.vibe-motion .desk-chip,html.vibe-app.vibe-motion .icon-btn,html.vibe-app.vibe-motion #vibe-dock a,html.vibe-app.vibe-motion #vibe-dock button{transition:transform .12s var(--vibe-ease);touch-action:manipulation}
html.vibe-app.vibe-motion button:active,html.vibe-app.vibe-motion .desk-act:active,html.vibe-app.vibe-motion .desk-cta-btn:active,html.vibe-app.vibe-motion .desk-chip:active,html.vibe-app.vibe-motion .icon-btn:active,html.vibe-app.vibe-motion #vibe-dock a:active,html.vibe-app.vibe-motion #vibe-dock button:active{transform:scale(.96)}
html.vibe-app.vibe-motion .desk-card:active,html.vibe-app.vibe-motion .app-week:active{transform:scale(.992)}
html.vibe-app.vibe-motion .vibe-rip{position:absolute;border-radius:50%;pointer-events:none;background:color-mix(in srgb,var(--mint,#14f195) 45%,transparent);transform:scale(0);opacity:.7;animation:vibe-rip .5s ease-out forwards}
html.vibe-app .desk-chip,html.vibe-app .desk-cta-btn,html.vibe-app .desk-act,html.vibe-app .icon-btn,html.vibe-app .desk-card,html.vibe-app #vibe-dock a,html.vibe-app #vibe-dock button{position:relative;overflow:hidden}
@keyframes vibe-rip{to{transform:scale(8);opacity:0}}
html.vibe-app.vibe-motion .desk-card,html.vibe-app.vibe-motion .desk-stat,html.vibe-app.vibe-motion .desk-act,html.vibe-app.vibe-motion .app-week,html.vibe-app.vibe-motion .desk-hero,html.vibe-app.vibe-motion .vm-card,html.vibe-app.vibe-motion .app-sig,html.vibe-app.vibe-motion .side-item,html.vibe-app.vibe-motion .opts-pop,html.vibe-app.vibe-motion main section,html.vibe-app.vibe-motion article{animation:vibe-in .42s var(--vibe-ease) both}
html.vibe-app.vibe-motion .desk-stat:nth-child(2){animation-delay:.04s}
html.vibe-app.vibe-motion .desk-stat:nth-child(3){animation-delay:.08s}
html.vibe-app.vibe-motion .desk-stat:nth-child(4){animation-delay:.12s}
html.vibe-app.vibe-motion .desk-act:nth-child(2){animation-delay:.05s}
html.vibe-app.vibe-motion .desk-act:nth-child(3){animation-delay:.1s}
html.vibe-app.vibe-motion .desk-act:nth-child(4){animation-delay:.15s}
html.vibe-app.vibe-motion .desk-act:nth-child(5){animation-delay:.2s}
@keyframes vibe-in{from{opacity:0;transform:translate3d(0,10px,0)}to{opacity:1;transform:none}}
html.vibe-app.vibe-motion main.desk-page.vibe-enter{animation:vibe-fade .28s ease}
@keyframes vibe-fade{from{opacity:.35}to{opacity:1}}
html.vibe-app.vibe-motion .vibe-ring{position:absolute;border-radius:50%;pointer-events:none;border:2px solid color-mix(in srgb,var(--mint,#14f195) 80%,#fff);box-shadow:0 0 16px color-mix(in srgb,var(--mint,#14f195) 55%,transparent);animation:vibe-glow 3.2s ease-in-out infinite,vibe-spin 14s linear infinite}
@keyframes vibe-spin{to{transform:rotate(360deg)}}
@keyframes vibe-glow{50%{box-shadow:0 0 22px color-mix(in srgb,var(--accent,#c084fc) 50%,transparent)}}
html.vibe-app.vibe-motion .desk-strip,html.vibe-app.vibe-motion .cat-strip{overflow:hidden}
html.vibe-app.vibe-motion .desk-strip img,html.vibe-app.vibe-motion .cat-strip img{will-change:transform}
html.vibe-app #vibe-dock{position:relative}
html.vibe-app .vibe-ind{position:absolute;left:0;bottom:4px;height:3px;border-radius:99px;background:var(--mint,#14f195);pointer-events:none;transition:transform .28s var(--vibe-ease),width .28s var(--vibe-ease)}
html.vibe-app.vibe-still .vibe-ind{transition:none}
html.vibe-app.vibe-motion #vibe-dock .vibe-here img,html.vibe-app.vibe-motion #vibe-dock .vibe-here svg{animation:vibe-bounce .42s var(--vibe-ease)}
@keyframes vibe-bounce{0%{transform:translate3d(0,0,0)}40%{transform:translate3d(0,-5px,0)}100%{transform:translate3d(0,0,0)}}
html.vibe-app.vibe-motion .vibe-up{animation:vibe-flash-up .55s ease}
html.vibe-app.vibe-motion .vibe-down{animation:vibe-flash-down .55s ease}
@keyframes vibe-flash-up{from{color:#16c784}to{color:inherit}}
@keyframes vibe-flash-down{from{color:#fb7185}to{color:inherit}}
html.vibe-app.vibe-motion .vad-skel,html.vibe-app.vibe-motion #desk-list:empty,html.vibe-app.vibe-motion #desk-hist-list:empty{min-height:64px;border-radius:12px;background:linear-gradient(90deg,var(--surface,#1a102c),color-mix(in srgb,var(--text,#fff) 12%,var(--surface,#1a102c)),var(--surface,#1a102c));background-size:200% 100%;animation:vibe-shimmer 1.15s linear infinite}
@keyframes vibe-shimmer{to{background-position:-200% 0}}
html.vibe-app.vibe-motion .overlay:not([hidden]) .sheet,html.vibe-app.vibe-motion .vwa-card,html.vibe-app.vibe-motion .opts-pop:not([hidden]),html.vibe-app.vibe-motion .app-onb-card{animation:vibe-sheet .22s var(--vibe-ease)}
@keyframes vibe-sheet{from{opacity:0;transform:translate3d(0,12px,0)}to{opacity:1;transform:none}}
html.vibe-app.vibe-motion .vibe-copied::after{content:"Copied ✓";position:absolute;inset:0;display:grid;place-items:center;background:var(--mint,#14f195);color:#06130d;font:700 13px/1 Inter,sans-serif;border-radius:inherit}
html.vibe-app.vibe-still *,html.vibe-app.vibe-still *::before,html.vibe-app.vibe-still *::after{animation:none!important;transition:none!important}""".trimIndent()

    /**
     * The __vibeMotionBoot flag makes a second run return before it adds another style. motionOn
     * is read again on every event, and window.__vibeApplyMotion re-syncs the root classes after
     * the kill switch changes. A ripple is 40% of the pressed element's longer side, centred on
     * the pointer: a 200×50 button pressed 30px from its left edge gets an 80px ripple at left
     * -10px. Ripples skip anything inside #app-onb, but the pointerup haptic does not skip it and
     * ignores motionOn, firing at most once every 45 ms. buzz posts its JSON only when
     * window.vibeNative.postMessage exists.
     */
    fun script(): String {
        // money keeps digits, dots and minus signs, so "$1,234.50" gives 1234.5 and text with no
        // digits gives null. A change between two numbers rolls over 420 ms with e = 1 − (1 − p)³.
        // Halfway from 10 to 20 (p = 0.5, e = 0.875) shows 18.75, painted as "$18.75" for
        // desk-hero or for text starting with "$". The observer ignores its own painted frames.
        // New app text arriving mid-roll bumps roll, which stops the old loop, and the last frame
        // writes the app's raw text back. Text containing "•" clears last, so the next value
        // appears unanimated. Parallax shift is scrollY × 0.12, clamped to ±24px.
        val css = JSONObject.quote(CSS)
        return """
            (function(){
              if (window.__vibeMotionBoot) return;
              window.__vibeMotionBoot = 1;
              var style = document.createElement("style");
              style.id = "vibe-app-motion";
              style.textContent = $css;
              (document.head || document.documentElement).appendChild(style);
              function motionOn(){
                if (window.__VIBE_MOTION__ === false) return false;
                try { if (window.matchMedia("(prefers-reduced-motion: reduce)").matches) return false; } catch (e) {}
                return true;
              }
              function apply(){
                var on = motionOn();
                document.documentElement.classList.toggle("vibe-motion", on);
                document.documentElement.classList.toggle("vibe-still", !on);
              }
              window.__vibeApplyMotion = apply;
              apply();
              function buzz(kind){
                if (!window.vibeNative || !window.vibeNative.postMessage) return;
                try { window.vibeNative.postMessage(JSON.stringify({v:1,id:"h"+Date.now(),method:"haptic",params:{kind:kind},origin:location.origin})); } catch (e) {}
              }
              var lastBuzz = 0;
              var pressable = "button,a.desk-act,.desk-cta-btn,.desk-chip,.icon-btn,.opts-ico,.side-item,.vm-card,.app-sig,#vibe-dock a,#vibe-dock button,.desk-card,.app-week,main section,article";
              document.addEventListener("pointerdown", function(ev){
                if (!motionOn()) return;
                var t = ev.target && ev.target.closest ? ev.target.closest(pressable) : null;
                if (!t || t.closest("#app-onb")) return;
                var r = document.createElement("i");
                r.className = "vibe-rip";
                var box = t.getBoundingClientRect();
                var size = Math.max(box.width, box.height) * 0.4;
                r.style.width = r.style.height = size + "px";
                r.style.left = (ev.clientX - box.left - size / 2) + "px";
                r.style.top = (ev.clientY - box.top - size / 2) + "px";
                t.appendChild(r);
                setTimeout(function(){ if (r.parentNode) r.parentNode.removeChild(r); }, 520);
              }, {passive:true});
              document.addEventListener("pointerup", function(ev){
                var now = Date.now();
                if (now - lastBuzz < 45) return;
                var t = ev.target && ev.target.closest ? ev.target.closest(pressable) : null;
                if (!t) return;
                lastBuzz = now;
                buzz("tick");
              }, {passive:true});
              document.addEventListener("click", function(ev){
                var t = ev.target && ev.target.closest ? ev.target.closest("#desk-chip,#desk-copy,#desk-full-addr,#opts-copy") : null;
                if (!t) return;
                buzz("confirm");
                t.classList.add("vibe-copied");
                setTimeout(function(){ t.classList.remove("vibe-copied"); }, 1100);
              }, true);
              function money(text){
                var n = parseFloat(String(text || "").replace(/[^0-9.\-]/g, ""));
                return isFinite(n) ? n : null;
              }
              function paint(el, value){
                if (el.id === "desk-hero" || String(el.dataset.vibeRaw || "").indexOf("$") === 0) return "$" + value.toFixed(2);
                if (String(el.dataset.vibeRaw || "").indexOf("SOL") >= 0) return value.toFixed(4) + " SOL";
                return String(Math.round(value * 100) / 100);
              }
              function watch(el){
                if (!el || el.dataset.vibeWatch) return;
                el.dataset.vibeWatch = "1";
                var last = money(el.textContent), painted = null, roll = 0;
                new MutationObserver(function(){
                  var raw = el.textContent || "";
                  // The roll's own frames are skipped; a new value from the app ends the roll.
                  if (el.dataset.rolling) { if (raw === painted) return; delete el.dataset.rolling; roll++; last = money(painted); }
                  if (raw.indexOf("•") >= 0) { last = null; return; }
                  var next = money(raw);
                  if (next == null || last == null || next === last) { last = next; return; }
                  var up = next > last;
                  el.classList.remove("vibe-up", "vibe-down");
                  el.classList.add(up ? "vibe-up" : "vibe-down");
                  if (motionOn() && Math.abs(next - last) > 0) {
                    var from = last, to = next, t0 = performance.now(), id = ++roll;
                    el.dataset.vibeRaw = raw;
                    el.dataset.rolling = "1";
                    (function frame(now){
                      if (id !== roll) return;
                      var p = Math.min(1, (now - t0) / 420);
                      var e = 1 - Math.pow(1 - p, 3);
                      // The last frame puts back the app's own text.
                      el.textContent = painted = p < 1 ? paint(el, from + (to - from) * e) : raw;
                      if (p < 1) requestAnimationFrame(frame);
                      else { delete el.dataset.rolling; last = to; }
                    })(t0);
                  } else last = next;
                }).observe(el, {childList:true, characterData:true, subtree:true});
              }
              function ring(){
                var img = document.querySelector(".desk-mark");
                if (!img || img.dataset.ring) return;
                img.dataset.ring = "1";
                var wrap = document.createElement("span");
                wrap.className = "vibe-mark-wrap";
                wrap.style.cssText = "position:relative;display:inline-block";
                img.parentNode.insertBefore(wrap, img);
                wrap.appendChild(img);
                var host = document.createElement("span");
                host.className = "vibe-ring";
                host.style.cssText = "position:absolute;inset:6px;border-radius:50%;pointer-events:none";
                wrap.appendChild(host);
              }
              function dock(){
                var bar = document.getElementById("vibe-dock");
                if (!bar) return;
                var path = location.pathname || "";
                var links = bar.querySelectorAll("[data-nav]");
                var current = null;
                for (var i = 0; i < links.length; i++) {
                  var nav = links[i].getAttribute("data-nav");
                  var on = (nav === "home" && (path === "/" || path === "" || path.indexOf("index") >= 0)) || (nav === "wallet" && path.indexOf("wallet") >= 0) || (nav === "swap" && path.indexOf("swap") >= 0) || (nav === "signal" && path.indexOf("signal") >= 0) || (nav === "insights" && path.indexOf("insight") >= 0) || (nav === "explore" && (path.indexOf("explor") >= 0 || path.indexOf("account") >= 0));
                  links[i].classList.toggle("vibe-here", !!on);
                  if (on) current = links[i];
                }
                var ind = bar.querySelector(".vibe-ind");
                if (!ind) { ind = document.createElement("i"); ind.className = "vibe-ind"; bar.appendChild(ind); }
                if (!current) { ind.style.opacity = "0"; return; }
                ind.style.opacity = "1";
                ind.style.width = current.offsetWidth + "px";
                ind.style.transform = "translate3d(" + current.offsetLeft + "px,0,0)";
              }
              var ticking = false;
              function parallax(){
                if (!motionOn()) return;
                if (ticking) return;
                ticking = true;
                requestAnimationFrame(function(){
                  ticking = false;
                  var y = window.scrollY || 0;
                  var shift = Math.max(-24, Math.min(24, y * 0.12));
                  var imgs = document.querySelectorAll(".desk-strip img,.cat-strip img");
                  for (var i = 0; i < imgs.length; i++) imgs[i].style.transform = "translate3d(0," + shift.toFixed(1) + "px,0)";
                });
              }
              function burst(){
                if (!motionOn() || document.getElementById("vibe-burst")) return;
                var n = document.createElement("div");
                n.id = "vibe-burst";
                n.setAttribute("role", "status");
                n.textContent = "\u2713";
                n.style.cssText = "position:fixed;left:50%;top:42%;z-index:50;width:72px;height:72px;margin:-36px 0 0 -36px;border-radius:50%;display:grid;place-items:center;background:var(--mint,#14f195);color:#06130d;font:800 36px/1 Inter,sans-serif;animation:vibe-in .35s ease";
                document.body.appendChild(n);
                setTimeout(function(){ if (n.parentNode) n.parentNode.removeChild(n); }, 900);
              }
              function boot(){
                apply();
                ["desk-hero","desk-sol-bal","desk-usd-bal"].forEach(function(id){ watch(document.getElementById(id)); });
                ring();
                dock();
                var page = document.querySelector("main");
                if (page && motionOn()) { page.classList.add("vibe-enter"); setTimeout(function(){ page.classList.remove("vibe-enter"); }, 320); }
                var status = document.getElementById("status");
                if (status && !status.dataset.vibeStatus) {
                  status.dataset.vibeStatus = "1";
                  new MutationObserver(function(){
                    var text = status.textContent || "";
                    if (/^Sent\b|^Confirmed\b/i.test(text)) { burst(); buzz("confirm"); }
                    else if (/fail|error|not enough/i.test(text)) buzz("reject");
                  }).observe(status, {childList:true, characterData:true, subtree:true});
                }
              }
              document.addEventListener("click", function(ev){
                var a = ev.target && ev.target.closest ? ev.target.closest("#vibe-dock a") : null;
                if (a && motionOn()) document.documentElement.classList.add("vibe-leave");
              }, true);
              window.addEventListener("scroll", parallax, {passive:true});
              window.addEventListener("resize", dock);
              if (document.readyState === "loading") document.addEventListener("DOMContentLoaded", boot);
              else boot();
              setTimeout(boot, 700);
              try {
                var moWait = 0;
                new MutationObserver(function(){
                  clearTimeout(moWait);
                  moWait = setTimeout(function(){ ring(); dock(); }, 220);
                }).observe(document.body || document.documentElement, {childList:true, subtree:true});
              } catch (e) {}
            })();
        """.trimIndent()
    }
}
