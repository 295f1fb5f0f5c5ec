/*
 * Pins OriginPolicy's decisions. decide sorts a URL into Allow, External or Block. originOf
 * reduces a URL to scheme, host and port. subresourceOk judges a page's fetches by the page host,
 * the request host, the path and the Accept header.
 */
package net.ixleria.app.wallet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OriginPolicyTest {
    @Test
    fun ownSitesOpenAndOthersLeaveOrAreBlocked() {
        // The boolean decides only where foreign https pages go: External when true, Block when
        // false. Plain http and user info before the host are blocked even when it is true.
        assertEquals(OriginPolicy.Decision.Allow, OriginPolicy.decide("https://appsite.example/?app=1", true))
        assertEquals(OriginPolicy.Decision.External, OriginPolicy.decide("https://elsewhere.example/", true))
        assertEquals(OriginPolicy.Decision.Block, OriginPolicy.decide("https://elsewhere.example/", false))
        assertEquals(OriginPolicy.Decision.Block, OriginPolicy.decide("http://appsite.example/", true))
        assertEquals(OriginPolicy.Decision.Block, OriginPolicy.decide("https://appsite.example@elsewhere.example/", true))
        assertNull(OriginPolicy.pageUrl("https://elsewhere.example/"))
    }

    @Test
    fun originsAreSchemeAndHost() {
        // The host is lowercased and its trailing dot dropped, and the path and query are
        // discarded.
        assertEquals("https://dapp.example", OriginPolicy.originOf("https://DApp.example./connect?x=1"))
        assertEquals("https://dapp.example:8443", OriginPolicy.originOf("https://dapp.example:8443/"))
        // Plain http has no origin at all, so null comes back.
        assertNull(OriginPolicy.originOf("http://dapp.example/"))
    }

    @Test
    fun subresourcesFollowThePage() {
        // From the app's own page, a zip under /themes/ on another host is allowed. An image
        // request is allowed by its Accept header, while a script from a foreign host is not.
        assertTrue(OriginPolicy.subresourceOk("appsite.example", "gallery.example", "/themes/neon.zip", "*/*"))
        assertTrue(OriginPolicy.subresourceOk("appsite.example", "cdn.elsewhere.example", "/logo.png", "image/webp,*/*"))
        assertFalse(OriginPolicy.subresourceOk("appsite.example", "cdn.elsewhere.example", "/x.js", "*/*"))
        // The rule follows the page, not the target: a foreign page may not load the app's own
        // script.
        assertFalse(OriginPolicy.subresourceOk("elsewhere.example", "appsite.example", "/app.js", "*/*"))
    }
}
