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

@Composable fun SpecHome(model: WalletModel) {}
@Composable fun HistoryScreen(model: WalletModel) {}
@Composable fun ArticleScreen(model: WalletModel) {}
@Composable fun ScanScreen(onResult: (String?) -> Unit, onCancel: () -> Unit) {}
@Composable fun CopyTradingScreen(model: WalletModel) {}
@Composable fun CopyLogScreen(model: WalletModel) {}
@Composable fun RequestScreen(model: WalletModel) {}
@Composable fun PayScreen(model: WalletModel) {}
@Composable fun DcaScreen(model: WalletModel) {}
@Composable fun AvatarMenu(model: WalletModel) {}
@Composable fun SearchSheet(model: WalletModel) {}
@Composable fun MarkedQr(data: String) {}
fun shareReceive(context: Context, address: String) {}
suspend fun importThemeZip(context: Context, uri: Uri, model: WalletModel, hint: String) {}
fun galleryFile(context: Context, pack: GalleryPack): File? = null
fun passwordStrength(password: String): String = ""
