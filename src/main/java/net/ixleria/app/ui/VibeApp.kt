package net.ixleria.app.ui

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import net.ixleria.app.push.VibePushHost
import net.ixleria.app.ui.shell.AppDock
import net.ixleria.app.ui.shell.VibeBottomBar
import net.ixleria.app.ui.shell.VibeShell
import net.ixleria.app.wallet.AutoLock
import net.ixleria.app.wallet.HomeLinks
import net.ixleria.app.wallet.Polish
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.SolanaRpc
import net.ixleria.app.wallet.TradeReceipt
import net.ixleria.app.wallet.WalletModel

/**
 * The root app surface, themed by the model's VibeLook.
 */
@Composable
fun VibeApp(model: WalletModel) {
    // Let the model follow the system dark mode whenever it or the follow-system setting changes.
    val systemDark = isSystemInDarkTheme()
    LaunchedEffect(systemDark, model.followSystem) { model.applySystem(systemDark) }
    VibeTheme(look = model.look) {
        // Re-applied after every composition so look and secure-screen changes take effect at once.
        val view = LocalView.current
        SideEffect {
            val context = view.context
            val window = (context as? Activity)?.window
            window?.statusBarColor = model.look.bg.toArgb()
            window?.navigationBarColor = model.look.bg.toArgb()
            if (window != null) {
                val controller = WindowCompat.getInsetsController(window, view)
                controller.isAppearanceLightStatusBars = model.look.light
                controller.isAppearanceLightNavigationBars = model.look.light
            }
            // FLAG_SECURE keeps the window out of screenshots and the recents thumbnail while the
            // model asks for a secure screen. On API 33+ recents screenshots are also turned off.
            if (model.secureScreen) window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            // setRecentsScreenshotEnabled exists on Activity only from API 33.
            if (Build.VERSION.SDK_INT >= 33) {
                (view.context as? Activity)?.setRecentsScreenshotEnabled(!model.secureScreen)
            }
            // Tapjacking: drop touches delivered while another app's window is over this one.
            view.filterTouchesWhenObscured = true
        }

        // Track the process moving between foreground and background.
        DisposableEffect(Unit) {
            val observer = object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) { model.onForeground() }
                override fun onStop(owner: LifecycleOwner) { model.onBackground() }
            }
            // Adding an observer to a lifecycle that is already started replays the missed events,
            // so onForeground fires at registration when the app is already visible.
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
            // Without removal, each time this effect re-enters, another observer would stay on the
            // process-wide lifecycle and double the foreground and background calls.
            onDispose { ProcessLifecycleOwner.get().lifecycle.removeObserver(observer) }
        }

        // Enroll every held address for push after each unlock.
        val appContext = LocalContext.current.applicationContext
        // Runs on every switch to unlocked, and at first composition if already unlocked. It is
        // skipped while locked.
        LaunchedEffect(model.sessionLocked) {
            if (!model.sessionLocked) {
                VibePushHost.enrollAllAddresses(
                    appContext, model.allAddressList, allowMint = true
                )
            }
        }

        // Re-enroll the active address when it changes while unlocked.
        LaunchedEffect(model.address, model.sessionLocked) {
            // On unlock this effect and the full enrollment above both run.
            if (!model.sessionLocked) model.enrollAddress()
        }
        // Push permission is handled against the hosting activity when the model asks for it.
        val pushHost = LocalContext.current as? Activity
        // The request is skipped when the context is not an Activity.
        LaunchedEffect(model.askPush) {
            if (model.askPush && pushHost != null) VibePushHost.reconcile(pushHost, allowMint = false)
        }

        // Re-check for an app update while unlocked on Home.
        LaunchedEffect(model.pendingUpdate, model.sessionLocked, model.screen) {
            // The effect also reruns when pendingUpdate changes, but nothing is checked while
            // locked or away from Home.
            if (model.sessionLocked || model.screen != Screen.Home) return@LaunchedEffect
            model.checkForUpdate()
        }

        // Arm the auto-lock countdown while unlocked; stop it the moment the session seals.
        LaunchedEffect(model.sessionLocked, model.autoLockChoice) {
            // A new auto-lock delay restarts this effect, so the countdown is re-armed with the
            // new value while unlocked.
            if (model.sessionLocked) AutoLock.stop() else AutoLock.start(model.scope, model.settings.autoLockMs) {
                model.lock("auto-locked after ${AutoLock.minutesLabel(model.settings.autoLockMs)}")
            }
        }

        // Back behavior. Dialogs and overlays close first; when nothing else closes, the first back
        // arms exit-confirm and the second one exits.
        val activity = LocalContext.current as? Activity
        // Only a back that does nothing else arms this flag. Any other back clears it, so two
        // backs must come in a row to exit.
        var exitArmed by remember { mutableStateOf(false) }
        BackHandler(enabled = true) {
            // Branch order is the close priority. A pending signature or connect request is always
            // rejected before any sheet, menu or page moves.
            when {
                // A staged signature is never approved by a stray back gesture: back always rejects.
                model.approval != null -> { model.rejectApproval(); exitArmed = false }
                model.connectRequest != null -> { model.rejectConnect(); exitArmed = false }
                model.sendOpen -> { model.sendOpen = false; exitArmed = false }
                model.menuOpen -> { model.menuOpen = false; exitArmed = false }
                model.searchOpen -> { model.searchOpen = false; exitArmed = false }
                model.coachOpen && model.screen == Screen.Web -> { model.dismissCoach(); exitArmed = false }
                // The share sheet is global state, so it is closed here rather than through the
                // model.
                ShareSheet.showing -> { ShareSheet.showing = false; exitArmed = false }
                model.screen == Screen.Web ->
                    // Resolve an open web modal first; otherwise go back in the page history.
                    WebNav.dismissModal { closed ->
                        when {
                            // A modal was resolved by this back, so it counts as an action and
                            // disarms exit.
                            closed -> exitArmed = false
                            !WebNav.goBack() -> {
                                    // No history left: return Home unless this is the home root,
                                    // where the exit-confirm applies.
                                    if (!HomeLinks.homeRoot(model.webStartUrl)) {
                                        model.openHome(); exitArmed = false
                                    } else if (!exitArmed) { exitArmed = true; model.message = "Press back again to exit" }
                                    else { activity?.finish() }
                                }
                            else -> exitArmed = false
                        }
                    }
                else -> { val before = model.screen; model.back()
                    // Nothing changed and not on the lock screen: arm exit-confirm, exit on the
                    // second back.
                    if (model.screen == before && model.screen != Screen.Lock) {
                        if (!exitArmed) { exitArmed = true; model.message = "Press back again to exit" }
                        else activity?.finish()
                    } else exitArmed = false }
            }
        }

        VibeBackdrop {
            AppScaffold(model)
        }
    }
}

/** The scaffold around the router: the site's dock under the web page, the tab bar under the
 *  native tabs, no bar anywhere else. */
@Composable
fun AppScaffold(model: WalletModel) {
    Scaffold(
        containerColor = Color.Transparent,
        bottomBar = {
            if (model.screen == Screen.Web) AppDock(HomeLinks.dockLabel(model.webStartUrl), model::openDock)
            else if (model.screen in VibeShell.tabs) VibeBottomBar(model)
        },
    ) { padding -> ScreenRouter(model, padding) }
}

/** Fades and slides a page in; skipped when the user asked for reduced motion. */
@Composable
internal fun MotionPage(content: @Composable () -> Unit) {
    val view = LocalView.current
    val look = LocalVibeLook.current
    val allowed = VibeFeel.motionAllowed(view.context, look.reducedMotion)
    // The start values are remembered once, from whether motion was allowed at first composition.
    val alpha = remember { Animatable(if (allowed) 0f else 1f) }
    val offset = remember { Animatable(if (allowed) 16f else 0f) }
    LaunchedEffect(allowed) {
        if (!allowed) return@LaunchedEffect
        // animateTo suspends, so the fade finishes before the slide starts: 280 ms + 280 ms = 560
        // ms in all.
        alpha.animateTo(1f, animationSpec = tween(280))
        offset.animateTo(0f, animationSpec = tween(280))
    }
    Box(
        modifier = Modifier.graphicsLayer { this.alpha = alpha.value; translationY = offset.value },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/** Transaction status overlay: Pending, Confirmed or Failed, with the explorer link and, on a
 *  confirmation, a springed badge and a share button. Motion is gated on reduced motion. */
@Composable
internal fun TxStatus(track: Polish.TxTrack, address: String, includeAddress: Boolean, onExplorer: () -> Unit, onClose: () -> Unit) {
    val view = LocalView.current
    val motion = VibeFeel.motionAllowed(view.context, LocalVibeLook.current.reducedMotion)
    val pop = remember { Animatable(if (motion && track.state == "confirmed") 0.2f else 1f) }
    // Keyed on the state string, so the confirm or reject sound plays once per state change, not
    // on every recomposition.
    LaunchedEffect(track.state) {
        if (track.state == "confirmed") VibeFeel.play(view, "confirm")
        if (track.state == "failed") VibeFeel.play(view, "reject")
        if (motion && track.state == "confirmed") {
            // The start value 0.2 is only applied when the overlay opens already confirmed.
            // Snapping here replays the pop when a pending track turns confirmed later.
            pop.snapTo(0.2f)
            // A damping ratio below 1 lets the badge overshoot past full size before it settles at
            // 1.
            pop.animateTo(1f, animationSpec = spring(dampingRatio = 0.45f, stiffness = 380f))
        }
    }
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xCC0A0A0A)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp)
                .background(panel, RoundedCornerShape(22.dp)).padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (track.state == "confirmed") {
                Text(
                    "V",
                    modifier = Modifier.graphicsLayer { scaleX = pop.value; scaleY = pop.value }
                        .clip(RoundedCornerShape(16.dp)).background(vibeButtonBrush)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = ink, fontWeight = FontWeight.ExtraBold,
                )
            }
            // Any state other than "confirmed" or "failed" shows Pending.
            Text(when (track.state) { "confirmed" -> "Confirmed"; "failed" -> "Failed"; else -> "Pending" },
                color = paper, style = MaterialTheme.typography.titleLarge)
            Text(track.detail, color = muted, modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 16.dp))
            // A blank signature hides both the short form and the explorer link.
            if (track.signature.isNotBlank()) {
                Text(SolanaRpc.short(track.signature), color = paper)
                TextButton(onClick = onExplorer) { Text("Open in explorer") }
            }
            // Offer to share a receipt of a confirmed trade; the address is included only on request.
            if (track.state == "confirmed") {
                val context = LocalContext.current
                // The context is captured at composition and used when the button is tapped. The
                // address is passed every time, but the caption includes it only when
                // includeAddress is set.
                VibeButton(onClick = {
                    val cap = TradeReceipt.caption("Trade", "Vibe", includeAddress, address)
                    ReceiptImage.share(context, cap)
                }, modifier = Modifier.fillMaxWidth()) { Text("Share trade") }
            }
            VibeButton(onClick = onClose, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                Text("Done")
            }
        }
    }
}

/**
 * The optional "Unlock with fingerprint?" offer. Enable runs a biometric prompt that stores the offered
 * password with the biometric secret; Not now simply clears the offer.
 */
@Composable
internal fun FingerprintStep(model: WalletModel) {
    val ctx = LocalContext.current
    // The biometric helper needs a FragmentActivity. Under any other host, Enable does nothing.
    val host = ctx as? FragmentActivity
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xCC0A0A0A)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(24.dp).background(panel, RoundedCornerShape(22.dp)).padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Unlock with fingerprint?", color = paper, style = MaterialTheme.typography.titleLarge)
            Text(
                "Optional. The password still opens the vault after a reboot or five missed tries. Face unlock is not used.",
                color = muted, modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
            )
            VibeButton(onClick = {
                val pw = model.fingerprintOffer ?: return@VibeButton
                val activity = host ?: return@VibeButton
                promptBiometricEncrypt(
                    activity, model.biometricSecret, pw,
                    { model.clearFingerprintOffer(); model.message = "Fingerprint unlock is on." },
                    { msg -> model.message = msg },
                )
            }, modifier = Modifier.fillMaxWidth()) { Text("Enable and test") }
            // Not now only drops the offer and shows no prompt, so the password stays the only
            // unlock.
            TextButton(onClick = { model.clearFingerprintOffer() }, modifier = Modifier.fillMaxWidth()) { Text("Not now") }
        }
    }
}

/** First-run guide: one card per tab (signal / insights / swap / wallet), closed or advanced with the
 *  button. */
@Composable
internal fun CoachCard(model: WalletModel) {
    val steps = listOf(
        "Signal" to "Vibeman's calls live on this tab. A new call can also notify your phone.",
        "Insights" to "Market mood and the heat of the tape sit here.",
        "Swap" to "Jupiter quotes the route. Nothing moves until you approve it.",
        "Wallet" to "Balances, receive, and send. The keys stay in the vault.",
    )
    // coerceIn clamps an out-of-range coachStep onto a real card: 7 shows "Wallet" and -1 shows
    // "Signal", so a stale step never throws.
    val s = steps[model.coachStep.coerceIn(steps.indices)]
    Box(modifier = Modifier.fillMaxSize().background(Color(0xCC0A0A0A)), contentAlignment = Alignment.BottomCenter) {
        Column(
            modifier = Modifier.padding(16.dp).background(panel, RoundedCornerShape(22.dp)).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(s.first, color = paper, style = MaterialTheme.typography.titleLarge)
            Text(s.second, color = muted, modifier = Modifier.padding(top = 6.dp, bottom = 12.dp))
            VibeButton(onClick = { model.dismissCoach() }, modifier = Modifier.fillMaxWidth()) {
                // "Done" appears from the last index (3) up. Both labels call dismissCoach, so
                // whether a step advances or closes is decided by the model.
                Text(if (model.coachStep >= steps.lastIndex) "Done" else "Next")
            }
        }
    }
}
