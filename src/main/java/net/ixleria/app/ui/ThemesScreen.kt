/*
 * Shows the theme picker, where the user chooses a built-in color, picks a gallery pack or imports
 * a zip theme. ThemesScreen holds the search text and connects WalletModel state and actions to
 * the stateless ThemesBody. ThemesBody filters both lists with one normalized query and lays
 * everything out in a single LazyColumn. ColorChip and GalleryThumb each draw one entry. The
 * gallery is refreshed once when the screen enters composition, and an import runs on the IO
 * dispatcher in a scope tied to this screen.
 */
package net.ixleria.app.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ixleria.app.wallet.GalleryPack
import net.ixleria.app.wallet.WalletModel

/** The theme gallery: built-in colors, gallery packs, and zip import. */
@Composable
fun ThemesScreen(model: WalletModel) {
    // The query is held with remember only, so it starts empty again each time the screen enters
    // composition.
    var query by remember { mutableStateOf("") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Imports a `.zip` theme pack chosen from the device.
    val pickZip = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A document URI may have no last path segment, so "theme.zip" is passed to importThemeZip
        // as the name hint in that case.
        val hint = uri.lastPathSegment ?: "theme.zip"
        // The scope comes from rememberCoroutineScope, so leaving the screen cancels an import
        // that is still running.
        scope.launch(Dispatchers.IO) { importThemeZip(context, uri, model, hint) }
    }

    // The Unit key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { model.refreshGallery() }

    ThemesBody(
        query = query,
        onQuery = { query = it },
        selectedId = model.look.id,
        packs = model.gallery,
        offline = model.themeOffline,
        loading = model.themeLoading,
        busy = model.themeBusy,
        note = model.themeNote,
        onColor = { model.pickBuiltin(it) },
        onPack = { model.pickPack(it) },
        onImport = { pickZip.launch(arrayOf("application/zip", "application/octet-stream")) },
        onBack = { model.back() },
    )
}

/** Stateless body of the themes screen. */
@Composable
fun ThemesBody(
    query: String,
    onQuery: (String) -> Unit,
    selectedId: String,
    packs: List<GalleryPack>,
    offline: Boolean,
    loading: Boolean = false,
    busy: Boolean,
    note: String?,
    onColor: (String) -> Unit,
    onPack: (GalleryPack) -> Unit,
    onImport: () -> Unit = {},
    onBack: () -> Unit,
    thumb: @Composable (GalleryPack) -> Unit = { GalleryThumb(it) },
) {
    // The query is normalized once for both filters; for example "  Ocean " becomes "ocean".
    val q = query.trim().lowercase()
    // A blank query keeps every built-in look; otherwise ids are matched as they are, without
    // lowercasing them.
    val colors = VibeLooks.builtin.filter { q.isBlank() || it.id.contains(q) }
    // A pack is kept if its lowercased name, description or creator, or its raw id, contains the
    // query; for example "dark" keeps a pack named "Midnight Dark".
    val shown = packs.filter { p ->
        q.isBlank() ||
            p.name.lowercase().contains(q) ||
            p.description.lowercase().contains(q) ||
            p.creator.lowercase().contains(q) ||
            p.id.contains(q)
    }
    Column(Modifier.fillMaxSize().background(ink)) {
        TextButton(onClick = onBack) { Text("Back to settings", color = muted) }
        Text(
            "Themes",
            color = paper,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = MaterialTheme.typography.headlineLarge.fontFamily,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        Text(
            "The themes.example gallery, plus the built-in colors.",
            color = muted,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
        // Search filters both the built-in colors and the gallery packs.
        BasicTextField(
            value = query,
            onValueChange = onQuery,
            textStyle = TextStyle(color = paper, fontSize = 16.sp),
            cursorBrush = SolidColor(brass),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(panel)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            decorationBox = { inner ->
                if (query.isEmpty()) Text("Search themes", color = muted)
                inner()
            },
        )
        // This banner only reflects the offline flag; the pack list below is drawn from packs
        // either way.
        if (offline) {
            Text("Offline. Showing the saved theme list.", color = muted, modifier = Modifier.padding(horizontal = 16.dp))
        }
        // The status line appears while busy or when the note has text, and a non-null note is
        // shown in place of "Applying…".
        if (busy || note.isNullOrBlank().not()) {
            Text(
                note ?: "Applying…",
                color = brass,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        // The order of items is the colors header, the chip row, the gallery header, the import
        // button, an optional status message, the pack cards and a bottom spacer.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Text(
                    "COLORS",
                    color = muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(vertical = 6.dp, horizontal = 4.dp),
                )
            }
            // All chips sit in one lazy item with their own horizontal scroll, so every matching
            // color is composed together.
            item {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                ) {
                    // Built-in looks and packs are both compared against the same selectedId, so
                    // at most one entry of either kind shows as selected when ids differ.
                    colors.forEach { look ->
                        ColorChip(look, selected = look.id == selectedId, onColor = onColor)
                    }
                }
            }
            item {
                Text(
                    "GALLERY",
                    color = muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(vertical = 6.dp, horizontal = 4.dp),
                )
            }
            item {
                TextButton(onClick = onImport) { Text("Import a theme (.zip)", color = brass) }
            }
            when {
                // The loading text replaces the list only while no packs exist yet; once packs are
                // present, filtered results show even during loading.
                loading && packs.isEmpty() -> item { Text("Loading themes…", color = muted, modifier = Modifier.padding(8.dp)) }
                // This branch covers an empty filtered result, whether or not any packs were
                // loaded.
                shown.isEmpty() -> item {
                    Text(
                        when {
                            // Packs exist but none match, for example the query "zzz" against a
                            // non-empty gallery.
                            packs.isNotEmpty() -> "No themes match that search."
                            // No packs and offline means there is no saved list to show.
                            offline -> "No saved themes yet."
                            else -> "No themes in the gallery yet."
                        },
                        color = muted,
                        modifier = Modifier.padding(8.dp),
                    )
                }
            }
            // Keying by id keeps per-item state, such as the remembered thumbnail, attached to its
            // pack when the list changes; ids must be unique, because lazy lists reject duplicate
            // keys.
            items(shown, key = { it.id }) { pack ->
                val selected = pack.id == selectedId
                // The selected pack gets a brass border and the others a panel-colored one, and a
                // tap anywhere on the card calls onPack.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .border(2.dp, if (selected) brass else panel, RoundedCornerShape(16.dp))
                        .clickable { onPack(pack) },
                ) {
                    // The thumb slot defaults to GalleryThumb, and callers can supply a different
                    // composable.
                    thumb(pack)
                }
            }
            // This spacer adds 24dp of room after the last card.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/**
 * Draws one built-in look as a circle filled with its accent, with an accent2 ring when selected
 * and a surface-colored ring otherwise, above its id; a tap reports the look's id.
 */
@Composable
private fun ColorChip(look: VibeLook, selected: Boolean, onColor: (String) -> Unit) {
    Column(
        modifier = Modifier.clickable { onColor(look.id) },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(look.accent)
                .border(2.dp, if (selected) look.accent2 else look.surface, CircleShape),
        )
        Text(look.id, color = muted, fontSize = 11.sp)
    }
}

/**
 * Loads and shows a pack's image. The bitmap state and the effect are both keyed on pack.id, so a
 * new id clears the old image and restarts loading. galleryFile runs on the IO dispatcher. If it
 * returns null or decoding fails, bitmap stays null and nothing is drawn.
 */
@Composable
private fun GalleryThumb(pack: GalleryPack) {
    val context = LocalContext.current
    var bitmap by remember(pack.id) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(pack.id) {
        val file = withContext(Dispatchers.IO) { galleryFile(context, pack) }
        bitmap = file?.let { BitmapFactory.decodeFile(it.absolutePath)?.asImageBitmap() }
    }
    // Crop scales the image to fill the card box and cuts off whatever overflows.
    bitmap?.let { Image(bitmap = it, contentDescription = pack.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
}
