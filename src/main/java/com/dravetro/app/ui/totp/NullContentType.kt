/*
 * Returns null for any item, so every item shares the same null content type.
 */
package com.dravetro.app.ui.totp

/** Type de contenu par défaut des items (toujours null). */
private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
