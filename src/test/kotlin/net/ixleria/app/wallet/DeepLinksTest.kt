/*
 * Checks how raw link strings become routes. AppRoutes.parse maps custom-scheme, https and solana:
 * links to Open, Connect, Pay or Rejected. HomeLinks rewrites site pages to their in-app form and
 * reads the token from them. PhraseInput splits pasted recovery phrases. Each test feeds literal
 * inputs and compares them with exact expected values.
 */
package net.ixleria.app.wallet

import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Deep links, pay links and pasted phrases, as AppRoutes, PayLinks, HomeLinks and PhraseInput read them. */
class DeepLinksTest {
    private val addr = "9W959DqEETiGZocYWCQPaJ6sBmUzgfxXfqGeTEdp3aQP"
    private val mint = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"
    /**
     * Query values are URL-encoded so that a nested URL, with its own ? and &, survives as a
     * single u= parameter.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    @Test
    fun openLinksCarryTheirPage() {
        val page = "https://appsite.example/wallet.html?app=1"
        // A plain wallet page yields no native target, hence null as the second field.
        assertEquals(AppRoutes.Route.Open(page, null), AppRoutes.parse("ixleria://app/open?u=" + enc(page)))
        // The form MainActivity wraps a notification target in.
        val coin = "https://appsite.example/coin.html?ca=$mint&app=1"
        // The https host gives the same Open route. For a coin page, its ca= value also comes back
        // as Native.Token.
        assertEquals(
            AppRoutes.Route.Open(coin, AppRoutes.Native.Token(mint)),
            AppRoutes.parse("https://wallet-app.example/app/open?u=" + enc(coin)),
        )
    }

    @Test
    fun connectLinkCarriesTheOrigin() {
        assertEquals(
            AppRoutes.Route.Connect("https://coins.example"),
            AppRoutes.parse("ixleria://app/connect?origin=" + enc("https://coins.example")),
        )
    }

    @Test
    fun payLinksParseToPay() {
        // The label parameter does not appear in the expected Request, while message fills its
        // last field.
        assertEquals(
            AppRoutes.Route.Pay(PayLinks.Request(addr, "1.5", mint, "Lunch")),
            AppRoutes.parse("solana:$addr?amount=1.5&spl-token=$mint&label=Shop&message=Lunch"),
        )
        // A link built by PayLinks.httpsLink parses back. The "SOL" argument becomes a null mint,
        // and the & inside the message is restored intact.
        assertEquals(
            AppRoutes.Route.Pay(PayLinks.Request(addr, "0.25", null, "rent & fees")),
            AppRoutes.parse(PayLinks.httpsLink(addr, "0.25", "SOL", "rent & fees")),
        )
    }

    @Test
    fun linksWithUserInfoOrForeignPagesAreRejected() {
        // User info before the host is rejected both as a direct link and inside an open link, and
        // so is an open link to a host other than the app's site.
        assertTrue(AppRoutes.parse("https://me@appsite.example/wallet.html") is AppRoutes.Route.Rejected)
        assertTrue(AppRoutes.parse("ixleria://app/open?u=" + enc("https://me@appsite.example/")) is AppRoutes.Route.Rejected)
        assertTrue(AppRoutes.parse("ixleria://app/open?u=" + enc("https://elsewhere.example/")) is AppRoutes.Route.Rejected)
    }

    @Test
    fun sitePagesRewriteToTheirInAppForm() {
        // token.html is rewritten to coin.html with app=1 appended. tokenMint finds ca regardless
        // of where it sits among the parameters.
        assertEquals("https://appsite.example/coin.html?ca=$mint&app=1", HomeLinks.rewrite("https://appsite.example/token.html?ca=$mint"))
        assertEquals(mint, HomeLinks.tokenMint("https://appsite.example/coin.html?app=1&ca=$mint"))
        assertTrue(HomeLinks.homeRoot("https://appsite.example/"))
    }

    @Test
    fun pastedPhraseSplitsIntoWords() {
        // The input mixes case, adds leading and trailing blanks, and uses newlines, tabs and a
        // double space. It must still give exactly 12 lowercased words, so no empty entries are
        // kept.
        val words = PhraseInput.split(" Abandon ability able\nabout above absent\tabsorb  abstract absurd abuse access accident \n")
        assertEquals(12, words.size)
        assertEquals("abandon", words.first())
    }
}
