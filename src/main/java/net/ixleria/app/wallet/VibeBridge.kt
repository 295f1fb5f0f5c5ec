/*
 * Decides whether a web origin may read the wallet's public address or have signatures made for it
 * without a prompt, and builds the JavaScript injected into pages. exposedKey and
 * shouldAutoConnect share the same gates (not an MWA request, user opted in, wallet unlocked);
 * shouldAutoConnect adds the first-party host test from isFirstParty, and maySign accepts an
 * explicitly granted origin or else defers to shouldAutoConnect. bootstrap writes the address,
 * only when it fits the base58 pattern, into window state and localStorage. pageScript appends a
 * provider that sends each request as JSON through window.vibeNative.postMessage and settles it
 * when the host calls window.__vibeResolve with the same id. The only state held is the compiled
 * address regex.
 */
package net.ixleria.app.wallet

/**
 * Host side of window.vibe.
 *
 * Builds the script injected into pages and decides which origins may see or silently sign with
 * the app wallet. Only the public address is ever placed into page script; no key material is.
 */
object VibeBridge {
    /** Base58 Solana address shape. */
    private val addressPattern = Regex("[1-9A-HJ-NP-Za-km-z]{32,44}")

    /** The builtin wallet auto-signs with no sheet, so it may only be offered to origins whose
     *  host is on [OriginPolicy]'s allowlist. */
    fun isFirstParty(origin: String?): Boolean {
        // The raw argument is never compared directly; only the value OriginPolicy.originOf
        // produces is used. When originOf yields null, whether because the input was null or for
        // any other reason it rejects, the elvis return makes the origin count as not first party.
        // That result then flows through shouldAutoConnect into maySign, so an origin originOf
        // cannot parse can sign only by being listed in the granted collection passed to maySign.
        val o = OriginPolicy.originOf(origin) ?: return false
        val host = o.removePrefix("https://")
        // This membership test is the single point that turns an origin into first party. Adding a
        // host to OriginPolicy.allowedHosts lets that origin receive the builtin connection at
        // attach through shouldAutoConnect, and lets it sign through the fallback in maySign. Both
        // effects still apply only while the user has opted in and the wallet is unlocked.
        return host in OriginPolicy.allowedHosts
    }

    /**
     * The address a page may READ. Exposing it is itself the authorization: window.vibe signs
     * silently for whatever is exposed, so this must fail closed.
     *
     * Nothing is exposed unless the user opted in (`autoConnect`) and the wallet is unlocked, and
     * the address must match the address pattern. MWA requests never get it.
     */
    fun exposedKey(autoConnect: Boolean, unlocked: Boolean, address: String, fromMwa: Boolean): String? {
        // The MWA case is tested first, so an MWA request gets null even when the user opted in,
        // the wallet is unlocked and the address is well formed. The gates are independent and
        // each returns null, so reordering them would not change the result. Keeping MWA first
        // does mean the other inputs are never consulted for such a request.
        if (fromMwa) return null
        // Both flags must be true for the address to be exposed. (autoConnect=true, unlocked=true)
        // continues to the shape check, while (true, false), (false, true) and (false, false)
        // return null. Locking the wallet therefore withdraws the address even when the opt-in
        // stays on. Because window.vibe treats an exposed address as authorization, this is what
        // stops silent signing after a lock.
        if (!autoConnect || !unlocked) return null
        if (!addressPattern.matches(address)) return null
        // bootstrap repeats the same pattern check, so an address returned here is written
        // unchanged into window.__VIBE_PUBKEY__, sets window.__VIBE_BUILTIN__ to true, and is
        // saved in the "vibe-wallet-session" localStorage entry. In pageScript, standard:connect
        // then applies that address and resolves at once, without posting a "connect" message to
        // the host. That immediate resolution is why exposing the address is treated as granting
        // access.
        return address
    }

    /** Whether a page origin may silently receive the builtin connection at attach. */
    fun shouldAutoConnect(origin: String?, autoConnect: Boolean, unlocked: Boolean, fromMwa: Boolean): Boolean {
        // This mirrors the gates in exposedKey, with MWA first, then the opt-in and lock flags,
        // but it adds an origin test instead of an address check. The address shape is never
        // examined here. A true result says only that the origin qualifies, not that a usable
        // address exists.
        if (fromMwa) return false
        // If either flag is false, the method answers false before looking at the origin. For
        // example, with autoConnect=false, an origin on the allowlist still gets false, and
        // isFirstParty is not called at all.
        if (!autoConnect || !unlocked) return false
        // Only after both gates pass does the host allowlist decide. With fromMwa=false,
        // autoConnect=true and unlocked=true, the result equals isFirstParty(origin): true for an
        // https origin whose remaining host string is in OriginPolicy.allowedHosts, and false for
        // a null origin or one that originOf rejects.
        return isFirstParty(origin)
    }

    /**
     * The per-origin signing test for window.vibe: an origin in [granted] may sign; otherwise only
     * a first-party origin that would auto-connect may.
     */
    fun maySign(
        origin: String?,
        autoConnect: Boolean,
        unlocked: Boolean,
        granted: Collection<String>,
    ): Boolean {
        // isNullOrBlank covers null, "" and whitespace-only strings such as "   ". This check
        // comes before the granted lookup, so even a blank entry inside `granted` can never
        // authorize signing. The first-party fallback is not reached for these inputs either.
        if (origin.isNullOrBlank()) return false
        if (origin in granted) return true
        // fromMwa is fixed to false, so the MWA exclusion never applies on this path. Example: an
        // origin not in `granted`, with autoConnect=true, unlocked=true and its host on the
        // allowlist, yields true. The same call with unlocked=false yields false. A
        // non-first-party origin that is not in `granted` yields false whatever the flags are.
        return shouldAutoConnect(origin, autoConnect, unlocked, fromMwa = false)
    }

    // --- Injected script ------------------------------------------------------------------

    /**
     * The bootstrap emitted into a document. It carries only the public address (when it has the
     * address shape, otherwise an empty string) and the `__VIBE_BUILTIN__` flag.
     */
    fun bootstrap(publicKey: String?): String = """
            (function(pk){
              window.ixleria = window.ixleria || {};
              window.ixleria.isIxleRiaApp = true;
              window.ixleria.isIxleRia = true;
              window.ixleria.rdns = "net.ixleria.app";
              window.__VIBE_WALLET__ = true;
              window.__VIBE_BUILTIN__ = !!pk;
              window.__vibeSetAccount = function(next){
                next = next || "";
                window.__VIBE_PUBKEY__ = next;
                window.__VIBE_BUILTIN__ = !!next;
                try {
                  if (next) {
                    localStorage.setItem("vibe-wallet-session", JSON.stringify({
                      rdns: "net.ixleria.app",
                      name: "Vibe Wallet",
                      address: next,
                      home: true,
                      at: Date.now()
                    }));
                  } else {
                    localStorage.removeItem("vibe-wallet-session");
                  }
                } catch (e) {}
                if (window.__vibeApplyAccount) window.__vibeApplyAccount(next);
              };
              window.__vibeSetAccount(pk);
            })("${if (publicKey != null && addressPattern.matches(publicKey)) publicKey else ""}");
        """.trimIndent()

    /**
     * The full page script: [bootstrap] followed by the window.vibe provider, the wallet-standard
     * and window.solana adapters, and the window.ixleria helpers.
     */
    fun pageScript(publicKey: String?): String = bootstrap(publicKey) + """

      (function() {
        function vibeMarkApp() {
          var root = document.documentElement;
          if (!root || window.__vibeMarking) return;
          window.__vibeMarking = 1;
          try {
            if (!root.classList.contains("vibe-app")) root.classList.add("vibe-app");
            if ((window.__VIBE_PUBKEY__ || window.__VIBE_BUILTIN__) && !root.classList.contains("vibe-builtin")) root.classList.add("vibe-builtin");
          } catch (err) {}
          window.__vibeMarking = 0;
          if (window.__vibeBuiltinCopy) window.__vibeBuiltinCopy();
        }
        window.__vibeMarkApp = vibeMarkApp;
        vibeMarkApp();
        if (!window.__vibeClassWatch) {
          window.__vibeClassWatch = 1;
          try {
            new MutationObserver(function(){ vibeMarkApp(); }).observe(document.documentElement, { attributes: true, attributeFilter: ["class"] });
          } catch (err) {}
        }
        window.ixleria = window.ixleria || {};
        window.ixleria.isIxleRiaApp = true;
        window.ixleria.isIxleRia = true;
        window.ixleria.rdns = "net.ixleria.app";
        window.__VIBE_WALLET__ = true;
        if (window.vibe && window.vibe.__native) return;
        var meta = document.querySelector('meta[name=viewport]');
        if (!meta) {
          meta = document.createElement('meta');
          meta.name = 'viewport';
          (document.head || document.documentElement).appendChild(meta);
        }
        meta.setAttribute('content', 'width=device-width, initial-scale=1, viewport-fit=cover');
        var style = document.createElement('style');
        style.textContent = 'html,body{max-width:100vw!important;overflow-x:hidden!important} img,video,canvas,svg,iframe{max-width:100%!important;height:auto!important}';
        (document.head || document.documentElement).appendChild(style);
        var pending = {};
        window.__vibeResolve = function(id, ok, payload) {
          var p = pending[id];
          if (!p) return;
          delete pending[id];
          if (ok) p.resolve(payload); else p.reject(new Error(payload || 'rejected'));
        };
        function b64(bytes) {
          var bin = '';
          var chunk = 0x8000;
          for (var i = 0; i < bytes.length; i += chunk) {
            bin += String.fromCharCode.apply(null, bytes.subarray(i, i + chunk));
          }
          return btoa(bin);
        }
        function asTx(value) {
          if (typeof value === 'string') return value;
          if (value instanceof Uint8Array) return b64(value);
          return '';
        }
        function call(method, params) {
          return new Promise(function(resolve, reject) {
            var id = Math.random().toString(36).slice(2) + Date.now();
            pending[id] = {resolve: resolve, reject: reject};
            window.vibeNative.postMessage(JSON.stringify({
              v: 1, id: id, method: method, params: params || {}, origin: location.origin
            }));
          });
        }
        var provider = {
          __native: true,
          isVibe: true,
          connect: function() { return call('connect', {}); },
          disconnect: function() { return call('disconnect', {}); },
          signTransaction: function(tx) { return call('signTransaction', {transaction: asTx(tx)}); },
          signAllTransactions: function(txs) {
            var list = (txs || []).map(asTx);
            return call('signAllTransactions', {transactions: list});
          },
          signAndSendTransaction: function(tx) { return call('signAndSendTransaction', {transaction: asTx(tx)}); },
          signMessage: function(message) {
            var meta = { page: location.href, caller: "" };
            try { meta.caller = String(new Error().stack || "").split("\n").slice(2, 6).join(" | ").slice(0, 400); } catch (e) {}
            if (message instanceof Uint8Array) return call('signMessage', {encoding: 'base64', message: b64(message), page: meta.page, caller: meta.caller});
            return call('signMessage', {encoding: 'utf8', message: String(message == null ? '' : message), page: meta.page, caller: meta.caller});
          }
        };
        window.vibe = provider;
        var account = null;
        var changeListeners = [];
        function emitChange() {
          var value = { accounts: standard.accounts.slice() };
          changeListeners.forEach(function(cb) { try { cb(value); } catch (err) {} });
        }
        function applyAccount(address) {
          if (!address) {
            account = null;
            standard.accounts = [];
            window.solana.publicKey = null;
            window.solana.isConnected = false;
          } else {
            account = { address: address, publicKey: address, chains: ["solana:mainnet"] };
            standard.accounts = [account];
            window.solana.publicKey = address;
            window.solana.isConnected = true;
          }
          emitChange();
        }
        function bytesToB64(bytes) {
          var bin = "";
          var chunk = 0x8000;
          var view = bytes instanceof Uint8Array ? bytes : new Uint8Array(bytes || []);
          for (var i = 0; i < view.length; i += chunk) bin += String.fromCharCode.apply(null, view.subarray(i, i + chunk));
          return btoa(bin);
        }
        function b64ToBytes(text) {
          var bin = atob(String(text || ""));
          var out = new Uint8Array(bin.length);
          for (var i = 0; i < bin.length; i += 1) out[i] = bin.charCodeAt(i);
          return out;
        }
        function b58ToBytes(text) {
          var abc = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz", out = [];
          for (var i = 0; i < text.length; i += 1) {
            var carry = abc.indexOf(text[i]);
            for (var j = 0; j < out.length; j += 1) { carry += out[j] * 58; out[j] = carry & 255; carry >>= 8; }
            while (carry > 0) { out.push(carry & 255); carry >>= 8; }
          }
          for (var k = 0; text[k] === "1"; k += 1) out.push(0);
          return new Uint8Array(out.reverse());
        }
        function txBytes(input) {
          var row = Array.isArray(input) ? input[0] : input;
          var bytes = row && (row.transaction || row.message || row);
          if (typeof bytes === "string") return bytes;
          return bytesToB64(bytes);
        }
        var standard = {
          version: "1.0.0",
          name: "Vibe Wallet",
          rdns: "net.ixleria.app",
          icon: "data:image/svg+xml," + encodeURIComponent("<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 64 64'><rect rx='14' width='64' height='64' fill='%230a0a0a'/><path d='M16 18h32L32 50z' fill='%2314f195'/></svg>"),
          chains: ["solana:mainnet", "solana:devnet"],
          accounts: [],
          features: {
            "standard:connect": {
              version: "1.0.0",
              connect: function(opts) {
                var silent = opts && (opts.silent || opts.onlyIfTrusted);
                if (window.__VIBE_PUBKEY__) {
                  applyAccount(window.__VIBE_PUBKEY__);
                  return Promise.resolve({ accounts: standard.accounts });
                }
                if (silent && !account) return Promise.reject(Object.assign(new Error("rejected"), { code: 4001 }));
                return call("connect", {}).then(function(address) {
                  applyAccount(address);
                  return { accounts: standard.accounts };
                });
              }
            },
            "standard:disconnect": {
              version: "1.0.0",
              disconnect: function() {
                return call("disconnect", {}).then(function() { applyAccount(null); });
              }
            },
            "standard:events": {
              version: "1.0.0",
              on: function(name, cb) {
                if (name === "change" && typeof cb === "function") changeListeners.push(cb);
                return function() { changeListeners = changeListeners.filter(function(item) { return item !== cb; }); };
              }
            },
            "solana:signTransaction": {
              version: "1.0.0",
              supportedTransactionVersions: ["legacy", 0],
              signTransaction: function(input) {
                var list = Array.isArray(input) ? input : [input];
                return Promise.all(list.map(function(row) {
                  return call("signTransaction", { transaction: txBytes(row) }).then(function(signed) {
                    return { signedTransaction: b64ToBytes(signed) };
                  });
                }));
              }
            },
            "solana:signAndSendTransaction": {
              version: "1.0.0",
              supportedTransactionVersions: ["legacy", 0],
              signAndSendTransaction: function(input) {
                var row = Array.isArray(input) ? input[0] : input;
                return call("signAndSendTransaction", { transaction: txBytes(row) }).then(function(sig) {
                  return [{ signature: b58ToBytes(sig) }];
                });
              }
            },
            "solana:signMessage": {
              version: "1.0.0",
              signMessage: function(input) {
                var row = Array.isArray(input) ? input[0] : input;
                var message = row && (row.message || row);
                var caller = "";
                try { caller = String(new Error().stack || "").split("\n").slice(2, 6).join(" | ").slice(0, 400); } catch (e) {}
                return call("signMessage", { encoding: "base64", message: bytesToB64(message), page: location.href, caller: caller }).then(function(sig) {
                  return [{ signature: b64ToBytes(sig) }];
                });
              }
            }
          }
        };
        function announce(api) {
          try { if (api && typeof api.register === "function") api.register(standard); } catch (err) {}
        }
        window.addEventListener("wallet-standard:app-ready", function(event) {
          var detail = event && event.detail;
          if (detail && typeof detail.register === "function") announce(detail);
          else if (typeof detail === "function") announce({ register: detail });
        });
        window.solana = {
          isIxleRia: true,
          isVibe: true,
          isConnected: false,
          publicKey: null,
          connect: function(opts) { return standard.features["standard:connect"].connect(opts).then(function(r) { return { publicKey: r.accounts[0].address }; }); },
          signTransaction: function(tx) { return standard.features["solana:signTransaction"].signTransaction(tx).then(function(rows) { return rows[0]; }); },
          signAllTransactions: function(txs) { return standard.features["solana:signTransaction"].signTransaction(txs); },
          signAndSendTransaction: function(tx) { return call("signAndSendTransaction", { transaction: txBytes(tx) }).then(function(sig) { return { signature: sig }; }); },
          signMessage: function(message) { return standard.features["solana:signMessage"].signMessage(message).then(function(rows) { return rows[0]; }); },
          disconnect: function() { return standard.features["standard:disconnect"].disconnect(); }
        };
        window.__vibeApplyAccount = applyAccount;
        if (window.__VIBE_PUBKEY__) applyAccount(window.__VIBE_PUBKEY__);
        try {
          window.dispatchEvent(new CustomEvent("wallet-standard:register-wallet", { detail: announce }));
        } catch (err) {}
        try {
          var clip = navigator.clipboard;
          if (clip && !clip.__vibe) {
            var write = clip.writeText ? clip.writeText.bind(clip) : null;
            clip.writeText = function(text) {
              var body = String(text == null ? "" : text);
              return call("clipboard", { text: body }).catch(function() {
                return write ? write(body) : Promise.reject(new Error("clipboard"));
              });
            };
            clip.__vibe = true;
          }
        } catch (err) {}
        window.ixleria.walletAddress = function() {
          var key = window.__VIBE_PUBKEY__ || "";
          if (!key && window.solana && window.solana.publicKey) key = String(window.solana.publicKey);
          return String(key || "");
        };
        window.ixleria.signInMessage = function(message) {
          return call("signInMessage", { message: String(message || ""), page: location.href });
        };
        window.ixleria.lock = function() { return call("lock", {}); };
        window.ixleria.openSettings = function() { return call("openSettings", {}); };
        window.ixleria.openCopyTrading = function() { return call("openCopyTrading", {}); };
        window.ixleria.alert = function(mint, above, below) {
          return call("alert", { mint: String(mint || ""), above: above || 0, below: below || 0 });
        };
        window.ixleria.copyCall = function(callId) { return call("copyCall", { callId: String(callId || "") }); };
        window.ixleria.share = function(text, url) { return call("share", { text: String(text || ""), url: String(url || "") }); };
        window.ixleria.request = function() { return call("request", {}); };
        window.ixleria.dca = function(mint, symbol) { return call("dca", { mint: String(mint || ""), symbol: String(symbol || "") }); };
        window.ixleria.portfolioSnapshot = function() { return call("portfolioSnapshot", {}); };
        window.ixleria.getRecentRecipients = function() { return call("getRecentRecipients", {}); };
        window.ixleria.scanQr = function() { return call("scanQr", {}); };
        window.ixleria.watch = function(mint, opts) {
          opts = opts || {};
          return call("watch", { mint: String(mint || ""), percent: opts.percent || 0, target: opts.target || 0, symbol: opts.symbol || "" });
        };
        window.ixleria.noteSwap = function(mint) { return call("noteSwap", { mint: String(mint || "") }); };
        window.ixleria.portfolio = function() { return call("portfolio", {}); };
        window.ixleria.shareReceive = function() { return call("shareReceive", {}); };
        window.ixleria.setTheme = function(payload) { return call("setTheme", payload || {}); };
        window.ixleria.getTheme = function() { return call("getTheme", {}); };
        var vibeArtFor = "";
        function vibeBlob(blob) {
          return new Promise(function(resolve) {
            if (!blob || typeof blob.size !== "number") { resolve(""); return; }
            if (blob.size > 1400000) { resolve(""); return; }
            var reader = new FileReader();
            reader.onload = function() { resolve(String(reader.result || "")); };
            reader.onerror = function() { resolve(""); };
            reader.readAsDataURL(blob);
          });
        }
        function vibePackImages(id) {
          return new Promise(function(resolve) {
            if (!id || !window.indexedDB) { resolve({}); return; }
            var req;
            try { req = indexedDB.open("vibe-theme-packs", 1); } catch (err) { resolve({}); return; }
            req.onerror = function() { resolve({}); };
            req.onsuccess = function() {
              var db = req.result;
              var tx;
              try { tx = db.transaction("images", "readonly"); } catch (err) { resolve({}); try { db.close(); } catch (e2) {} return; }
              var get = tx.objectStore("images").get(id);
              get.onerror = function() { resolve({}); };
              get.onsuccess = function() {
                var rec = get.result || {};
                Promise.all([
                  vibeBlob(rec.hero || rec.swap || rec.page),
                  vibeBlob(rec.strip || rec.bar || rec.page),
                  vibeBlob(rec.page || rec["web-page"]),
                  vibeBlob(rec.thumb)
                ]).then(function(parts) {
                  var out = {};
                  if (parts[0]) out.hero = parts[0];
                  if (parts[1]) out.strip = parts[1];
                  if (parts[2]) out.page = parts[2];
                  if (parts[3]) out.thumb = parts[3];
                  resolve(out);
                  try { db.close(); } catch (err) {}
                });
              };
            };
          });
        }
        function vibeCollectTheme() {
          var id = "dark";
          try { id = localStorage.getItem("vibe-theme") || "dark"; } catch (err) {}
          var opts = {};
          try { opts = JSON.parse(localStorage.getItem("vibe-site-opts") || "{}") || {}; } catch (err) {}
          var colors = null;
          var themePack = id.indexOf("pack:") === 0 ? id.slice(5) : "";
          var customId = id.indexOf("custom:") === 0 ? id.slice(7) : "";
          var live = "";
          try { live = localStorage.getItem("vibe-theme-pack") || ""; } catch (err) {}
          var artId = themePack || live;
          var rows = [];
          try {
            var key = customId ? "vibe-custom-colors" : "vibe-theme-packs";
            rows = JSON.parse(localStorage.getItem(key) || "[]") || [];
          } catch (err) {}
          var found = null;
          var want = customId || themePack;
          for (var i = 0; i < rows.length; i++) if (rows[i] && rows[i].id === want) found = rows[i];
          if (found && found.slots) colors = found.slots;
          var hide = false;
          try { hide = localStorage.getItem("vibe-swap-hide-bags") === "1"; } catch (err) {}
          var fiat = "usd";
          try { fiat = localStorage.getItem("vibe-swap-fiat") || "usd"; } catch (err) {}
          var pnl = true;
          try { pnl = localStorage.getItem("vibe-hold-pnl") !== "0"; } catch (err) {}
          var motion = false;
          try { motion = !!(opts.reducedMotion || opts.motion === "reduce" || (window.matchMedia && window.matchMedia("(prefers-reduced-motion: reduce)").matches)); } catch (err) {}
          var sounds = !!(opts.sounds || opts.sound);
          var lang = String(opts.language || opts.lang || "en");
          var artKey = artId + "|" + id;
          var sendArt = artKey !== vibeArtFor;
          var finish = function(images) {
            if (sendArt) vibeArtFor = artKey;
            var body = {
              id: id,
              colors: colors,
              hideBalances: hide,
              currency: fiat,
              language: lang,
              reducedMotion: motion,
              sounds: sounds,
              showPnl: pnl,
              dustUsd: opts.dustUsd === 1 || opts.dustUsd === 10 ? opts.dustUsd : 0
            };
            if (sendArt) body.packImages = images || {};
            call("setTheme", body).catch(function() {});
          };
          if (sendArt && artId) vibePackImages(artId).then(finish);
          else finish(sendArt ? {} : null);
        }
        var vibeThemeTimer = 0;
        function vibePushTheme() {
          clearTimeout(vibeThemeTimer);
          vibeThemeTimer = setTimeout(vibeCollectTheme, 200);
        }
        window.addEventListener("storage", function(e) {
          var k = e && e.key;
          if (!k || k === "vibe-theme" || k === "vibe-site-opts" || k === "vibe-theme-pack" || k === "vibe-theme-packs" || k === "vibe-custom-colors" || k === "vibe-swap-hide-bags" || k === "vibe-swap-fiat" || k === "vibe-hold-pnl") vibePushTheme();
        });
        window.addEventListener("vibe-site-opts", vibePushTheme);
        try {
          new MutationObserver(vibePushTheme).observe(document.documentElement, { attributes: true, attributeFilter: ["data-theme"] });
        } catch (err) {}
        vibePushTheme();
        window.ixleria.shareImage = function(dataUrl) {
          return call("share", { text: "", title: document.title || "", url: location.href, files: dataUrl ? [String(dataUrl)] : [] });
        };
        try {
          navigator.share = function(data) {
            data = data || {};
            var files = [];
            try { files = Array.prototype.slice.call(data.files || []); } catch (err) { files = []; }
            return Promise.all(files.map(vibeBlob)).then(function(images) {
              return call("share", {
                text: String(data.text || ""),
                title: String(data.title || ""),
                url: String(data.url || ""),
                files: images.filter(Boolean)
              });
            });
          };
        } catch (err) {}
        var notes = window.Notification;
        function VibeNote(title, opts) {
          opts = opts || {};
          this.title = String(title || "Vibe");
          this.body = String(opts.body || "");
          var data = opts.data || {};
          call("notify", { title: this.title, body: this.body, tag: String(opts.tag || ""), url: String(data.url || opts.url || "") }).catch(function() {});
        }
        VibeNote.permission = (notes && notes.permission) || "default";
        VibeNote.requestPermission = function() {
          return call("notifyPermission", { prompt: true }).then(function(state) {
            VibeNote.permission = state === "granted" ? "granted" : "denied";
            return VibeNote.permission;
          }).catch(function() { VibeNote.permission = "denied"; return "denied"; });
        };
        window.Notification = VibeNote;
        call("notifyPermission", { prompt: false }).then(function(state) {
          if (state === "granted" || state === "denied") VibeNote.permission = state;
        }).catch(function() {});
        function pinVault() {
          if (document.getElementById("side-vault") || document.getElementById("vibe-vault-settings")) return;
          var side = document.getElementById("vibe-side");
          if (!side) return;
          var link = document.createElement("a");
          link.id = "vibe-vault-settings";
          link.className = "side-item";
          link.href = "#vault";
          link.textContent = "Vault";
          link.addEventListener("click", function(event) {
            event.preventDefault();
            call("openSettings", {});
          });
          var foot = side.querySelector(".side-foot") || side;
          foot.appendChild(link);
        }
        try {
          pinVault();
          new MutationObserver(pinVault).observe(document.documentElement, { childList: true, subtree: true });
        } catch (err) {}
      })();
    """

    /**
     * Negative guardrail: the injected script must never carry a secret. These are the strings
     * that would indicate one.
     */
    fun containsSecretMaterial(script: String): Boolean {
        // lowercase() in Kotlin uses locale-independent rules, so the scan gives the same result
        // on any device locale. It also makes matching case-insensitive: "Mnemonic", "SEED PHRASE"
        // and "PrivateKey" all reduce to a marker below.
        val lower = script.lowercase()
        // Returns true as soon as any of the six markers appears anywhere as a plain substring,
        // and false for an empty script. Punctuation and spacing must match a marker exactly.
        // "password" alone does not match because the marker needs the trailing "=". "PRIVATE_KEY"
        // matches through "private_key", and "Secret Key" matches through "secret key".
        return listOf("mnemonic", "seed phrase", "privatekey", "private_key", "password=", "secret key")
            .any { lower.contains(it) }
    }
}
