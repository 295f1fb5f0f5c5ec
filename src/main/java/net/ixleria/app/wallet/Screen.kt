/*
 * Enumerates the wallet's screens, one constant per screen, from Loading first through Fatal last.
 */
package net.ixleria.app.wallet

enum class Screen {
    Loading,
    Tour,
    Welcome, Backup, Confirm, Import, Password,
    Home, Signal, Swap, Insights, Explorer, Token, History, Article, Receive,
    Settings, Web, Reveal, Lock, Scan, Copy, CopyLog, Request, Pay, Dca,
    Themes, Reclaim, Help, Sites, Wallets, Pnl, Contacts, Activity, Check, Fatal
}
