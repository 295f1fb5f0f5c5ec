package net.ixleria.app.ui

// TEMPORARY (lead's scaffolding, removed before the end of the session): empty stand-ins for the
// composables and helpers that issues 7 and 8 write. Whoever writes the real one deletes its line
// here. Nothing in this file may remain when the work is done.

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.io.File
import net.ixleria.app.data.VibeNet
import net.ixleria.app.wallet.FollowMan
import net.ixleria.app.wallet.GalleryPack
import net.ixleria.app.wallet.WalletModel

@Composable fun BackdropContent(model: WalletModel) { VibeAppPaddingContent(model, PaddingValues()) }
@Composable fun LockScreen(model: WalletModel) {}
@Composable fun PasswordScreen(model: WalletModel) {}
@Composable fun WebScreen(model: WalletModel, modifier: Modifier) {}
fun openX(context: Context, model: WalletModel, url: String) {}
fun openPopup(view: WebView, target: Uri, model: WalletModel) {}
fun netOnline(context: Context): Boolean = true
fun blocked(): WebResourceResponse = WebResourceResponse("text/plain", "utf-8", null)
@Composable fun SignalPage(model: WalletModel) {}
@Composable fun FollowBoard(loading: Boolean, error: String?, calls: List<FollowMan.Call>, onToken: (FollowMan.Call) -> Unit, onBuy: (FollowMan.Call) -> Unit) {}
@Composable fun SignalCallContent(model: WalletModel, call: VibeNet.SignalCall) {}
@Composable internal fun <T> rememberLoad(key: Any?, load: suspend () -> T): Async<T> = Async()
@Composable fun SwapPage(model: WalletModel) {}
@Composable fun InsightsScreen(model: WalletModel) {}
@Composable fun ExplorerPage(model: WalletModel) {}
@Composable fun TokenScreen(model: WalletModel) {}
