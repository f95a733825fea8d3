/*
 * Holds one parsed autofill field: its id, username or password role, focus, current text and
 * hints.
 */
package com.dravetro.app.service

import android.view.autofill.AutofillId

data class AutofillFieldNode(
    val autofillId: AutofillId,
    val isUsername: Boolean,
    val isPassword: Boolean,
    val isFocused: Boolean,
    val currentValue: String? = null,
    val hint: String? = null,
    val idEntry: String? = null,
    val isEditableText: Boolean = false,
)
