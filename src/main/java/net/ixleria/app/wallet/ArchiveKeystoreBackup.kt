/*
 * Exposes keystore timestamped archiving as a suspend extension on WalletModel.
 */
package net.ixleria.app.wallet

internal suspend fun WalletModel.archiveKeystoreBackup() = keystore.archiveTimestamped()
