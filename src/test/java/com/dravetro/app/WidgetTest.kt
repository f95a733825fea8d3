/*
 * Issue 12's widget job: the host places the quick-access widget, whose update wires its buttons;
 * a tap on a button starts MainActivity, which after unlocking opens that button's screen.
 */
package com.dravetro.app

import android.appwidget.AppWidgetManager
import android.widget.Button
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.dravetro.app.widget.DravetroWidgetProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun lock() = lockVaultOnceOpen()

    @Test
    fun totpButtonOpensTheTwoFactorScreenAfterUnlocking() {
        createLockedVault()
        val widgets = shadowOf(AppWidgetManager.getInstance(appContext))
        val id = widgets.createWidget(DravetroWidgetProvider::class.java, R.layout.widget_dravetro_quick)
        val button = widgets.getViewFor(id).findViewById<Button>(R.id.widget_btn_totp)!!
        assertEquals(text(R.string.tab_totp), button.text.toString())
        button.performClick()

        val started = shadowOf(DravetroApp.instance).nextStartedActivity
        launchMain(started).use {
            compose.unlock()
            compose.waitForText(text(R.string.totp_title))
        }
    }
}
