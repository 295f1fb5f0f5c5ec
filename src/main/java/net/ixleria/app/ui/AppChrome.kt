/*
 * Supplies a stylesheet that restyles an onboarding overlay, its handle field and buttons, and a
 * side profile card. It also builds a self-invoking JavaScript snippet that adds that stylesheet
 * to a page as a single style element. The CSS text is escaped into the snippet as a string
 * literal, and the snippet checks for its own element id, so running it again does not stack
 * copies.
 */
package net.ixleria.app.ui

import org.json.JSONObject

/** Injected only under vibe-app so the web app feels native. */
object AppChrome {
    /**
     * Every rule starts with html.vibe-app, so none applies until the root element has that class,
     * even when the snippet was let in by the user-agent test alone. The !important flags win over
     * the page's own rules, and the var() fallbacks give colours when the page defines no custom
     * properties. env(safe-area-inset-*) pads the overlay and defaults to 0px. trimIndent drops
     * the blank first line after the opening quotes.
     */
    val css = """
html.vibe-app #app-onb{position:fixed!important;inset:0!important;z-index:200!important;overflow:auto!important;-webkit-overflow-scrolling:touch;background:rgba(8,6,16,.82)!important;display:flex!important;align-items:flex-start;justify-content:center;padding:calc(16px + env(safe-area-inset-top,0px)) 16px calc(32px + env(safe-area-inset-bottom,0px))!important}
html.vibe-app.app-onb-open,html.vibe-app.app-onb-open body{overflow:auto!important}
html.vibe-app .app-onb-card{width:min(100%,440px);margin:8px auto 40px;background:var(--surface,#1a102c)!important;background-image:none!important;color:var(--text,#f5edff)!important;border:2px solid var(--mint,#c084fc)!important;border-radius:20px;padding:20px 16px 16px;box-shadow:0 16px 40px rgba(0,0,0,.45)}
html.vibe-app .app-onb-card h2,html.vibe-app .app-onb-sub,html.vibe-app .app-onb-or,html.vibe-app .app-onb-link{color:var(--text,#f5edff)!important}
html.vibe-app .app-onb-card h2{font-size:26px;line-height:1.2;margin:8px 0 6px}
html.vibe-app .app-onb-sub{font-size:16px;line-height:1.4}
html.vibe-app .app-onb-mark img{width:72px;height:72px;border-radius:50%;object-fit:cover}
html.vibe-app .app-onb-in{display:flex;align-items:center;gap:8px;margin-top:12px;background:var(--surface-2,#26163d)!important;border:2px solid var(--mint,#c084fc);border-radius:14px;padding:12px}
html.vibe-app .app-onb-in:focus-within{border-color:#fff;filter:brightness(1.12)}
html.vibe-app .app-onb-in span{color:var(--text,#f5edff)!important;font-size:18px;font-weight:700}
html.vibe-app #app-onb-handle{flex:1;width:100%;border:0;outline:none;background:transparent!important;color:var(--text,#f5edff)!important;font-size:18px;min-height:28px;caret-color:var(--mint,#c084fc)}
html.vibe-app #app-onb-handle::placeholder{color:color-mix(in srgb,var(--text,#f5edff) 72%,var(--surface,#1a102c));opacity:1}
html.vibe-app .app-onb-btn,html.vibe-app .me-btn{display:flex!important;align-items:center;justify-content:center;gap:8px;width:100%;min-height:48px;margin-top:10px;border-radius:999px;border:2px solid var(--mint,#c084fc)!important;background:var(--surface,#1a102c)!important;color:var(--text,#f5edff)!important;font:700 18px/1.2 Inter,sans-serif}
html.vibe-app .app-onb-xbtn,html.vibe-app .me-btn-x,html.vibe-app .app-onb-save{background:var(--mint,#c084fc)!important;color:#120814!important}
html.vibe-app .app-onb-link{background:none;border:0;font-size:16px;margin-top:8px}
html.vibe-app #side-me,html.vibe-app .side-me{display:block!important;margin:8px;padding:14px;background:var(--surface,#1a102c)!important;color:var(--text,#f5edff)!important;border:2px solid var(--mint,#c084fc)!important;border-radius:16px}
html.vibe-app .me-name,html.vibe-app .me-sub,html.vibe-app .me-addr{color:var(--text,#f5edff)!important}
html.vibe-app .me-sub{font-size:14px}
html.vibe-app #vibe-side{overflow-y:auto!important}""".trimIndent()

    /**
     * The returned snippet goes ahead when the root has vibe-app or the user agent matches
     * IxleRiaAndroid case-insensitively. It returns early if an element with id vibe-app-chrome
     * already exists and falls back to documentElement when head is missing. Any error is
     * swallowed, so nothing is thrown into the page.
     */
    fun script(): String {
        // quote wraps the CSS in double quotes and escapes quotes, backslashes and newlines,
        // giving a JavaScript string literal that can be spliced in as it is.
        val quoted = JSONObject.quote(css)
        return """
            (function(){
              try {
                var app = document.documentElement.classList.contains("vibe-app") || /IxleRiaAndroid/i.test(navigator.userAgent || "");
                if (!app || document.getElementById("vibe-app-chrome")) return;
                var style = document.createElement("style");
                style.id = "vibe-app-chrome";
                style.textContent = $quoted;
                (document.head || document.documentElement).appendChild(style);
              } catch (err) {}
            })();
        """.trimIndent()
    }
}
