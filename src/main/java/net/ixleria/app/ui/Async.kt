package net.ixleria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loading state for an asynchronously loaded value. */
internal data class Async<T>(
    val loading: Boolean = false,
    val value: T? = null,
    val error: String? = null,
)

/** Runs [load] on the IO dispatcher, again whenever [key] changes; a failure becomes the error text. */
@Composable
internal fun <T> rememberLoad(key: Any?, load: suspend () -> T): Async<T> {
    var state by remember(key) { mutableStateOf(Async<T>(loading = true)) }
    LaunchedEffect(key) {
        state = try { Async(value = withContext(Dispatchers.IO) { load() }) } catch (e: Exception) { Async(error = e.message ?: "Could not load.") }
    }
    return state
}
