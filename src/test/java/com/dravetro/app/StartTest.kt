/*
 * The start: Robolectric, the program's host here, launches the activity that the manifest's
 * launcher intent names and prints the texts of the first screen. With no vault that screen is
 * the onboarding screen. The README's start command runs this class alone.
 */
package com.dravetro.app

import android.app.Activity
import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherIntentOpensOnboardingWhenNoVaultExists() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<Activity>(intent).use {
            val texts = screenTexts(compose)
            texts.forEach(::println)
            assertTrue(texts.contains(context.getString(R.string.onboarding_welcome)))
        }
    }
}

/** Every text that the screen's semantics tree holds, in tree order, dialogs included. */
fun screenTexts(rule: ComposeTestRule): List<String> {
    rule.waitForIdle()
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach(::walk)
    }
    rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return texts
}
