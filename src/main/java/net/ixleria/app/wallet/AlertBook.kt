package net.ixleria.app.wallet

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// On-device preferences store for alerts.

internal val Context.alertData: DataStore<Preferences> by preferencesDataStore(name = "vibe_alerts")
