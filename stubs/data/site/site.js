/* Stand-in for the app's site (appsite.example and the other page hosts): small pages that use
   the bridge the app injects (window.vibe, wallet-standard, window.ixleria) and the DOM hooks its scripts look for. */
(function () {
  var FEED = "https://appfeed.example", JUP = "https://lite-api.jup.ag", RPC = "https://api.mainnet-beta.solana.com";
  var SOL = "So11111111111111111111111111111111111111112";
  var page = document.body.getAttribute("data-page"), q = new URLSearchParams(location.search), main = document.getElementById("vibe-main");
  var wallets = [], address = window.__VIBE_PUBKEY__ || "";
  try { address = address || JSON.parse(localStorage.getItem("vibe-wallet-session") || "{}").address || ""; } catch (e) {}

  function el(tag, attrs, text) {
    var n = document.createElement(tag);
    Object.keys(attrs || {}).forEach(function (k) { n.setAttribute(k, attrs[k]); });
    if (text != null) n.textContent = text;
    return n;
  }
  function add(parent, tag, attrs, text) { return parent.appendChild(el(tag, attrs, text)); }
  function status(text) { document.getElementById("status").textContent = text; }
  function json(url, body) {
    return fetch(url, body ? { method: "POST", headers: { "Content-Type": "application/json" }, body: JSON.stringify(body) } : { cache: "no-store" })
      .then(function (r) { return r.json(); });
  }
  function button(parent, id, text, run) {
    var b = add(parent, "button", id ? { id: id, type: "button" } : { type: "button" }, text);
    b.addEventListener("click", function () {
      Promise.resolve().then(run).then(function (v) { if (v != null) status(String(v)); }, function (e) { status("Error: " + (e && e.message || e)); });
    });
    return b;
  }
  function ix(name) { var a = [].slice.call(arguments, 1); return window.ixleria && window.ixleria[name] ? window.ixleria[name].apply(null, a) : Promise.reject(new Error("Open this page in Vibe Wallet")); }

  // Wallets: the wallet-standard handshake, then window.vibe / window.solana.
  function register(w) { wallets.push(w); document.getElementById("wallet-name").textContent = w.name || "wallet"; }
  window.addEventListener("wallet-standard:register-wallet", function (e) { try { e.detail({ register: register }); } catch (x) {} });
  window.dispatchEvent(new CustomEvent("wallet-standard:app-ready", { detail: { register: register } }));
  window.__vibeApplyAccount = function (next) { address = next || ""; document.getElementById("wallet-address").textContent = address || "not connected"; };
  function connect() {
    var p = window.vibe || window.solana;
    if (p && p.connect) return p.connect().then(function (r) { window.__vibeApplyAccount(String(r && r.publicKey || r)); return "Connected"; });
    var w = wallets[0];
    if (w && w.features["standard:connect"]) return w.features["standard:connect"].connect().then(function (r) { window.__vibeApplyAccount(r.accounts[0].address); return "Connected"; });
    throw new Error("No wallet found");
  }

  var side = document.getElementById("vibe-side"), foot = add(side, "div", { "class": "side-foot" });
  add(foot, "span", { id: "wallet-name" }, "no wallet");
  add(foot, "code", { id: "wallet-address" }, address || "not connected");
  button(foot, "side-connect", "Connect", connect);
  button(foot, "side-request", "Request", function () { return ix("request"); });
  ["wallet", "swap", "insights", "signal"].forEach(function (p) { add(document.getElementById("dock-more"), "a", { href: "/" + p + ".html?app=1" }, p); });

  var views = {
    index: function () { add(main, "h1", {}, "Vibe"); add(main, "p", {}, "Your wallet, swaps and signals."); return json(FEED + "/data/sentiment.json").then(function (m) { add(main, "p", {}, "Mood: " + m.label + " " + m.score); }); },
    wallet: function () {
      add(main, "h1", {}, "Wallet");
      [["desk-recv", "Receive"], ["desk-send", "Send"], ["desk-reclaim", "Reclaim rent"], ["hold-recv", "Deposit"], ["opts-recv", "Show address"]].forEach(function (b) { button(main, b[0], b[1], function () {}); });
      add(main, "div", { id: "deposit-modal", hidden: "" });
      var list = add(main, "ul", { id: "holdings" });
      button(main, "", "Load portfolio", function () {
        return ix("portfolio").then(function (raw) {
          list.replaceChildren();
          JSON.parse(raw || "[]").forEach(function (h) { add(list, "li", {}, h.mint + " " + h.amount + " $" + Number(h.valueUsd).toFixed(2) + " " + h.line); });
          if (!list.children.length) button(list, "", "Buy your first token", function () { location.href = "/swap.html?app=1"; }).className = "hold-empty-btn";
        });
      });
    },
    swap: function () {
      add(main, "h1", {}, "Swap");
      var to = add(main, "input", { id: "swap-to", value: q.get("to") || "" }), amount = add(main, "input", { id: "swap-amount", value: "0.1" }), out = add(main, "p", { id: "swap-quote" });
      var quote = null;
      button(main, "swap-get-quote", "Quote", function () {
        var lamports = Math.floor(Number(amount.value) * 1e9);
        return json(JUP + "/swap/v1/quote?inputMint=" + SOL + "&outputMint=" + encodeURIComponent(to.value) + "&amount=" + lamports + "&slippageBps=50").then(function (r) {
          if (!r.outAmount) throw new Error(r.error || "No route");
          quote = r; out.textContent = "You get " + r.outAmount + " (impact " + r.priceImpactPct + ")"; ix("noteSwap", to.value).catch(function () {});
        });
      });
      button(main, "swap-go", "Swap", function () {
        if (!quote) throw new Error("Get a quote first");
        return json(JUP + "/swap/v1/swap", { quoteResponse: quote, userPublicKey: address }).then(function (r) { return window.vibe.signAndSendTransaction(r.swapTransaction); })
          .then(function (sig) { return "Sent " + sig; });
      });
    },
    signal: function () {
      add(main, "h1", {}, "Signal");
      return json(FEED + "/data/signal-feed.json").then(function (f) {
        (f.calls || []).forEach(function (c) {
          var row = add(main, "div", { "class": "call" });
          add(row, "b", {}, c.symbol + " " + c.status + " " + c.now_pct + "%");
          button(row, "", "Copy", function () { return ix("copyCall", c.id); });
          button(row, "", "Watch", function () { return ix("watch", c.mint, { percent: 10, symbol: c.symbol }); });
          add(row, "a", { href: "/coin.html?ca=" + c.mint + "&app=1" }, "Details");
        });
      });
    },
    insights: function () {
      add(main, "h1", {}, "Insights");
      return Promise.all([json(FEED + "/data/sentiment.json"), json(FEED + "/data/news.json")]).then(function (r) {
        add(main, "p", {}, "Mood " + r[0].label + " " + r[0].score);
        r[1].items.forEach(function (n) { add(main, "p", {}, n.at.slice(0, 10) + " " + n.title); });
      });
    },
    coin: function () {
      var ca = q.get("ca") || "";
      return Promise.all([json(FEED + "/api/coin/token-ih.php?ca=" + encodeURIComponent(ca)), json(FEED + "/api/rating.php?mint=" + encodeURIComponent(ca))]).then(function (r) {
        add(main, "h1", {}, r[0].found ? r[0].name + " (" + r[0].symbol + ")" : "Unknown token");
        if (r[0].found) add(main, "p", {}, "$" + r[0].price + " · liquidity $" + r[0].liq + " · " + r[0].holders + " holders");
        if (r[1].r) add(main, "p", { id: "vibe-rating" }, "Vibe Check " + r[1].r.g + " " + r[1].r.n + " " + r[1].r.v);
        button(main, "coin-buy", "Buy", function () { location.href = "/swap.html?to=" + ca + "&app=1"; });
        button(main, "coin-alert", "Alert me at +20%", function () { return ix("alert", ca, r[0].price * 1.2, 0); });
        button(main, "coin-dca", "DCA", function () { return ix("dca", ca, r[0].symbol); });
      });
    },
    vibecheck: function () {
      var ca = q.get("ca") || "";
      add(main, "h1", {}, "Vibe Check");
      if (ca) return json(FEED + "/api/rating.php?mint=" + encodeURIComponent(ca)).then(function (r) {
        add(main, "p", { id: "vibe-rating" }, r.r ? r.r.g + " " + r.r.n + " " + r.r.v + " " + r.r.fl.join("; ") : "Unknown token");
      });
    },
    tx: function () {
      add(main, "h1", {}, "Transaction");
      return json(RPC, { jsonrpc: "2.0", id: 1, method: "getTransaction", params: [q.get("sig") || "", { encoding: "jsonParsed", maxSupportedTransactionVersion: 0 }] }).then(function (r) {
        add(main, "pre", {}, r.error ? r.error.message : r.result ? "slot " + r.result.slot + " fee " + r.result.meta.fee + " " + (r.result.meta.err ? "failed" : "ok") : "not found");
      });
    },
    pay: function () {
      add(main, "h1", {}, "Pay");
      var to = add(main, "input", { id: "pay-to", value: q.get("to") || "" }), amt = add(main, "input", { id: "pay-amount", value: q.get("amount") || "" });
      button(main, "pay-link", "Make link", function () { return "solana:" + to.value + "?amount=" + amt.value; });
    },
    help: function () {
      add(main, "h1", {}, "Help");
      add(main, "p", { id: "contact" }, "Nothing is signed until you approve it in the app.");
      button(main, "help-sign", "Sign a test message", function () { return window.vibe.signMessage("Vibe help check " + Date.now()).then(function (s) { return "Signed " + s; }); });
    },
    themes: function () {
      add(main, "h1", {}, "Themes");
      var panel = add(main, "div", { "data-opts-panel": "theme" }), tabs = add(panel, "div", { "class": "opts-switcher" });
      add(tabs, "button", { "class": "opts-tab", type: "button" }, "Theme");
      add(panel, "p", { "data-vibe-gallery-status": "" });
      add(panel, "div", { "data-vibe-gallery-board": "" });
      var mine = add(panel, "div", { id: "opts-theme-add" });
      window.VibePackKit = {
        install: function (buffer, name, id) {
          var packs = JSON.parse(localStorage.getItem("vibe-theme-packs") || "[]").filter(function (p) { return p.id !== id; });
          packs.push({ id: id, name: name, bytes: buffer.byteLength });
          localStorage.setItem("vibe-theme-packs", JSON.stringify(packs));
          return Promise.resolve(id);
        },
        refresh: function () {
          mine.replaceChildren();
          JSON.parse(localStorage.getItem("vibe-theme-packs") || "[]").forEach(function (p) {
            button(mine, "", p.name, function () {
              localStorage.setItem("vibe-theme-pack", p.id); document.documentElement.setAttribute("data-theme", "pack:" + p.id);
              window.dispatchEvent(new Event("vibe-site-opts"));
            }).setAttribute("data-theme", "pack:" + p.id);
          });
        }
      };
      window.VibePackKit.refresh();
    }
  };
  Promise.resolve().then(views[page] || views.index).catch(function (e) { status("Could not load: " + (e && e.message || e)); });
})();
