/*
 * Produces two JavaScript snippets for a page. colors(look) writes a VibeLook's colors into CSS
 * custom properties on the root element, and chrome() adds a stylesheet whose rules read those
 * properties, mostly with fallbacks. colors has no guard, so each call overwrites the properties
 * with the newest look, while chrome runs its body only once per window through
 * window.__vibeThemeChrome. Every rule is scoped under html.vibe-app and takes effect only while
 * the root element carries that class.
 */
package net.ixleria.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.json.JSONObject

/** Maps the look's colors onto the page's CSS variables and injects the app chrome stylesheet. */
object AppTheme {

    /**
     * Both --mint and --cyan take accent2, so the two variables always match, and --line is text
     * blended at 12% into transparent. Background and text color are also set directly on the
     * root's inline style.
     */
    fun colors(look: VibeLook): String {
        // toArgb packs the color as ARGB, which is a negative Int for opaque colors. Masking with
        // 0xFFFFFF drops the alpha byte and leaves a positive value, so any transparency in the
        // look is lost. %06X pads to six uppercase digits, so Color.Red (0xFFFF0000) becomes
        // "#FF0000" and Color.Black becomes "#000000".
        fun hex(c: Color): String = "#%06X".format(0xFFFFFF and c.toArgb())
        // Interpolation runs in Kotlin, so the script carries literal values. Each hex result
        // holds only '#' and hex digits and needs no escaping inside the double quotes.
        return """
            (function(){
              var root = document.documentElement;
              var s = root.style;
              s.setProperty("--bg", "${hex(look.bg)}");
              s.setProperty("--surface", "${hex(look.surface)}");
              s.setProperty("--surface-2", "${hex(look.surface2)}");
              s.setProperty("--text", "${hex(look.text)}");
              s.setProperty("--muted", "${hex(look.muted)}");
              s.setProperty("--purple", "${hex(look.accent)}");
              s.setProperty("--mint", "${hex(look.accent2)}");
              s.setProperty("--cyan", "${hex(look.accent2)}");
              s.setProperty("--line", "color-mix(in srgb, ${hex(look.text)} 12%, transparent)");
              root.style.backgroundColor = "${hex(look.bg)}";
              root.style.color = "${hex(look.text)}";
            })();
        """.trimIndent()
    }

    /** Injects the chrome stylesheet once and fills in missing labels on the home toolbar buttons. */
    fun chrome(): String {
        // Most rules use !important so they win over the page's own declarations. Fallbacks such
        // as var(--purple,#a855f7) are used only when colors() has not set that property. The raw
        // string contains no '$', so Kotlin leaves it as written. The rules hide the #vibe-dock
        // element, lay out .vibe-dock as a six-column grid, and visually hide .vibe-more-label
        // while keeping it in the document.
        val css = """
html.vibe-app .vibe-mark-wrap{position:relative;display:inline-flex;width:112px;height:112px;align-items:center;justify-content:center;margin:0 0 14px;flex:none}
html.vibe-app .vibe-mark-wrap .desk-mark{width:84px!important;height:84px!important;margin:0!important}
html.vibe-app .desk-kicker{margin-top:2px!important}
html.vibe-app .vibe-ring{border-color:var(--purple,#a855f7)!important;box-shadow:0 0 18px color-mix(in srgb,var(--purple,#a855f7) 42%,transparent)!important}
html.vibe-app .desk-cta{gap:16px!important;margin-top:16px!important}
html.vibe-app .desk-cta-btn{width:auto!important;min-width:64px!important;height:auto!important;min-height:58px!important;padding:4px 2px 2px!important;flex-direction:column!important;gap:4px!important;background:transparent!important;border:0!important}
html.vibe-app .desk-cta-btn>span{position:static!important;width:auto!important;height:auto!important;margin:0!important;overflow:visible!important;clip:auto!important;white-space:normal!important;font:700 11px/1.15 Inter,sans-serif!important;color:var(--muted,#a1a1aa)!important}
html.vibe-app .desk-hero-copy>.app-week{width:100%;margin:16px 0 10px!important;text-align:left}
html.vibe-app .app-week-main{display:flex!important;align-items:baseline!important;gap:8px!important}
html.vibe-app .app-week-main b,html.vibe-app .app-week-main span{line-height:1!important}
html.vibe-app.pack-bar nav.vibe-bar{background-image:linear-gradient(color-mix(in srgb,var(--bg) 18%,transparent),color-mix(in srgb,var(--bg) 32%,transparent)),var(--pack-bar)!important}
html.vibe-app .desk-strip img,html.vibe-app .cat-strip img,html.vibe-app .opts-strip img{object-fit:cover;filter:none!important}
html.vibe-app .desk-act-primary>img,html.vibe-app .desk-act-primary>svg{background:linear-gradient(135deg,var(--purple,#a855f7),var(--cyan,#22d3ee))!important;border-color:transparent!important}
html.vibe-app nav.vibe-dock,html.vibe-app .vibe-dock{display:grid!important;grid-template-columns:repeat(6,minmax(0,1fr))!important;grid-auto-flow:row!important;background:color-mix(in srgb,var(--surface) 88%,transparent)!important;color:var(--text)!important;border-top:1px solid color-mix(in srgb,var(--text) 10%,transparent)!important;flex-wrap:nowrap!important}
html.vibe-app .vibe-dock a,html.vibe-app .vibe-dock button{color:var(--muted)!important;min-width:0!important}
html.vibe-app .vibe-dock a.on,html.vibe-app .vibe-dock button.on,html.vibe-app .vibe-dock a.vibe-here,html.vibe-app .vibe-dock button.vibe-here{color:var(--text)!important;background:color-mix(in srgb,var(--purple) 22%,transparent)!important;border-radius:14px!important}
html.vibe-app .vibe-dock span{font-size:9px!important;font-weight:700!important;letter-spacing:0!important;white-space:nowrap!important;overflow:hidden!important;text-overflow:clip!important;max-width:100%}
html.vibe-app nav.vibe-dock.app-dock a[data-nav="explore"],html.vibe-app .vibe-dock.app-dock [data-nav="explore"]{display:none!important}
html.vibe-app .vibe-more-label{position:absolute!important;width:1px!important;height:1px!important;padding:0!important;margin:-1px!important;overflow:hidden!important;clip:rect(0,0,0,0)!important;white-space:nowrap!important;border:0!important}
html.vibe-app .vibe-more-dots{width:24px!important;height:24px!important;display:block!important}
html.vibe-app .vibe-dock-ico{display:block;width:24px;height:24px;overflow:hidden;background:currentColor;flex:none}
html.vibe-app .vibe-ind{display:none!important}
html.vibe-app .app-sec h4{color:var(--muted)!important}
html.vibe-app .app-row-t b{color:var(--text)!important}
html.vibe-app .app-row-t small{color:var(--muted)!important}
html.vibe-app .app-list{border:1px solid color-mix(in srgb,var(--text) 10%,transparent)!important;background:color-mix(in srgb,var(--surface) 82%,transparent)!important;border-radius:20px!important}
html.vibe-app .app-row{border-bottom-color:color-mix(in srgb,var(--text) 8%,transparent)!important}
html.vibe-app .app-chev{border-color:var(--muted)!important}
html.vibe-app .app-row .app-tile-ico,html.vibe-app .app-tile-ico{border-radius:14px!important;width:44px!important;height:44px!important;display:inline-flex!important;align-items:center!important;justify-content:center!important;overflow:hidden}
html.vibe-app .app-tile-ico[data-vibe-role="accent"]{color:var(--purple)!important;background:color-mix(in srgb,var(--purple) 15%,transparent)!important;border:1px solid color-mix(in srgb,var(--purple) 25%,transparent)!important}
html.vibe-app .app-tile-ico[data-vibe-role="accent2"]{color:var(--mint)!important;background:color-mix(in srgb,var(--mint) 15%,transparent)!important;border:1px solid color-mix(in srgb,var(--mint) 25%,transparent)!important}
html.vibe-app .app-tile-ico svg{stroke:currentColor!important;width:24px!important;height:24px!important}
html.vibe-app .vibe-tile-glyph{display:block;width:24px;height:24px;overflow:hidden;background:currentColor;-webkit-mask-size:46px 46px;mask-size:46px 46px;-webkit-mask-position:center;mask-position:center;-webkit-mask-repeat:no-repeat;mask-repeat:no-repeat}
html.vibe-app #side-me.side-me{border:1px solid color-mix(in srgb,var(--text) 12%,transparent)!important;background:color-mix(in srgb,var(--surface) 78%,transparent)!important;border-radius:22px!important;box-shadow:none!important}
html.vibe-app #side-me .me-av,html.vibe-app #side-me.side-me:not(.me-empty)>.me-av{background:color-mix(in srgb,var(--purple) 16%,var(--surface))!important;box-shadow:none!important}
html.vibe-app .opts-tab.on,html.vibe-app .opts-chip.on{color:var(--text)!important}
html.vibe-app nav#vibe-dock,html.vibe-app #vibe-dock{display:none!important}
html.vibe-app .vibe-main{padding-bottom:8px!important}
html.vibe-app body.side-open #vibe-side,html.vibe-app body.side-open .vibe-side{transform:none!important;visibility:visible!important;display:flex!important;z-index:160!important}
""".trimIndent()
        // JSONObject.quote wraps the text in double quotes and escapes newlines, backslashes and
        // inner double quotes such as those in [data-nav="explore"]. The multi-line stylesheet
        // therefore becomes one valid JavaScript string literal.
        val quoted = JSONObject.quote(css)
        // The guard flag is set before any work, so a second injection returns at once even if
        // this one fails later. The style goes into head, or into the root element if head does
        // not exist yet. label only fills a missing aria-label or title and keeps any text the
        // page already gave. captions runs at DOMContentLoaded, or at once if parsing is done, and
        // again after 600 ms to reach buttons rendered later. The repeat is harmless because
        // attributes that are already set are skipped.
        return """
            (function(){
              if (window.__vibeThemeChrome) return;
              window.__vibeThemeChrome = 1;
              var style = document.createElement("style");
              style.id = "vibe-app-theme";
              style.textContent = $quoted;
              (document.head || document.documentElement).appendChild(style);
              function label(btn, text){
                if (!btn) return;
                if (!btn.getAttribute("aria-label")) btn.setAttribute("aria-label", text);
                if (!btn.getAttribute("title")) btn.setAttribute("title", text);
              }
              function captions(){
                label(document.getElementById("desk-refresh"), "Refresh");
                label(document.getElementById("desk-copy"), "Copy address");
                label(document.getElementById("desk-hide"), "Hide balances");
                label(document.getElementById("desk-nfts"), "NFTs");
              }
              if (document.readyState === "loading") document.addEventListener("DOMContentLoaded", captions);
              else captions();
              setTimeout(captions, 600);
            })();
        """.trimIndent()
    }
}
