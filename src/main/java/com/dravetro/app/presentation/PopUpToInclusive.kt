/*
 * A reusable popUpTo configuration that also removes the destination named in popUpTo.
 */
package com.dravetro.app.presentation

import androidx.navigation.PopUpToBuilder

object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
