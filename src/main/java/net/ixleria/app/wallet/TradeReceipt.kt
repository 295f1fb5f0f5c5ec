package net.ixleria.app.wallet

object TradeReceipt {
    const val LINK = "https://app.example/"

    /** Side and symbol, optionally the address on its own line, then the link. */
    fun caption(side: String, symbol: String, includeAddress: Boolean, address: String): String {
        val addr = if (includeAddress && address.isNotBlank()) "\n$address" else ""
        return "$side $symbol$addr\n$LINK"
    }
}
