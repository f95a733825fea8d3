/*
 * Keeps vault content out of screenshots, screen recordings and the recent-apps thumbnail: activity
 * windows get FLAG_SECURE, and dialogs use properties whose secure policy is on.
 */
package com.dravetro.app.core.security

import android.app.Activity
import android.view.WindowManager
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy

object SecurityWindowHelper {

    /**
     * Dialog properties for any dialog that shows secrets.
     */
    val secureDialogProperties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn)

    /**
     * Marks the activity's window as secure; call before content is set.
     */
    fun enforceSecureWindow(activity: Activity) {
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }
}
