package net.ixleria.app.wallet

import org.json.JSONObject

/**
 * Theme sync between the phone and the site.
 *
 * Only an explicit user pick made inside the site may write a theme back to the phone;
 * every other cause must not.
 */
object ThemeSync {

    /** Why the site's vibe-theme changed. Only a USER pick may write back to the phone. */
    enum class Cause { SITE, USER_PICK }

    /** Has `cause` earned the right to push a change back into the phone's palette? */
    fun pushesBack(cause: Cause): Boolean = cause == Cause.USER_PICK

    /** Script that only sets the theme id, with no pack, slots or images. */
    fun colorScript(themeId: String): String =
        script(themeId, "", "", JSONObject(), emptyMap())

    /**
     * Script that stores the theme (and, when `packId` is set, the pack row) in localStorage,
     * writes the pack's image data URLs into IndexedDB, then reloads the page.
     * Only `data:image/` URLs are passed on.
     */
    fun script(
        themeValue: String,
        packId: String,
        name: String,
        slots: JSONObject,
        dataUrls: Map<String, String>,
    ): String {
        // Only data:image/ URLs reach the script, so its fetch calls only read inline data and
        // never the network.
        val imgs = JSONObject().apply {
            dataUrls.forEach { (k, v) -> if (v.startsWith("data:image/")) put(k, v) }
        }
        // JSONObject.quote emits a quoted, escaped literal. slots and images are inlined as JSON
        // object literals. A pack row with the same id is replaced rather than duplicated. Only
        // the thumb, bar, swap and page keys are stored. All blobs go into one put, keyed by the
        // pack id, and only after every fetch has resolved. Every path ends in location.reload,
        // including an empty image set and any open, fetch or transaction failure.
        return (
        """
            (function(){
              var theme = ${JSONObject.quote(themeValue)};
              var pack = ${JSONObject.quote(packId)};
              var name = ${JSONObject.quote(name)};
              var slots = $slots;
              var images = $imgs;
              try {
                localStorage.setItem("vibe-theme", theme);
                if (pack) localStorage.setItem("vibe-theme-pack", pack);
                var rows = [];
                try { rows = JSON.parse(localStorage.getItem("vibe-theme-packs") || "[]") || []; } catch (e) {}
                if (pack) {
                  rows = rows.filter(function(row){ return row && row.id !== pack; });
                  rows.push({id: pack, name: name, slots: slots});
                  localStorage.setItem("vibe-theme-packs", JSON.stringify(rows));
                }
              } catch (e) {}
              function finish(){ location.reload(); }
              var keys = [];
              if (images && pack && window.indexedDB) {
                ["thumb","bar","swap","page"].forEach(function(key){ if (images[key]) keys.push(key); });
              }
              if (!keys.length) { finish(); return; }
              var req = indexedDB.open("vibe-theme-packs", 1);
              req.onupgradeneeded = function(){
                var db = req.result;
                if (!db.objectStoreNames.contains("images")) db.createObjectStore("images");
              };
              req.onerror = finish;
              req.onsuccess = function(){
                var db = req.result;
                var blobs = {};
                var left = keys.length;
                keys.forEach(function(key){
                  fetch(images[key]).then(function(res){ return res.blob(); }).then(function(blob){
                    blobs[key] = blob;
                    left -= 1;
                    if (left > 0) return;
                    try {
                      var tx = db.transaction("images", "readwrite");
                      tx.oncomplete = finish;
                      tx.onerror = finish;
                      tx.objectStore("images").put(blobs, pack);
                    } catch (e) { finish(); }
                  }).catch(finish);
                });
              };
            })();
        """
        ).trimIndent()
    }
}
