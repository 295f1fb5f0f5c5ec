/*
 * Holds the help tour steps and FAQ entries as English text and serves them by string key, with
 * translation lookup and a text search over the FAQ. The English map is built from the step and
 * FAQ lists when the object initializes. Steps are keyed by their list position and FAQ entries by
 * their id, and both `line` and `search` read that map. `line` resolves a key to English, keeps
 * the listed safety keys in English, and otherwise asks HelpI18n for the phone language before
 * falling back. `search` filters FAQ entries by running each question and answer through `line`,
 * so its results follow the same language rules.
 */
package net.ixleria.app.wallet

/**
 * In-app help: the tour steps and the FAQ.
 *
 * English lives here and is keyed by "step.N.title", "step.N.body", "q.<id>" and "a.<id>";
 * [line] serves a translation when one exists and falls back to English for every other tag
 * and for the registered safety lines.
 */
object HelpGuide {

    /** Where "Still stuck?" lands. */
    const val SUPPORT_URL = "https://appsite.example/help.html#contact"

    /**
     * A tour step stores only its text. Its translation keys come from its index in steps, not
     * from anything kept in the step itself.
     */
    data class Step(val title: String, val body: String)
    /**
     * The id forms the "q.<id>" and "a.<id>" keys, so ids must stay unique. With a duplicate id,
     * the later entry's text overwrites the earlier one's in the English map, and both entries
     * then resolve to that later text. The section is matched by search as stored, with no
     * translation.
     */
    data class Faq(val id: String, val section: String, val question: String, val answer: String)

    /** Keys that are always shown in English, whatever the phone language. */
    private val safety = setOf(
        "q.seed", "a.seed", "q.vault", "a.vault", "q.source", "a.source",
        "q.lost", "a.lost", "q.backup", "a.backup", "q.lock", "a.lock", "q.fees", "a.fees",
        "step.0.title", "step.0.body", "step.2.title", "step.2.body",
    )

    /**
     * Order matters here because step keys are "step.N" by position. The safety set's "step.0" and
     * "step.2" cover the phrase-backup step and the send-and-fees step only while they sit at
     * those indices. Inserting or moving a step shifts which step stays in English and which
     * translation attaches to which step.
     */
    val steps = listOf(
        Step(
            "Back up the phrase",
            "Write the recovery phrase on paper and keep it offline. Never share it. Vibe will never ask for it, in the app or in a message.",
        ),
        Step(
            "Receive SOL",
            "Receive shows this phone's address and a QR code. Funds sent to that address arrive here. Copy clears the clipboard after 30 seconds.",
        ),
        Step(
            "Send and fees",
            "Check the address and the amount, then approve. A send needs a little SOL for the network fee. The form still opens if the balance is empty.",
        ),
        Step(
            "Swap",
            "Swap asks Jupiter for a quote. Slippage starts at 0.5%, with 1% as the other choice. Open the token's Vibe Check score before you continue. Nothing moves until you approve.",
        ),
        Step(
            "Vibe Man and Signal",
            "Signal shows automated Vibe Man calls that passed a quality gate. Follow Vibe Man is off until you turn it on. Buy the same only opens a swap. Nothing is copied or signed until you approve. Not financial advice.",
        ),
        Step(
            "Vibe Check and listings",
            "Vibe Check is a grade and a score out of 100 from appsite.example, plus any warning flags. Open Vibe Check to load a fresh one. A new listing on Signal is not a call and not an endorsement.",
        ),
        Step(
            "Reclaim rent",
            "Empty token accounts can return their rent. Reclaim lists them. If there are none, it says so. Closing one still needs your approval.",
        ),
        Step(
            "Themes and gallery",
            "Options → Theme imports a zip you made. Gallery is the one-tap list from appsite.example. A theme zip is colors and pictures only. Never put a phrase or password in it.",
        ),
        Step(
            "NFTs",
            "The NFTs button on the wallet opens the NFT page on appsite.example. It does not sign anything by itself.",
        ),
        Step(
            "Alerts and quiet hours",
            "Instant alerts are push for releases, news, and digests, and only after you turn them on. Quiet hours still hold the notification.",
        ),
        Step(
            "Practice mode",
            "Practice is labeled on the swap screen. It does not sign real transactions. It is not a recommendation.",
        ),
        Step(
            "Link an account",
            "Sign-in uses a wallet message. That signature does not move funds. If a page asks you to approve a transfer in order to log in, reject it.",
        ),
        Step(
            "Lock and fingerprint",
            "The password unlocks the vault. Fingerprint is optional and pauses after missed tries. Face unlock is not used.",
        ),
    )

    /**
     * This list must be initialized before english, which reads it, because Kotlin runs object
     * property initializers in declaration order. Its order is also the order in which search
     * returns matches.
     */
    val faqs = listOf(
        Faq(
            "seed", "Safety", "Will support ask for my recovery phrase?",
            "No. We never ask for your recovery phrase, private keys, or password, and support does not message you first. Anyone who does is a scammer.",
        ),
        Faq(
            "vault", "Safety", "Where do my keys live?",
            "In the vault on this phone. A website can ask for a signature, but it cannot open the vault. You approve each signature.",
        ),
        Faq(
            "source", "Safety", "Is the app open source?",
            "The vault is open source under GPL-3.0. This Android app is not that vault. There is no official VIBE token.",
        ),
        Faq(
            "lost", "Safety", "I lost my recovery phrase. Can you restore it?",
            "No. Nobody at Vibe can recover a lost phrase. Do not send it to anyone, including support.",
        ),
        Faq(
            "vibeman", "Vibe Man", "Who is Vibe Man?",
            "Vibe Man scans new Solana coins and only posts the ones that pass a quality gate. Borderline coins go to review instead of being called. Calls are informational, not advice. Vibe Man does not take paid calls and does not message you first.",
        ),
        Faq(
            "follow", "Vibe Man", "What does Follow Vibe Man do?",
            "The switch is off until you turn it on. Buy the same only opens a swap for that mint. Nothing is copied or signed until you approve. Not financial advice.",
        ),
        Faq(
            "recap", "Vibe Man", "What is the weekly recap?",
            "After the first week, the phone can send one note about your Vibe Check streak. It is not advice. The site leaderboard ranks swap volume, not profit, and has no prizes.",
        ),
        Faq(
            "check", "Vibe Check", "What does a Vibe Check score mean?",
            "The phone loads a public grade and a score out of 100 from appsite.example, plus a short line and any warning flags. A clean report is not a green light. Check the mint yourself.",
        ),
        Faq(
            "check-how", "Vibe Check", "How is a Vibe Check computed?",
            "The grade and score are computed on appsite.example, not on this phone. At a high level the site looks at safety signals such as authorities, liquidity, and risk flags. This phone only shows what that check returns.",
        ),
        Faq(
            "check-run", "Vibe Check", "How do I run a fresh Vibe Check?",
            "Open Vibe Check from Settings, or open the token. The phone asks appsite.example again and shows the grade, the score, the summary, and the warning flags. A day counts toward your streak when that check opens.",
        ),
        Faq(
            "listings", "Listings", "What is a new listing?",
            "Signal shows new listings from appsite.example with a Vibe Check badge. A listing means the coin can be found. It is not a Vibe Man call, not an audit, and not an endorsement. Listings on the Explorer are free and cannot be bought.",
        ),
        Faq(
            "signal", "Signal", "What is the Signal tab?",
            "Signal lists automated Vibe Man calls that passed the quality gate, plus new listings. Each call is tracked from the price when it was posted. Opening Buy still asks you to approve. Past calls are not a promise.",
        ),
        Faq(
            "buy", "Signal", "Does one-tap Buy or Sell sign for me?",
            "No. Buy and Sell open the swap or the sell page with the mint filled in. You still review and approve. Take profit is 20% above the shown price and the stop is 10% below it. Those are fixed marks, not a recommendation.",
        ),
        Faq(
            "alerts", "Alerts", "How do alerts, the digest, and quiet hours work?",
            "Instant alerts are push for releases, news, and digests, and only after you turn them on. The digest can be instant, hourly, or daily. Quiet hours still hold the buzz. Price checks run about every 15 minutes. They can be late.",
        ),
        Faq(
            "push", "Alerts", "When does the phone ask to send notifications?",
            "Not at first launch. Instant alerts asks when you turn it on, or after the tour if you already chose them. The channel is named Vibe Wallet.",
        ),
        Faq(
            "swap", "Swap", "How do swaps and slippage work?",
            "Swap asks Jupiter for a quote. Slippage starts at 0.5%, and you can pick 1%. A Vibe fee of 0.5% is included on every swap. Quotes can move, a swap can fail, and a failed try can still cost a network fee. You approve before anything is signed.",
        ),
        Faq(
            "mood", "Swap", "What is Market Mood?",
            "A score on the wallet and on Insights, built from exchange, onchain, and market data. It is a read on the market right now, not a forecast and not a signal to trade. That data can be late or wrong.",
        ),
        Faq(
            "news", "Swap", "Where is the news?",
            "Insights loads the public news list from appsite.example. You can filter it to the network, your holdings, or your favorites. It is not a recommendation.",
        ),
        Faq(
            "practice", "Practice", "What is practice mode?",
            "Practice is labeled on the swap screen and starts at 10 play SOL. It blocks real signing, except the account sign-in message. It is not a recommendation.",
        ),
        Faq(
            "streak", "Practice", "What are streaks and badges?",
            "A day counts when you open a token's Vibe Check. Buy shows Checked Vibe Check first if you opened that mint's check today. The weekly note includes the streak. It is not advice.",
        ),
        Faq(
            "receipt", "Portfolio", "What is a trade receipt?",
            "A confirmed send can share a picture of the trade. Your address is left off unless you turn on the receipt address in Settings.",
        ),
        Faq(
            "pnl", "Portfolio", "What does estimated from receipt price mean?",
            "Profit and loss uses the price on the receipt when this phone does not have a purchase price. It is an estimate for the lots on this phone, not a tax figure. Other linked wallets are counted only when the account returns their addresses. Their lots are not on this phone.",
        ),
        Faq(
            "explorer", "Portfolio", "What does Explorer do?",
            "Explorer looks up an address, a signature, a mint, or a .sol name on this phone's cluster. A .sol name is resolved through appsite.example, then the address is looked up.",
        ),
        Faq(
            "signin", "Account", "How do I link an account?",
            "Settings asks you to sign a plain message. That signature does not move funds and nothing goes on chain. Reject any login that wants a transfer.",
        ),
        Faq(
            "themes", "Themes", "How do themes and the gallery work?",
            "Theme imports a zip you made. Gallery is the one-tap list from appsite.example. The zip is art and colors. Never put a phrase or a password in it.",
        ),
        Faq(
            "nfts", "Themes", "Do NFTs need my keys?",
            "No. The NFTs button opens the NFT page on appsite.example. Opening it does not sign anything.",
        ),
        Faq(
            "reclaim", "Wallet", "What is reclaim?",
            "Empty token accounts lock a little SOL as rent. Reclaim lists those accounts. If there are none, it says nothing to reclaim. Closing one still needs your approval.",
        ),
        Faq(
            "receive", "Wallet", "How do I receive SOL?",
            "Open Receive from the wallet. It shows the address and a QR code. Share or copy from that screen.",
        ),
        Faq(
            "fees", "Wallet", "Why does Send mention fees when I have no SOL?",
            "The network fee is paid in SOL. The send form still opens. It says you do not have enough SOL for fees until the balance can cover one.",
        ),
        Faq(
            "lock", "Wallet", "How do lock and fingerprint work?",
            "The password always opens the vault. Fingerprint is optional. Face unlock is not used, including on Samsung phones.",
        ),
        Faq(
            "backup", "Wallet", "How do I back up?",
            "Write the recovery phrase on paper during setup. If you lose the phrase and the phone, the funds cannot be restored. Do not photograph it or put it in cloud notes.",
        ),
        Faq(
            "language", "Wallet", "Can I read this help in another language?",
            "Help follows the phone language when a translation exists. Amounts, addresses, and vault safety warnings stay in English.",
        ),
    )

    /** Translation for [language] when one exists; English for every other tag; the key itself when unknown. */
    fun line(language: String, key: String): String {
        // A key with no English entry comes back unchanged before any language or safety check. A
        // mistyped key therefore shows as its raw key text rather than failing.
        val en = english[key] ?: return key
        // Safety keys return before the language tag is even parsed. For example, "q.seed" asked
        // for in "de" still gives the English question.
        if (key in safety) return en
        // Only the primary subtag counts, and case is ignored. For example, "pt-BR" becomes "pt",
        // "EN-us" becomes "en", and a blank tag becomes "en".
        val code = language.lowercase().substringBefore('-').ifBlank { "en" }
        // English needs no translation lookup, so it returns the map value directly.
        if (code == "en") return en
        // A null from HelpI18n falls back to English key by key. A partly translated language
        // therefore shows a mix of its own text and English.
        return HelpI18n.of(code, key) ?: en
    }

    /** Matches the query against the section name and the question and answer in [language]. */
    fun search(query: String, language: String = "en"): List<Faq> {
        // Surrounding spaces are dropped and case is folded, so " FEE " becomes "fee". Kotlin's
        // lowercase() uses invariant-locale rules, so the result does not depend on the phone's
        // locale.
        val q = query.trim().lowercase()
        // An empty or whitespace-only query skips filtering and returns the whole faqs list in its
        // declared order.
        if (q.isBlank()) return faqs
        // Each test is a plain substring match against the section name, and against the question
        // and answer as line returns them for the language. For example, "fee" includes the swap
        // entry through its answer and the fees entry through its question. Safety entries are
        // always matched against their English text, since line never translates them.
        return faqs.filter { f ->
            f.section.lowercase().contains(q) ||
                line(language, "q.${f.id}").lowercase().contains(q) ||
                line(language, "a.${f.id}").lowercase().contains(q)
        }
    }

    /**
     * This map is declared after steps and faqs so both lists are already set when the builder
     * runs. Moving it above them would make the builder read uninitialized lists during object
     * initialization.
     */
    private val english: Map<String, String> = buildMap {
        // "title" is not in the safety set, so it can be served translated.
        put("title", "Help & FAQ")
        // "contact" is also outside the safety set, so it can be translated too.
        put("contact", "Still stuck? Contact support")
        // The index i becomes part of the key, which ties each step's translations to its position
        // in steps.
        steps.forEachIndexed { i, s ->
            put("step.$i.title", s.title)
            // The title and body of a step share the same index, so "step.3.title" and
            // "step.3.body" always describe the same step.
            put("step.$i.body", s.body)
        }
        // Each FAQ adds two keys. If an id repeats, the later entry's put replaces the earlier
        // value for that key.
        faqs.forEach { f ->
            put("q.${f.id}", f.question)
            // The answer key mirrors the question key, so line and search can build both from the
            // same id.
            put("a.${f.id}", f.answer)
        }
    }
}
