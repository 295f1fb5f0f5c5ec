/*
 * Runs a five-page welcome tour and provides a small mascot-with-message row. TourScreen drives a
 * HorizontalPager over the fixed pages list, and the pager's current page picks the highlighted
 * dot and decides whether the bottom area shows Next or the closing choices. Those closing choices
 * depend on whether model.address is empty: with no address the user can create, import or open
 * help, otherwise open the wallet or help. The create, import, skip and open-wallet paths call
 * finishTour on the WalletModel, and the help buttons call openHelpFromTour instead. VibeeLine is
 * a separate row that other screens can reuse.
 */
package net.ixleria.app.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.ixleria.app.R
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.WalletModel

/**
 * List order sets the page order, and the list length sets the page count, the number of dots and
 * which page counts as last. Adding a page therefore adds a dot and moves the closing buttons to
 * the new final page.
 */
private val pages = listOf(
    TourPage(
        kicker = "Hey, I'm Vibee",
        title = "Welcome to the Vibe Network.",
        body = "Home, Signal, Swap, Insights, and Explorer are on this phone. " +
            "I'll show you the short version.",
    ),
    TourPage(
        kicker = "On this phone",
        title = "Your keys stay here.",
        body = "I never see them. They do not leave this device.",
    ),
    TourPage(
        kicker = "Write it down",
        title = "Your secret phrase is the backup.",
        body = "Nobody from Vibe will ever ask for it. Not me, not support, not a message.",
    ),
    TourPage(
        kicker = "You decide",
        title = "Every signature gets your approval.",
        body = "I show you what a transaction does. You approve it. " +
            "Nothing else can tap yes for you.",
    ),
    TourPage(
        kicker = "Five tabs",
        title = "Swap sits in the middle.",
        body = "Signal, Insights, and Explorer read the network here. " +
            "I'll be on the empty screens if you want company.",
    ),
)

/** Welcome tour — swipeable pager, Vibee mascot, dot indicators, finish CTA. */
@Composable
fun TourScreen(model: WalletModel) {
    // The pageCount lambda reads pages.size, so the pager and the dot row always agree on how many
    // pages exist. The remembered state keeps the current page across recompositions.
    val pager = rememberPagerState(initialPage = 0, pageCount = { pages.size })
    // animateScrollToPage is a suspend function and onClick is not, so the Next button launches it
    // in this composition-bound scope.
    val scope = rememberCoroutineScope()

    // Vibee mascot — gentle bounce.
    val infinite = rememberInfiniteTransition(label = "vibee")
    // dy runs from 0 to -10 over 900 ms and then back in reverse, forever. As a dp offset it lifts
    // the mascot up to 10 dp, because negative y is upward. Every page reads the same value, so
    // the mascots bounce in step.
    val dy by infinite.animateFloat(
        initialValue = 0f,
        targetValue = -10f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "bounce",
    )

    // SpaceBetween keeps the Skip row at the top and the controls at the bottom, and the pager
    // fills the space between them.
    Column(
        Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // Skip only calls finishTour. It does not start wallet creation or import, even when
            // no wallet exists yet.
            TextButton(onClick = { model.finishTour() }) {
                Text("Skip", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // weight(1f) gives the pager all the height that the Skip row and the bottom controls
        // leave over.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { index ->
            val p = pages[index]
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The same mascot drawable appears on every page. Only the text below it comes
                // from the page entry.
                Image(
                    painter = painterResource(R.drawable.vibee),
                    contentDescription = "Vibee, the Vibe mascot",
                    modifier = Modifier
                        .size(180.dp)
                        .offset(y = dy.dp)
                        .graphicsLayer { alpha = 0.98f },
                    contentScale = ContentScale.Fit,
                )
                Text(
                    p.kicker.uppercase(),
                    color = Mint,
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    p.title,
                    color = Paper,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
                Text(
                    p.body,
                    color = Muted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                )
            }
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                for (i in pages.indices) {
                    // The page the pager reports as current gets a 10 dp mint dot, and every other
                    // page gets a 7 dp dot.
                    val size = if (pager.currentPage == i) 10.dp else 7.dp
                    val color = if (pager.currentPage == i) Mint else Surface2
                    Box(
                        Modifier
                            .padding(4.dp)
                            .size(size)
                            .clip(CircleShape)
                            .background(color),
                    )
                }
            }

            // With five pages lastIndex is 4. Pages 0 to 3 show Next, and page 4 shows the closing
            // choices.
            if (pager.currentPage < pages.lastIndex) {
                VibeButton(
                    onClick = {
                        scope.launch {
                            // Next is only shown below lastIndex, so currentPage + 1 stays within
                            // range. On page 3, for example, this scrolls to page 4.
                            pager.animateScrollToPage(pager.currentPage + 1)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Next")
                }
            } else {
                // An empty address is the case where no wallet exists yet, so the user is offered
                // create or import instead of open.
                if (model.address.isEmpty()) {
                    // finishTour runs first, then startCreate(12), so the tour is closed before
                    // creation begins.
                    VibeButton(
                        onClick = {
                            model.finishTour()
                            model.startCreate(12)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Create a wallet")
                    }
                    // Screen.Import is assigned after finishTour returns, so this assignment is
                    // the last screen change made by this handler.
                    VibeGhostButton(
                        onClick = {
                            model.finishTour()
                            model.screen = Screen.Import
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("I already have one")
                    }
                    // Help does not call finishTour here. That is left to openHelpFromTour.
                    TextButton(
                        onClick = { model.openHelpFromTour() },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Have questions first? Open Help", color = Mint)
                    }
                } else {
                    // When an address already exists, finishing the tour is the only step needed
                    // to leave it.
                    VibeButton(
                        onClick = { model.finishTour() },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Open wallet")
                    }
                    TextButton(
                        onClick = { model.openHelpFromTour() },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Need help? Open Help", color = Mint)
                    }
                }
            }
        }
    }
}

/**
 * Small Vibee line: the mascot next to a short message; [guard] switches to the guard pose.
 */
@Composable
internal fun VibeeLine(words: String, guard: Boolean = false) {
    // The image has a fixed width and the text takes the remaining width, so long messages wrap
    // beside the mascot and do not push it off-screen.
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // guard only changes which drawable is shown. The size and content description are the
        // same for both poses.
        Image(
            painter = painterResource(
                if (guard) R.drawable.vibee_guard else R.drawable.vibee,
            ),
            contentDescription = "Vibee",
            modifier = Modifier.size(72.dp),
            contentScale = ContentScale.Fit,
        )
        Text(
            words,
            color = Paper,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
    }
}
