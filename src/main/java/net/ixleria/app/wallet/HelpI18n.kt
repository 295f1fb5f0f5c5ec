/*
 * Supplies translated help-page strings through a two-level lookup: a language code picks one
 * inner map and an entry key picks one string within it, and a miss at either level yields null.
 * The caller keeps its own English text and uses it whenever the lookup misses. The set of
 * language codes matches the outer keys of the table, so membership there tells whether a language
 * has any translation, though not whether a given key exists. Coverage differs by language, so a
 * key present for one code may be absent for another.
 */
package net.ixleria.app.wallet

/**
 * Translated help-page text, keyed by language code and then by entry key ("title", "contact",
 * "q.*" questions and "a.*" answers).
 */
object HelpI18n {

    /** Languages that have a help table. */
    val codes: Set<String> = setOf("es", "pt", "zh", "ja", "fr", "de", "vi", "ko")

    /**
     * The help text for [key] in [language], or null if that language or key has no entry, so the
     * caller can fall back to its own English string.
     */
    fun of(language: String, key: String): String? = tables[language]?.get(key)

    /**
     * Outer keys must match the entries in codes exactly, because the lookup is case-sensitive and
     * strips no region, so "es-MX" or "ES" misses entirely. Inner tables hold different subsets:
     * es has title, contact and the vibeman, follow, nfts, reclaim and receive pairs; pt and zh
     * have title, contact, vibeman, nfts and receive; ja, fr and de stop after vibeman and nfts;
     * vi and ko have only title, contact and vibeman. For example, of("pt", "a.receive") returns
     * the Portuguese answer, while of("ja", "a.receive") returns null and the caller shows
     * English. Each vibeman answer ends with the same English disclaimer sentence. A new language
     * belongs both here and in codes, and each question key should come with its answer key so a
     * page never shows one without the other.
     */
    private val tables: Map<String, Map<String, String>> = mapOf(
        "es" to mapOf("title" to "Ayuda y preguntas", "contact" to "¿Sigues atascado? Contacta con soporte", "q.vibeman" to "¿Quién es Vibe Man?", "a.vibeman" to "Vibe Man revisa monedas nuevas de Solana y solo publica las que pasan un control de calidad. Las dudosas van a revisión. Las llamadas informan, no son consejo. Not financial advice.", "q.follow" to "¿Qué hace Follow Vibe Man?", "a.follow" to "El interruptor está apagado hasta que lo enciendes. Buy the same solo abre un swap. Nada se copia ni se firma hasta que lo apruebas. Not financial advice.", "q.nfts" to "¿Los NFT necesitan mis claves?", "a.nfts" to "No. El botón NFTs abre la página de NFT en app-site.example. Abrirla no firma nada.", "q.reclaim" to "¿Qué es reclaim?", "a.reclaim" to "Las cuentas de token vacías retienen un poco de SOL como renta. Reclaim las lista. Si no hay ninguna, lo dice. Cerrar una sigue pidiendo tu aprobación.", "q.receive" to "¿Cómo recibo SOL?", "a.receive" to "Abre Receive en la cartera. Muestra la dirección y un código QR. Comparte o copia desde esa pantalla."),
        "pt" to mapOf("title" to "Ajuda e perguntas", "contact" to "Ainda preso? Fale com o suporte", "q.vibeman" to "Quem é o Vibe Man?", "a.vibeman" to "O Vibe Man olha moedas novas na Solana e só publica as que passam no controle de qualidade. As duvidosas vão para revisão. As chamadas informam, não são conselho. Not financial advice.", "q.nfts" to "NFTs precisam das minhas chaves?", "a.nfts" to "Não. O botão NFTs abre a página de NFT em app-site.example. Abrir não assina nada.", "q.receive" to "Como recebo SOL?", "a.receive" to "Abra Receive na carteira. Ela mostra o endereço e um QR. Compartilhe ou copie nessa tela."),
        "zh" to mapOf("title" to "帮助与常见问题", "contact" to "还是卡住了？联系支持", "q.vibeman" to "Vibe Man 是谁？", "a.vibeman" to "Vibe Man 查看新的 Solana 币，只公布通过质量检查的。边缘的会送去复核。这些呼叫只是信息，不是建议。Not financial advice.", "q.nfts" to "NFT 需要我的密钥吗？", "a.nfts" to "不需要。NFTs 按钮打开 app-site.example 上的 NFT 页面。打开本身不会签名。", "q.receive" to "如何接收 SOL？", "a.receive" to "在钱包里打开 Receive。它显示地址和二维码。在那个屏幕上复制或分享。"),
        "ja" to mapOf("title" to "ヘルプと質問", "contact" to "まだ困っていますか？サポートへ", "q.vibeman" to "Vibe Man とは？", "a.vibeman" to "Vibe Man は新しい Solana のコインを見て、品質チェックを通ったものだけを出します。境界のものは確認に回します。呼び出しは情報であり、助言ではありません。Not financial advice.", "q.nfts" to "NFT に鍵は必要ですか？", "a.nfts" to "いいえ。NFTs ボタンは app-site.example の NFT ページを開きます。開くだけでは署名しません。"),
        "fr" to mapOf("title" to "Aide et questions", "contact" to "Toujours bloqué ? Contacter le support", "q.vibeman" to "Qui est Vibe Man ?", "a.vibeman" to "Vibe Man regarde les nouvelles pièces Solana et ne publie que celles qui passent un contrôle de qualité. Les cas limites partent en revue. Les appels informent, ce n'est pas un conseil. Not financial advice.", "q.nfts" to "Les NFT ont-ils besoin de mes clés ?", "a.nfts" to "Non. Le bouton NFTs ouvre la page NFT sur app-site.example. L'ouvrir ne signe rien."),
        "de" to mapOf("title" to "Hilfe und Fragen", "contact" to "Immer noch fest? Support kontaktieren", "q.vibeman" to "Wer ist Vibe Man?", "a.vibeman" to "Vibe Man prüft neue Solana-Coins und veröffentlicht nur die, die eine Qualitätsprüfung bestehen. Grenzfälle gehen in die Prüfung. Aufrufe informieren, sie sind kein Rat. Not financial advice.", "q.nfts" to "Brauchen NFTs meine Schlüssel?", "a.nfts" to "Nein. Der NFTs-Knopf öffnet die NFT-Seite auf app-site.example. Das Öffnen signiert nichts."),
        "vi" to mapOf("title" to "Trợ giúp và câu hỏi", "contact" to "Vẫn kẹt? Liên hệ hỗ trợ", "q.vibeman" to "Vibe Man là ai?", "a.vibeman" to "Vibe Man xem các coin Solana mới và chỉ đăng những coin qua kiểm tra chất lượng. Coin sát ngưỡng được đưa đi xem lại. Lời gọi chỉ là thông tin, không phải lời khuyên. Not financial advice."),
        "ko" to mapOf("title" to "도움말과 질문", "contact" to "아직 막혔나요? 지원팀에 문의", "q.vibeman" to "Vibe Man은 누구인가요?", "a.vibeman" to "Vibe Man은 새 Solana 코인을 보고 품질 검사를 통과한 것만 올립니다. 애매한 것은 검토로 갑니다. 호출은 정보이며 조언이 아닙니다. Not financial advice.")
    )
}
