/*
 * Draws the page that matches the model's current screen and lays any open sheets over it. The
 * lock and password screens take the whole canvas and stop there. Every other screen sits in a
 * padded column that has a swipe handler, an optional status line, a backup prompt and a weighted
 * box. That box holds the page and then its popups. All state is read from WalletModel, and
 * buttons and sheets write back to it through its methods or flags, so each change there redraws
 * this router.
 */
package net.ixleria.app.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.WalletModel

/**
 * The padding argument is applied only to the column, so the lock and password screens drawn
 * before it ignore those insets.
 */
@Suppress("ModifierNotUsedAtRoot")
@Composable
internal fun ScreenRouter(model: WalletModel, padding: PaddingValues) {
    // Locked or password prompt owns the whole canvas, no bar.
    if (model.screen == Screen.Lock || model.screen == Screen.Password) {
        if (model.screen == Screen.Lock) LockScreen(model) else PasswordScreen(model)
        // Returning here means no column, swipe handler, status line or overlay is composed while
        // one of these two screens is showing.
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .pointerInput(Unit) {
                // With Unit as the key, the block starts once and does not restart on
                // recomposition. total lives inside that block and is reset at each drag start, so
                // it sums only the current drag.
                var total = 0f
                detectHorizontalDragGestures(
                    onDragStart = { total = 0f },
                    onDragEnd = {
                        when {
                            // Drag deltas are in pixels and are summed over the whole drag. For
                            // example, moves of -60 and -70 give -130, which passes -110 and calls
                            // swipeScreen(1). A 90 px drag either way calls nothing.
                            total < -110f -> model.swipeScreen(1)   // left: next tab
                            total > 110f -> model.swipeScreen(-1)   // right: back
                        }
                    },
                    onHorizontalDrag = { _, delta -> total += delta },
                )
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // One slim status line.
        model.message?.let {
            // Shown on every non-lock screen whenever message is non-null. On Fatal the same text
            // is also the body of the page.
            Text(
                it,
                color = Paper,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            )
        }
        // Backup nudge: 3-word check nudge
        if (model.backupNudge && model.approval == null) {
            // The nudge is hidden whenever an approval is pending, and it returns once approval is
            // null again if backupNudge is still set.
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(
                    "Back up the recovery phrase. Re-enter 3 words. You can dismiss this.",
                    color = Paper,
                )
                TextButton(onClick = { model.startBackupVerify() }) { Text("Check my backup") }
                TextButton(onClick = { model.dismissBackupNudge() }) { Text("Not now") }
            }
        }
        // weight(1f) gives this box the height left after the status line and nudge. Children of a
        // Box draw in order, so the page comes first and each later sheet is drawn over the ones
        // before it.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when (model.screen) {
                Screen.Loading -> Text(
                    "Opening the vault…",
                    color = Muted,
                    modifier = Modifier.padding(20.dp),
                )
                Screen.Tour -> TourScreen(model)
                Screen.Welcome -> WelcomeScreen(model)
                Screen.Backup -> BackupScreen(model)
                Screen.Confirm -> ConfirmScreen(model)
                Screen.Import -> ImportScreen(model)
                Screen.Fatal -> Text(
                    model.message ?: "The wallet refused to start.",
                    color = Danger,
                    modifier = Modifier.padding(20.dp),
                )
                Screen.Password -> PasswordScreen(model)
                // Already drawn full-canvas above.
                Screen.Lock -> {}
                Screen.Home -> HomeScreen(model)
                // Only Signal, Swap, Explorer and Settings are wrapped in MotionPage. The other
                // pages are called directly.
                Screen.Signal -> MotionPage { SignalPage(model) }
                Screen.Swap -> MotionPage { SwapPage(model) }
                Screen.Insights -> InsightsScreen(model)
                Screen.Explorer -> MotionPage { ExplorerPage(model) }
                Screen.Token -> TokenScreen(model)
                Screen.History -> HistoryScreen(model)
                Screen.Article -> ArticleScreen(model)
                Screen.Receive -> ReceiveScreen(model)
                Screen.Reclaim -> ReclaimScreen(model)
                Screen.Settings -> MotionPage { SettingsScreen(model) }
                Screen.Web -> WebScreen(model, Modifier.fillMaxSize())
                // Both outcomes go through finishScan: the scanned value on success and null on
                // cancel.
                Screen.Scan -> ScanScreen(
                    onResult = { model.finishScan(it) },
                    onCancel = { model.finishScan(null) },
                )
                Screen.Copy -> CopyTradingScreen(model)
                Screen.CopyLog -> CopyLogScreen(model)
                Screen.Request -> RequestScreen(model)
                Screen.Pay -> PayScreen(model)
                Screen.Dca -> DcaScreen(model)
                Screen.Themes -> ThemesScreen(model)
                Screen.Sites -> SitesScreen(model)
                Screen.Wallets -> WalletsScreen(model)
                Screen.Pnl -> PnlScreen(model)
                Screen.Contacts -> ContactsScreen(model)
                Screen.Activity -> ActivityScreen(model)
                Screen.Check -> CheckScreen(model)
                Screen.Help -> HelpScreen(model)
                Screen.Reveal -> RevealScreen(model)
            }
            // Popups are laid over the current page, never replacing it.
            if (model.sendOpen && model.approval == null) {
                // Closing clears sendOpen. If an approval arrives while sendOpen is still true,
                // the sheet only hides and comes back when approval clears.
                SendSheet(model) { model.sendOpen = false }
            }
            // Checked in this order, so the avatar menu draws above the approval sheet when both
            // are open.
            if (model.approval != null) ApprovalSheet(model)
            if (model.connectRequest != null) ConnectSheet(model)
            if (model.menuOpen) AvatarMenu(model)
            if (model.searchOpen) SearchSheet(model)
            // The coach card is only shown over the web page.
            if (model.coachOpen && model.screen == Screen.Web) CoachCard(model)
            if (model.fingerprintOffer != null) FingerprintStep(model)
            if (model.changelogOpen) ChangelogSheet { model.changelogOpen = false }
            // Changelog and update sheets close by clearing their own flags here. TxStatus,
            // composed after them, draws above every other sheet in the box.
            if (model.updateOpen) UpdateSheet(model) { model.updateOpen = false }
            // Floating status of a sent transaction; tap opens it in the explorer.
            model.txTrack?.let { tx ->
                TxStatus(tx, model.address, model.settings.receiptAddress,
                    onExplorer = { model.openExplorer(tx.signature) },
                    onClose = { model.dismissTxTrack() })
            }
        }
    }
}
