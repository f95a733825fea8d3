/*
 * A reusable popUpTo configuration that also removes the destination named in popUpTo.
 */
package com.dravetro.app.presentation

import androidx.navigation.PopUpToBuilder

object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(p1: PopUpToBuilder) {
        p1.inclusive = true
    }
}
