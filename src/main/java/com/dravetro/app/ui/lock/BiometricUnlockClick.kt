/*
 * Starts biometric unlock from a click, passing the context to the view model only when it is a
 * FragmentActivity.
 */
package com.dravetro.app.ui.lock

import android.content.Context
import androidx.fragment.app.FragmentActivity

internal class BiometricUnlockClick(
    private val context: Context,
    private val viewModel: LockViewModel
) : () -> Unit {
    override fun invoke() {
        val activity = context as? FragmentActivity
        if (activity != null) {
            viewModel.unlockWithBiometric(activity)
        }
    }
}
