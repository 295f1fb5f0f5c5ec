package net.ixleria.core

/**
 * What an off-chain message to be signed says: its text (or hex when it is not readable text),
 * and whether signing it is blocked.
 */
data class MessageView (
    var `blocked`: kotlin.Boolean,
    var `blockReason`: kotlin.String,
    var `text`: kotlin.String,
    var `showAsHex`: kotlin.Boolean,
    var `warning`: kotlin.String
)
