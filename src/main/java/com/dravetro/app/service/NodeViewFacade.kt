/*
 * Exposes a view node as read-only properties plus indexed children, so a view tree can be walked
 * through this interface.
 */
package com.dravetro.app.service

import android.view.autofill.AutofillId

/**
 * Normalized abstraction of the Android AssistStructure.ViewNode.
 */
interface NodeViewFacade {
    val autofillId: AutofillId?
    val idEntry: String?
    val idPackage: String?
    val webDomain: String?
    val autofillHints: Array<String>?
    val inputType: Int
    val visibility: Int
    val isFocused: Boolean
    val autofillValueText: String?
    val text: CharSequence?
    val hint: CharSequence?
    val htmlTag: String?
        get() = null
    /**
     * These defaults (null, empty map, 0) mean implementers override only what their source
     * provides.
     */
    val htmlAttributes: Map<String, String>
        get() = emptyMap()
    val className: String?
        get() = null
    val autofillType: Int
        get() = 0
    val contentDescription: CharSequence?
        get() = null

    fun getChildAt(index: Int): NodeViewFacade?
    val childCount: Int
}
