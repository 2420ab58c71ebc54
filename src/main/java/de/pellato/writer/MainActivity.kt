package de.pellato.writer

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import de.pellato.writer.ui.PocketProseTheme
import de.pellato.writer.ui.isDark

class MainActivity : AppCompatActivity() {

    // What launched us: a share, search, a new note, or nothing.
    private val incoming = mutableStateOf<Incoming?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        if (savedInstanceState == null) {
            // a restored activity has already handled its launch intent
            incoming.value = Incoming.of(intent)
        }
        // Theme and prose settings are read inside composition, so changes recompose the whole
        // tree.
        val settings = Settings(this)
        setContent {
            val dark = isDark(settings.themeMode)
            // the status strip and the bottom nav sit over this app's own colors:
            // pin the bar icons to the theme, not to the system, which follows the
            // phone and not the app
            val view = LocalView.current
            // Runs after every successful composition, so a theme change also flips the bar icons.
            SideEffect {
                WindowCompat.getInsetsController(window, view).apply {
                    // Light bar icons ask for dark glyphs, so a dark theme needs them off.
                    isAppearanceLightStatusBars = !dark
                    isAppearanceLightNavigationBars = !dark
                }
            }
            PocketProseTheme(
                mode = settings.themeMode,
                fontId = settings.proseFont,
                sizeId = settings.proseSize,
                leadingId = settings.proseLeading,
            ) {
                // Pad the sides and the bottom to the safe drawing area; the top
                // inset is left to the content. The surface fills the background.
                val sheet = WindowInsets.safeDrawing
                    .only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
                Surface(color = MaterialTheme.colorScheme.background) {
                    // Consuming the padded insets stops content inside from padding for the same
                    // sides a second time.
                    Box(Modifier.windowInsetsPadding(sheet).consumeWindowInsets(sheet)) {
                        PocketProseApp(settings, incoming)
                    }
                }
            }
        }
    }

    // A new intent while the app is open replaces the pending one, if it asks for anything.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the latest intent instead of the one that first created
        // the activity.
        setIntent(intent)
        // A null result keeps the pending request, so an empty relaunch does not wipe a share the
        // app has not handled yet.
        Incoming.of(intent)?.let { incoming.value = it }
    }
}
