package net.ixleria.app.ui

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ixleria.app.wallet.GalleryPack
import net.ixleria.app.wallet.ThemeGallery
import net.ixleria.app.wallet.WalletModel

/** Reads the picked zip and installs it as a theme; [hint] names it. */
suspend fun importThemeZip(context: Context, uri: Uri, model: WalletModel, hint: String) {
    val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    withContext(Dispatchers.Main) {
        if (bytes == null) model.themeNote = "Couldn't read that file." else model.importZip(bytes, hint)
    }
}

/** The pack's cached thumbnail, fetched once when missing. */
fun galleryFile(context: Context, pack: GalleryPack): File? = ThemeGallery(context).ensureThumb(pack)
