package net.ixleria.app.wallet

import org.json.JSONObject

/**
 * Jupiter request shapes with the Vibe fee of 0.5 % (50 basis points) that Settings says is
 * included on every swap. Mints and the taker arrive already URL-encoded.
 */
object SwapFee {
    const val FEE_BPS = 50

    fun quoteUrl(inputMint: String, outputMint: String, amount: String, slippageBps: Int): String =
        "https://lite-api.jup.ag/swap/v1/quote?inputMint=$inputMint&outputMint=$outputMint" +
            "&amount=$amount&slippageBps=$slippageBps&platformFeeBps=$FEE_BPS"

    fun orderUrl(inputMint: String, outputMint: String, amount: String, taker: String, slippageBps: Int): String =
        "https://lite-api.jup.ag/ultra/v1/order?inputMint=$inputMint&outputMint=$outputMint" +
            "&amount=$amount&taker=$taker&slippageBps=$slippageBps&referralFee=$FEE_BPS"

    /** The fallback swap request for a quote fetched through [quoteUrl]. */
    fun swapBody(quote: JSONObject, user: String): JSONObject =
        JSONObject().put("quoteResponse", quote).put("userPublicKey", user).put("wrapAndUnwrapSol", true)
}
