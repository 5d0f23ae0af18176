/*
 * Keeps the theme mode by name in the settings preferences and applies it. currentThemeMode reads
 * it, giving AUTO for a missing or unknown name. saveThemeMode stores and applies the mode, and
 * recreates the screen when the app theme changes.
 */
package code.name.tingzaobaocom.util.theme

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import code.name.tingzaobaocom.R

private const val KEY_THEME_MODE = "theme_mode"

private fun prefs(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

/** The kept theme mode, AUTO until one is chosen. */
fun currentThemeMode(context: Context): ThemeMode =
    ThemeMode.entries.firstOrNull { it.name == prefs(context).getString(KEY_THEME_MODE, null) } ?: ThemeMode.AUTO

/** Keeps mode and applies it. */
fun saveThemeMode(context: Context, mode: ThemeMode) {
    // Read before the write so the later comparison sees the old theme: going from DARK to BLACK
    // keeps night mode on, so only this check recreates the screen.
    val theme = themeOf(context)
    prefs(context).edit().putString(KEY_THEME_MODE, mode.name).apply()
    applyThemeMode(context)
    // AppCompat recreates the screen only when the night mode changes, and DARK and BLACK share
    // one, so a new theme recreates it here (a device merges the two requests into one).
    if (themeOf(context) != theme) (context as? Activity)?.recreate()
}

/** The app's theme for the kept mode: BLACK has black window and surfaces. */
fun themeOf(context: Context): Int =
    if (currentThemeMode(context) == ThemeMode.BLACK) R.style.Theme_TingZaoBao_Black else R.style.Theme_TingZaoBao

/** Applies the kept mode: LIGHT is day, DARK and BLACK are night, AUTO follows the system. */
fun applyThemeMode(context: Context) = AppCompatDelegate.setDefaultNightMode(
    when (currentThemeMode(context)) {
        ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
        ThemeMode.DARK, ThemeMode.BLACK -> AppCompatDelegate.MODE_NIGHT_YES
        ThemeMode.AUTO -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }
)
