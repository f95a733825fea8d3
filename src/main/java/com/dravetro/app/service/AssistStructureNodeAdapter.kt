/*
 * Exposes an Android autofill view node through the NodeViewFacade interface so the same parsing
 * code can read it. Each property is read from the wrapped node every time it is accessed, and
 * nothing is cached. getChildAt wraps each child in a new adapter, so a walk over the facade
 * covers the whole node tree without copying it first.
 */
package com.dravetro.app.service

import android.app.assist.AssistStructure
import android.view.autofill.AutofillId

/** Wraps an [AssistStructure.ViewNode] for [NodeViewFacade]-based parsing. */
class AssistStructureNodeAdapter(private val node: AssistStructure.ViewNode) : NodeViewFacade {
    override val autofillId: AutofillId? get() = node.autofillId
    override val autofillHints: Array<String>? get() = node.autofillHints
    override val inputType: Int get() = node.inputType
    override val hint: CharSequence? get() = node.hint
    override val idEntry: String? get() = node.idEntry
    override val idPackage: String? get() = node.idPackage
    override val webDomain: String? get() = node.webDomain
    override val text: CharSequence? get() = node.text
    override val autofillValueText: String?
        get() = node.autofillValue?.takeIf { it.isText }?.textValue?.toString()
    override val isFocused: Boolean get() = node.isFocused
    override val visibility: Int get() = node.visibility
    override val childCount: Int get() = node.childCount
    /**
     * If the node returns a null child, this returns null instead of an adapter.
     */
    override fun getChildAt(index: Int): NodeViewFacade? =
        node.getChildAt(index)?.let { AssistStructureNodeAdapter(it) }

    @Suppress("DEPRECATION")
    override val className: String? get() = node.className
    override val autofillType: Int get() = node.autofillType

    @Suppress("DEPRECATION")
    override val contentDescription: CharSequence? get() = node.contentDescription

    @Suppress("DEPRECATION")
    override val htmlTag: String? get() = node.htmlInfo?.tag

    @Suppress("DEPRECATION")
    override val htmlAttributes: Map<String, String>
        get() {
            // A node with no HTML info gives an empty map, and a new map is built on every read.
            val attrs = node.htmlInfo?.attributes ?: return emptyMap()
            return buildMap {
                for (pair in attrs) {
                    // Pairs with a null name or value are dropped. Names are lowercased, so two
                    // attributes that differ only in case collapse into one entry, and the later
                    // pair wins.
                    if (pair.first != null && pair.second != null) {
                        put(pair.first.lowercase(), pair.second)
                    }
                }
            }
        }
}
