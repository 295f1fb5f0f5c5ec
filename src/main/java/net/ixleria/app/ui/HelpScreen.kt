/*
 * Builds the wallet's help page as Compose UI. HelpScreen reads the chosen language from the
 * model, turns step and FAQ keys into text through HelpGuide, keeps the search text and the one
 * expanded FAQ id in saveable state, and passes everything to HelpBody. HelpBody only draws and
 * calls back, while HelpTipCard is a separate card with a dismiss button.
 */
package net.ixleria.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.ixleria.app.wallet.HelpGuide
import net.ixleria.app.wallet.WalletModel

@Composable
fun HelpScreen(model: WalletModel) {
    val context = LocalContext.current
    val lang = model.look.language
    // Both values use rememberSaveable, so the search text and the expanded answer survive
    // rotation and other configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    var openId by rememberSaveable { mutableStateOf<String?>(null) }

    val title = HelpGuide.line(lang, "title")
    // Only the count and index of HelpGuide.steps matter here, since each step's text is fetched
    // by key; the third step, with i = 2, reads "step.2.title" and "step.2.body".
    val steps = HelpGuide.steps.mapIndexed { i, s ->
        HelpGuide.Step(HelpGuide.line(lang, "step.$i.title"), HelpGuide.line(lang, "step.$i.body"))
    }
    // The matching FAQ entries get their question and answer in the chosen language.
    val faqs = HelpGuide.search(query, lang).map {
        // copy keeps each entry's id and section, so grouping and toggling still work after the
        // text is swapped.
        it.copy(
            question = HelpGuide.line(lang, "q.${it.id}"),
            answer = HelpGuide.line(lang, "a.${it.id}"),
        )
    }

    // Tapping the open FAQ again sets openId back to null, and tapping another one replaces it.
    // With openId "a", a tap on "a" closes it and a tap on "b" opens "b", so at most one answer is
    // shown.
    HelpBody(
        title = title,
        query = query,
        onQuery = { query = it },
        steps = steps,
        faqs = faqs,
        openId = openId,
        onToggle = { id -> openId = if (openId == id) null else id },
        onSupport = {
            // Only open the link if it points at the help site's own host.
            val uri = Uri.parse("https://wallet-help.example/help.html#contact")
            if (uri.host == "wallet-help.example") {
                // ACTION_VIEW passes the https URI to whatever app on the device handles web
                // links.
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        },
        onTipsAgain = { model.showTipsAgain() },
        onBack = { model.back() },
    )
}

/**
 * Holds no state of its own. Every value arrives as a parameter and every change goes out through
 * a callback, so the caller owns the query and the expanded id.
 */
@Composable
fun HelpBody(
    title: String,
    query: String,
    onQuery: (String) -> Unit,
    steps: List<HelpGuide.Step>,
    faqs: List<HelpGuide.Faq>,
    openId: String?,
    onToggle: (String) -> Unit,
    onSupport: () -> Unit,
    onTipsAgain: () -> Unit,
    onBack: () -> Unit,
) {
    // Padding comes after verticalScroll, so the 16dp inset scrolls along with the content instead
    // of staying fixed.
    Column(
        Modifier
            .fillMaxSize()
            .background(ink)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TextButton(onClick = onBack) { Text("Back") }
        Text(title, color = paper, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("We help with the app. We do not tell you what to buy or sell.", color = muted)

        Text("Getting started", color = paper, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
        steps.forEachIndexed { i, step ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The badge shows i + 1, so steps are numbered from one.
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(mint),
                    contentAlignment = Alignment.Center,
                ) { Text("${i + 1}", color = ink, fontWeight = FontWeight.Bold) }
                // weight(1f) gives the text column the width left after the 36dp badge, so long
                // bodies wrap beside it.
                Column(Modifier.weight(1f)) {
                    Text(step.title, color = paper, fontWeight = FontWeight.Bold)
                    Text(step.body, color = muted)
                }
            }
        }

        Text("FAQ", color = paper, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
        BasicTextField(
            value = query,
            onValueChange = onQuery,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(panel)
                .padding(14.dp),
            textStyle = TextStyle(color = paper, fontSize = 16.sp),
            cursorBrush = SolidColor(brass),
            decorationBox = { inner ->
                if (query.isEmpty()) Text("Search help", color = muted)
                inner()
            },
        )
        if (faqs.isEmpty()) Text("No answers match that.", color = muted)
        faqs.forEachIndexed { i, f ->
            if (i == 0 || f.section != faqs[i - 1].section) {
                Text(f.section, color = brass, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            }
            val open = openId == f.id
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(panel)
                    .clickable { onToggle(f.id) }
                    .padding(12.dp),
            ) {
                Text(f.question, color = paper, fontWeight = FontWeight.Bold)
                // The answer is only composed while its id matches openId.
                if (open) Text(f.answer, color = muted, modifier = Modifier.padding(top = 8.dp))
            }
        }

        TextButton(onClick = onSupport, modifier = Modifier.fillMaxWidth()) { Text("Contact support") }
        TextButton(onClick = onTipsAgain, modifier = Modifier.fillMaxWidth()) { Text("Show quick tips again") }
    }
}

/** Small tips card with a dismiss button. */
@Composable
fun HelpTipCard(text: String, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first. The outer 16dp padding sits outside the clipped panel as
    // a margin, and the inner 14dp sits inside it.
    Column(
        modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(panel)
            .padding(14.dp),
    ) {
        Text(text, color = paper)
        TextButton(onClick = onDismiss) { Text("Got it") }
    }
}
