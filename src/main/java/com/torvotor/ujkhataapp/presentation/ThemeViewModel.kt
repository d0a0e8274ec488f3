/*
 * Reads and writes the light/dark choice in a Preferences DataStore file. Reads go from store.data
 * through map into the isDarkMode StateFlow. Writes go through toggleDarkMode, and DataStore then
 * emits again, so isDarkMode follows.
 */
package com.torvotor.ujkhataapp.presentation

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The delegate sits at top level so there is one DataStore for this file name in the process.
 */
private val Context.themeStore: DataStore<Preferences> by preferencesDataStore("ujkhata_theme")
private val DARK_MODE = booleanPreferencesKey("dark_mode")

/** Light/dark choice, kept in DataStore so it survives restarts. */
class ThemeViewModel(context: Context) : ViewModel() {

    // The application context is used so the store is not tied to the context passed in.
    private val store = context.applicationContext.themeStore

    /** False (light) until the stored preference is read. */
    val isDarkMode: StateFlow<Boolean> = store.data
        .map { it[DARK_MODE] ?: false }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    fun toggleDarkMode() {
        // The stored value is flipped inside edit rather than by reading isDarkMode. A toggle made
        // before the first read therefore still inverts what is stored.
        viewModelScope.launch { store.edit { it[DARK_MODE] = !(it[DARK_MODE] ?: false) } }
    }

    // A factory is needed because the constructor takes a Context, which the default ViewModel
    // factory cannot supply.
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ThemeViewModel(context) as T
    }
}
