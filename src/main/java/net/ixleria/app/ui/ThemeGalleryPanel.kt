/*
 * Builds a browser script that adds a hidden full-screen theme gallery next to the page's theme
 * options panel. The script loads a JSON index of themes and shows one button per entry whose id
 * and zip path match strict patterns. Clicks on links that point at themes.html, or whose text
 * invites a visit to the gallery, are caught in the capture phase and open the panel instead.
 * Choosing an entry downloads its zip, passes the bytes to window.VibePackKit.install under a
 * "gallery-" prefixed id, and then clicks the matching theme pill. A MutationObserver repeats the
 * setup on every DOM change, and window flags keep the script and its listeners from being
 * installed twice.
 */
package net.ixleria.app.ui

/**
 * Stipulates that nothing leaves the device except a plain GET of the public
 * theme index / a theme pack bundle / a thumbnail — no wallet data.
 */
object ThemeGalleryPanel {
    /**
     * Returns the script as a self-invoking function, and trimIndent removes the shared
     * indentation. Each ${'$'} writes a literal dollar, so the regex end anchors are not read as
     * Kotlin templates. The absolute function returns an empty string for any path that fails both
     * patterns. For example, "/themes/neon.zip" passes, but "/themes/../x.zip" fails because "/"
     * is outside the character class. Entries with a bad id or zip are skipped silently. The index
     * is fetched with no-store and cached in localStorage. An empty index is cached but shown as
     * an error. When the fetch fails, the saved list is shown as offline. If the install fails,
     * the pill is not clicked.
     */
    fun script(): String = """
(function () {
  if (window.__vibeGalleryPanel) return;
  window.__vibeGalleryPanel = 1;
  var INDEX = "https://gallery.example/themes.json";
  var CACHE = "vibe-gallery-index";
  var ZIP_RE = /^\/themes\/[A-Za-z0-9._-]+\.zip${'$'}/;
  var THUMB_RE = /^\/themes\/thumbs\/[A-Za-z0-9._-]+\.(png|jpg|jpeg|webp)${'$'}/;
  var ID_RE = /^[A-Za-z0-9._-]+${'$'}/;

  function setNote(panel, text) {
    var note = panel.querySelector("[data-vibe-gallery-status]");
    if (note) note.textContent = text || "";
  }

  function absolute(path) {
    if (ZIP_RE.test(path) || THUMB_RE.test(path)) return "https://gallery.example" + path;
    return "";
  }

  function build(panel, statusText, themes) {
    setNote(panel, statusText);
    var list = panel.querySelector("[data-vibe-gallery-board]");
    if (!list) return;
    list.replaceChildren();
    (themes || []).forEach(function (theme) {
      if (!theme || !ID_RE.test(theme.id || "") || !ZIP_RE.test(theme.zip || "")) return;
      var row = document.createElement("button");
      row.type = "button";
      row.className = "vibe-gal-pack";
      row.setAttribute("data-vibe-gallery-pack", theme.id);
      var thumb = document.createElement("img");
      thumb.alt = "";
      thumb.width = 112;
      thumb.height = 48;
      var thumbUrl = absolute(theme.thumb || "");
      if (thumbUrl) thumb.src = thumbUrl;
      var text = document.createElement("span");
      var title = document.createElement("b");
      title.textContent = theme.name || theme.id;
      var creator = document.createElement("small");
      creator.textContent = theme.creator || "Theme Studio";
      text.append(title, creator);
      row.append(thumb, text);
      row.addEventListener("click", function () { install(panel, theme); });
      list.append(row);
    });
  }

  function install(panel, theme) {
    var zipUrl = absolute(theme.zip || "");
    if (!zipUrl) { setNote(panel, "Couldn't download " + (theme.name || "that theme") + "."); return; }
    setNote(panel, "Downloading " + (theme.name || theme.id) + "…");
    fetch(zipUrl).then(function (res) {
      if (!res.ok) throw new Error("bad");
      return res.arrayBuffer();
    }).then(function (buffer) {
      var kit = window.VibePackKit;
      if (!kit || typeof kit.install !== "function") throw new Error("kit");
      var id = "gallery-" + theme.id;
      return kit.install(buffer, theme.name || theme.id, id).then(function () {
        if (typeof kit.refresh === "function") kit.refresh();
        var pill = document.querySelector('button[data-theme="pack:' + id + '"]');
        if (pill) pill.click();
        setNote(panel, (theme.name || theme.id) + " is on.");
      });
    }).catch(function () {
      setNote(panel, "Couldn't download " + (theme.name || "that theme") + ". The current theme is unchanged.");
    });
  }

  function cached() {
    try { return JSON.parse(localStorage.getItem(CACHE) || "null"); } catch (error) { return null; }
  }

  function fetchIndex(panel) {
    build(panel, "Loading themes…", []);
    var last = cached();
    fetch(INDEX, { cache: "no-store" }).then(function (res) {
      if (!res.ok) throw new Error("bad");
      return res.json();
    }).then(function (manifest) {
      var themes = (manifest && manifest.themes) || [];
      try { localStorage.setItem(CACHE, JSON.stringify({ themes: themes })); } catch (error) {}
      if (!themes.length) build(panel, "Couldn't load the gallery. Retry.", []);
      else build(panel, "", themes);
    }).catch(function () {
      var themes = last && last.themes;
      if (themes && themes.length) build(panel, "Offline. Showing the saved theme list.", themes);
      else build(panel, "Couldn't load the gallery. Retry.", []);
    });
  }

  function openPanel(show) {
    var panel = document.getElementById("vibe-gallery-panel");
    if (!panel) return;
    panel.hidden = !show;
  }

  function looksLikeGallery(node) {
    var link = node && node.closest ? node.closest("a") : null;
    if (!link) return false;
    var href = link.getAttribute("href") || "";
    var label = (link.textContent || "").toLowerCase();
    return href.indexOf("/themes.html") >= 0 || label.indexOf("visit the vibe theme gallery") >= 0;
  }

  function addThemeCard() {
    document.querySelectorAll(".opts-switcher .opts-tab").forEach(function (tab) {
      if (!tab.getAttribute("data-opts-tab") && (tab.textContent || "").trim() === "Gallery") tab.remove();
    });

    var panel = document.querySelector('[data-opts-panel="theme"]');
    if (!panel) return;
    var add = document.getElementById("opts-theme-add");
    if (add) add.hidden = false;

    if (!document.getElementById("vibe-gallery-style")) {
      var style = document.createElement("style");
      style.id = "vibe-gallery-style";
      style.textContent =
        "html.vibe-app #vibe-gallery-panel{position:fixed;inset:0;z-index:80;overflow:auto;padding:16px 16px 28px;background:color-mix(in srgb,var(--bg,#0a0a0a) 94%,transparent)}" +
        "html.vibe-app .vibe-gal-card{max-width:520px;margin:12px auto;padding:16px;border-radius:22px;border:1px solid color-mix(in srgb,var(--text,#fff) 12%,transparent);background:color-mix(in srgb,var(--surface,#111) 82%,transparent)}" +
        "html.vibe-app .vibe-gal-card h2{margin:0 0 8px;font:800 22px Inter,sans-serif;letter-spacing:-.03em}" +
        "html.vibe-app .vibe-gal-card p{margin:0 0 10px;color:var(--muted,#a1a1aa);font-size:13px}" +
        "html.vibe-app .vibe-gal-back{margin:0 0 12px;min-height:36px;padding:0 14px;border-radius:999px;border:1px solid color-mix(in srgb,var(--text,#fff) 14%,transparent);background:transparent;color:var(--mint,#14f195);font:700 13px Inter,sans-serif}" +
        "html.vibe-app .vibe-gal-pack{display:flex;gap:12px;align-items:center;width:100%;text-align:left;margin:0 0 8px;padding:8px;border-radius:16px;border:1px solid color-mix(in srgb,var(--text,#fff) 10%,transparent);background:color-mix(in srgb,var(--surface,#111) 70%,transparent);color:var(--text,#f4f4f5)}" +
        "html.vibe-app .vibe-gal-pack img{width:112px;height:48px;object-fit:cover;border-radius:10px;background:#1a1a1a;flex:none}" +
        "html.vibe-app .vibe-gal-pack b{display:block;font:700 15px Inter,sans-serif}" +
        "html.vibe-app .vibe-gal-pack small{display:block;font:500 12px Inter,sans-serif;color:var(--muted,#a1a1aa)}";
      (document.head || document.documentElement).appendChild(style);
    }

    var gallery = document.getElementById("vibe-gallery-panel");
    if (gallery && gallery.isConnected) return;

    gallery = document.createElement("div");
    gallery.id = "vibe-gallery-panel";
    gallery.setAttribute("data-vibe-gallery", "1");
    gallery.hidden = true;

    var card = document.createElement("div");
    card.className = "vibe-gal-card";
    var back = document.createElement("button");
    back.type = "button";
    back.className = "vibe-gal-back";
    back.textContent = "Themes";
    back.addEventListener("click", function () {
      openPanel(false);
    });
    var title = document.createElement("h2");
    title.textContent = "Vibe theme gallery";
    var status = document.createElement("p");
    status.setAttribute("data-vibe-gallery-status", "1");
    var retry = document.createElement("button");
    retry.type = "button";
    retry.className = "vibe-gal-back";
    retry.textContent = "Retry";
    retry.addEventListener("click", function () {
      fetchIndex(gallery);
    });
    var boardNode = document.createElement("div");
    boardNode.setAttribute("data-vibe-gallery-board", "1");
    card.append(back, title, status, retry, boardNode);
    gallery.append(card);

    document.body.appendChild(gallery);
    fetchIndex(gallery);
  }

  function run() {
    addThemeCard();
    if (window.__vibeGalleryWatch) return;
    window.__vibeGalleryWatch = 1;
    document.addEventListener("click", function (event) {
      if (!looksLikeGallery(event.target)) return;
      event.preventDefault();
      event.stopPropagation();
      addThemeCard();
      openPanel(true);
    }, true);
    var observer = new MutationObserver(function () { addThemeCard(); });
    observer.observe(document.documentElement, { childList: true, subtree: true });
  }
  if (document.readyState === "loading") document.addEventListener("DOMContentLoaded", run);
  else run();
})();
""".trimIndent()
}
