/*
 * Gives animated onboarding content keyed by an integer a plain crossfade, usable wherever a
 * transition function of that scope is expected.
 */
package com.dravetro.app.ui.onboarding

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith

object OnboardingContentTransform : (AnimatedContentTransitionScope<Int>) -> ContentTransform {
    override fun invoke(animatedContent: AnimatedContentTransitionScope<Int>): ContentTransform {
        // The scope is ignored, so every step change uses the same fade.
        return fadeIn().togetherWith(fadeOut())
    }
}
