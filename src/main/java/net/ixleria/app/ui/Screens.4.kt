package net.ixleria.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.ixleria.app.wallet.SolanaRpc
import net.ixleria.app.wallet.WalletModel

/**
 * PullToRefreshBox is experimental Material3 API, so this opt-in is required to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(model: WalletModel) {
    PullToRefreshBox(
        isRefreshing = model.refreshing,
        onRefresh = { model.refresh() },
        modifier = Modifier.fillMaxSize(),
    ) {
        Column {
            // The warning stays until the phrase is either confirmed or explicitly skipped; either
            // flag alone hides it.
            if (!model.settings.backupConfirmed && !model.settings.backupSkipped) {
                Text(
                    "Back up the recovery phrase before you receive funds.",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = danger,
                )
            }
            SpecHome(model)
        }
    }
}

@Composable
internal fun accountsRow(model: WalletModel) {
    model.accounts.forEach { account ->
        TextButton(onClick = { if (!account.active) model.switchAccount(account.id) }) {
            Text((if (account.active) "● " else "") + account.name + "  " + SolanaRpc.short(account.address))
        }
    }
}
