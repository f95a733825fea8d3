/*
 * Hosts the Compose UI. It applies the user's chosen language to the context before creation and
 * relays resume, pause and touch events to the auto-lock manager. A target route from the
 * launching intent is passed down to DravetroApp.
 */
package com.dravetro.app.presentation

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.dravetro.app.DravetroApp
import com.dravetro.app.core.security.AutoLockManager
import com.dravetro.app.core.security.SecurityWindowHelper
import com.dravetro.app.core.util.LocaleHelper
import com.dravetro.app.ui.theme.DravetroTheme
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Read from DravetroApp on every access rather than stored in the activity.
     */
    private val autoLockManager: AutoLockManager
        get() = DravetroApp.autoLockManager

    override fun attachBaseContext(newBase: Context) {
        // The chosen language becomes the process default and the configuration's locale and
        // layout direction, so right-to-left languages mirror the layout. The activity then
        // resolves its resources through the wrapped context.
        val lang = LocaleHelper.getSelectedLanguage(newBase)
        val locale = Locale(lang)
        Locale.setDefault(locale)

        val config = newBase.resources.configuration
        config.setLocale(locale)
        config.setLayoutDirection(locale)

        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Enforce secure window BEFORE any nav graph or composable draws.
        SecurityWindowHelper.enforceSecureWindow(this)
        super.onCreate(savedInstanceState)
        // Null when the launching intent carries no "target_route" extra.
        val targetRoute = intent?.getStringExtra("target_route")
        setContent {
            DravetroTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    DravetroApp(targetRoute = targetRoute)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Foregrounded on resume and backgrounded on pause, so the manager sees each visibility
        // change in lifecycle order.
        autoLockManager.onAppForegrounded()
    }

    override fun onPause() {
        super.onPause()
        autoLockManager.onAppBackgrounded()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        autoLockManager.onUserInteraction()
    }
}
